/*
 * Unit tests of the scheduled reload job, with its repository, store, reload trigger and master
 * status all mocked. Each call of reloadOnConfigurationChange reads ecp.internal.status from the
 * store and the modification dates of the last-change and last-touch rows from the repository. The
 * job reloads only when the status is ACTIVE and a date has moved since the previous call. After a
 * change, the master reloads with a notifying listener and any other node does a plain reload.
 */
package eu.pelsarix.ecp.configuration.db;

import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.lenient;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.verifyNoInteractions;
import static org.mockito.Mockito.when;

import eu.pelsarix.ecp.cluster.MasterStatusProvider;
import eu.pelsarix.ecp.common.db.CoreContextReloadTrigger;
import eu.pelsarix.ecp.configuration.ConfigurationParameter;
import eu.pelsarix.ecp.configuration.ConfigurationStore;
import eu.pelsarix.ecp.configuration.db.ConfigurationReloadJob.ConfigurationChangedNotifyingListener;
import eu.pelsarix.ecp.configuration.db.repository.ApplicationPropertyEntity;
import eu.pelsarix.ecp.configuration.db.repository.ApplicationPropertyRepository;

import java.time.LocalDateTime;
import java.util.Optional;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.mockito.InjectMocks;
import org.mockito.Mock;
import org.mockito.junit.jupiter.MockitoExtension;

@ExtendWith(MockitoExtension.class)
class ConfigurationReloadJobTest {

	@Mock
	private ApplicationPropertyRepository configurationRepository;
	@Mock
	private CoreContextReloadTrigger contextReloadTrigger;
	@Mock
	private MasterStatusProvider clusterStatus;
	@Mock
	private ConfigurationStore configurationStore;
	@InjectMocks
	private ConfigurationReloadJob job;

	@BeforeEach
	void init() {
		// Called explicitly before each test, since Mockito only builds the job and injects the
		// mocks.
		job.init();
	}

	@Test
	void doesNotReloadWithoutActiveStatus() {
		// The first call finds no status at all, because Mockito returns an empty Optional by
		// default. The second finds INITIAL. Neither call reloads.
		job.reloadOnConfigurationChange();
		status("INITIAL");
		job.reloadOnConfigurationChange();

		verifyNoInteractions(contextReloadTrigger);
	}

	@Test
	void reloadsOnChangeWithNotificationOnMasterOnly() {
		status("ACTIVE");
		// The first date the job sees already counts as a change, as the verify after the first
		// call shows.
		timestamp(DatabaseConfigurationStore.CONFIG_STORE_LAST_CHANGE_KEY, 1);
		when(clusterStatus.isMaster()).thenReturn(true);
		job.reloadOnConfigurationChange();
		verify(contextReloadTrigger).reload(any(ConfigurationChangedNotifyingListener.class));

		// The date is unchanged, so no plain reload follows.
		job.reloadOnConfigurationChange();
		verify(contextReloadTrigger, never()).reload();

		// The date moves to the next minute while this node is no longer master, so the reload
		// comes without the listener.
		timestamp(DatabaseConfigurationStore.CONFIG_STORE_LAST_CHANGE_KEY, 2);
		when(clusterStatus.isMaster()).thenReturn(false);
		job.reloadOnConfigurationChange();
		verify(contextReloadTrigger).reload();
	}

	@Test
	void reloadsOnTouch() {
		status("ACTIVE");
		// Only the touch date is set. A touch gives a plain reload, and the master status is never
		// asked.
		timestamp(DatabaseConfigurationStore.CONFIG_STORE_LAST_TOUCH_KEY, 1);
		job.reloadOnConfigurationChange();

		verify(contextReloadTrigger).reload();
		verifyNoInteractions(clusterStatus);
	}

	private void status(String status) {
		when(configurationStore.findByKey("ecp.internal.status"))
				.thenReturn(Optional.of(new ConfigurationParameter("ecp.internal.status", status)));
	}

	private void timestamp(String key, int minute) {
		// A mock, because modifiedDate has no setter and only the JPA callback sets it.
		ApplicationPropertyEntity entity = mock(ApplicationPropertyEntity.class);
		when(entity.getModifiedDate()).thenReturn(LocalDateTime.of(2026, 1, 1, 0, minute));
		// lenient keeps strict stubbing from failing the test when this stub goes unused or the
		// repository is asked for another key.
		lenient().when(configurationRepository.findByKey(key)).thenReturn(Optional.of(entity));
	}
}
