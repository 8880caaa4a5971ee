/*
 * Boots the database configuration context and the configuration service over an in-memory H2
 * database, with the reload trigger and master status mocked, and records application events. An
 * import trims values and replaces the whole editable set, so keys left out are removed. Each
 * import publishes one ConfigurationChangedEvent that lists the added, changed and removed keys.
 * Invalid keys or values are refused with INVALID_VALUE, and writes to the store move its internal
 * last-change or last-touch timestamp.
 */
package eu.pelsarix.ecp.configuration.service;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import eu.pelsarix.ecp.cluster.MasterStatusProvider;
import eu.pelsarix.ecp.common.db.CoreContextReloadTrigger;
import eu.pelsarix.ecp.configuration.ConfigurationException;
import eu.pelsarix.ecp.configuration.ConfigurationParameter;
import eu.pelsarix.ecp.configuration.ConfigurationService;
import eu.pelsarix.ecp.configuration.ConfigurationStore;
import eu.pelsarix.ecp.configuration.db.DbConfigurationContext;
import eu.pelsarix.ecp.configuration.events.ConfigurationChangedEvent;
import eu.pelsarix.ecp.configuration.events.ConfigurationParameterChange;

import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.stream.Collectors;

import org.apache.commons.configuration2.PropertiesConfiguration;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.mock.mockito.MockBean;
import org.springframework.test.context.event.ApplicationEvents;
import org.springframework.test.context.event.RecordApplicationEvents;

/**
 * The configuration service and the database store as the core context joins them, on H2.
 */
@SpringBootTest(classes = {DbConfigurationContext.class, ConfigurationServiceContext.class},
		properties = {"ecp.db.url=jdbc:h2:mem:configuration;DB_CLOSE_DELAY=-1", "ecp.antivirus.antivirusPort=3310"})
@RecordApplicationEvents
class DatabaseConfigurationTest {

	// Internal keys where the store records its last change and last touch. The test reads them
	// back as ordinary parameters.
	private static final String LAST_CHANGE = "ecp.internal.configurationStore.lastChange";
	private static final String LAST_TOUCH = "ecp.internal.configurationStore.lastTouch";

	// With these mocked, no real core context is reloaded and no real master check runs during the
	// tests.
	@MockBean
	private CoreContextReloadTrigger reloadTrigger;
	@MockBean
	private MasterStatusProvider masterStatusProvider;

	@Autowired
	private ConfigurationService configurationService;
	@Autowired
	private ConfigurationStore configurationStore;
	@Autowired
	private ApplicationEvents events;

	@Test
	void importedConfigurationIsStoredAndExported() {
		configurationService.importConfiguration(properties(Map.of("ecp.projectName", "pelsarix",
				"ecp.envName", "test", "ecp.priorityConfiguration.priority[0]", "1")));
		// The second import stores projectName trimmed, so it stays equal and is left out of the
		// event. envName is absent, so it is removed, and the priority goes from 1 to 2.
		configurationService.importConfiguration(properties(Map.of("ecp.projectName", " pelsarix ",
				"ecp.priorityConfiguration.priority[0]", "2")));

		assertThat(storedValue("ecp.projectName")).isEqualTo("pelsarix");
		assertThat(storedValue("ecp.priorityConfiguration.priority[0]")).isEqualTo("2");
		assertThat(configurationStore.findByKey("ecp.envName")).isEmpty();

		PropertiesConfiguration exported = configurationService.exportConfiguration();
		assertThat(exported.getString("ecp.priorityConfiguration.priority[0]")).isEqualTo("2");
		// A key with no stored value is exported with a leading '#', so its line is commented out,
		// and it carries its template description as the layout comment.
		assertThat(exported.containsKey("#ecp.envName")).isTrue();
		assertThat(exported.getLayout().getComment("#ecp.envName"))
				.isEqualTo("# Name of the environment (letters, digits, '-' and '@', at most 16 characters)");
		// antivirusPort is set by the test properties, yet it is not exported, not even as a
		// commented key.
		assertThat(exported.containsKey("#ecp.antivirus.antivirusPort")).isFalse();

		// Each change is formatted as key:old->new and the changes are sorted, since Map.of and
		// Properties give no fixed order.
		List<List<String>> changes = events.stream(ConfigurationChangedEvent.class)
				.map(event -> event.getChanges().stream().map(this::format).sorted().collect(Collectors.toList()))
				.collect(Collectors.toList());
		// The first import holds only additions, with a null old value. The second holds envName's
		// removal, with a null new value, and the priority change.
		assertThat(changes).containsExactly(
				List.of("ecp.envName:null->test", "ecp.priorityConfiguration.priority[0]:null->1", "ecp.projectName:null->pelsarix"),
				List.of("ecp.envName:test->null", "ecp.priorityConfiguration.priority[0]:1->2"));
	}

	@Test
	void invalidImportIsRefused() {
		// Each map holds one entry that validation refuses, from an unknown key to malformed
		// numbers, addresses and names. Every refusal must carry INVALID_VALUE.
		assertInvalid(Map.of("ecp.unknown", "1"));
		assertInvalid(Map.of("ecp.antivirus.antivirusPort", "3311"));
		assertInvalid(Map.of("ecp.antivirus.enabled", "yes"));
		assertInvalid(Map.of("ecp.messagePath.messageTtl", "10s"));
		assertInvalid(Map.of("ecp.antivirus.antivirusIp", "256.0.0.1"));
		assertInvalid(Map.of("ecp.priorityConfiguration.priority[0]", "10"));
		assertInvalid(Map.of("ecp.appTheme", "red"));
		assertInvalid(Map.of("ecp.antivirus.antivirusClient", "other"));
		assertInvalid(Map.of("ecp.envName", "name with spaces"));
		assertInvalid(Map.of("ecp.endpoint.homeComponentDirectoryPrimaryUrl", ""));
		// The refused entries left nothing behind in the store.
		assertThat(configurationStore.findAll()).extracting(ConfigurationParameter::getKey)
				.doesNotContain("ecp.unknown", "ecp.antivirus.enabled", "ecp.appTheme");
	}

	@Test
	void storeChangesMoveTimestamps() throws InterruptedException {
		// A save, a remove and touch(true) each move the last-change timestamp.
		assertMoves(LAST_CHANGE, () -> configurationStore.save(new ConfigurationParameter("ecp.appTheme", "blue")));
		assertMoves(LAST_CHANGE, () -> configurationStore.remove(new ConfigurationParameter("ecp.appTheme", null)));
		assertMoves(LAST_CHANGE, () -> configurationStore.touch(true));
		String lastChange = storedValue(LAST_CHANGE);
		// touch(false) moves only the last-touch timestamp. The last-change value read just before
		// must stay the same.
		assertMoves(LAST_TOUCH, () -> configurationStore.touch(false));
		assertThat(storedValue(LAST_CHANGE)).isEqualTo(lastChange);
	}

	private void assertInvalid(Map<String, String> input) {
		assertThatThrownBy(() -> configurationService.importConfiguration(properties(input)))
				.isInstanceOfSatisfying(ConfigurationException.class,
						e -> assertThat(e.getErrorCode()).isEqualTo(ConfigurationException.ErrorCodes.INVALID_VALUE));
	}

	private void assertMoves(String timestampKey, Runnable change) throws InterruptedException {
		// An empty string when the row does not exist yet, so the first write still counts as a
		// move.
		String before = configurationStore.findByKey(timestampKey).map(ConfigurationParameter::getValue).orElse("");
		// The pause lets the clock advance, so the new timestamp can differ from the one read
		// before.
		Thread.sleep(5);
		change.run();
		assertThat(storedValue(timestampKey)).isNotEqualTo(before);
	}

	private String storedValue(String key) {
		return configurationStore.findByKey(key).map(ConfigurationParameter::getValue).orElse(null);
	}

	private String format(ConfigurationParameterChange change) {
		return change.getKey() + ":" + change.getOldValue() + "->" + change.getNewValue();
	}

	private static Properties properties(Map<String, String> values) {
		Properties properties = new Properties();
		properties.putAll(values);
		return properties;
	}
}
