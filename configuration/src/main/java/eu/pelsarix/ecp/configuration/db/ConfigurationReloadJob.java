/*
 * Polls the configuration table on a cron schedule and reloads the core application context when
 * one of two marker rows gets a new modified date. init records the starting dates of the
 * last-change and last-touch rows, and each scheduled run compares the current dates against those
 * fields, which only this job updates. A new last-change date takes priority over a touch in the
 * same run. On the cluster master that change reloads with a listener that publishes a
 * configuration-changed event once the core context is refreshed, and on other nodes it reloads
 * plainly. A touch always reloads without the event.
 */
package eu.pelsarix.ecp.configuration.db;

import eu.pelsarix.ecp.cluster.MasterStatusProvider;
import eu.pelsarix.ecp.common.db.CoreContextReloadTrigger;
import eu.pelsarix.ecp.configuration.ComponentStatus;
import eu.pelsarix.ecp.configuration.events.ConfigurationChangedEvent;
import eu.pelsarix.ecp.configuration.ConfigurationParameter;
import eu.pelsarix.ecp.configuration.ConfigurationStore;
import eu.pelsarix.ecp.configuration.db.repository.ApplicationPropertyEntity;
import eu.pelsarix.ecp.configuration.db.repository.ApplicationPropertyRepository;
import eu.pelsarix.ecp.ctxmanagement.CoreContextAware;

import java.time.LocalDateTime;
import java.util.Optional;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

/**
 * Job that checks periodically for changes in the internal configuration store. If a change is detected,
 * the reload of the core application context is triggered.
 */
@Component
class ConfigurationReloadJob {

	private static final Logger LOG = LoggerFactory.getLogger(ConfigurationReloadJob.class);

	@Autowired
	private ApplicationPropertyRepository configurationRepository;
	@Autowired
	private CoreContextReloadTrigger contextReloadTrigger;
	@Autowired
	private MasterStatusProvider clusterStatus;
	@Autowired
	private ConfigurationStore configurationStore;

	/**
	 * Modified dates seen at the last reload or at startup. They are null while the marker row is
	 * absent, so the row's first appearance counts as a change.
	 */
	private LocalDateTime lastDetectedChange;
	private LocalDateTime lastDetectedTouch;

	/**
	 * Taking a baseline at startup keeps the first scheduled run from reloading for changes made
	 * before this node started.
	 */
	@PostConstruct
	void init() {
		this.lastDetectedChange = getTimestamp(DatabaseConfigurationStore.CONFIG_STORE_LAST_CHANGE_KEY);
		this.lastDetectedTouch = getTimestamp(DatabaseConfigurationStore.CONFIG_STORE_LAST_TOUCH_KEY);
		LOG.info("Configuration reload job was initialized with last detected change = {} and last detected touch = {}.", lastDetectedChange, lastDetectedTouch);
	}

	/**
	 * Checks for new changes in the configuration store. If a change is
	 * detected, a context reload is triggered.
	 */
	@Scheduled(cron = "${ecp.configuration.reload.cron:0/5 * * * * *}")
	void reloadOnConfigurationChange() {
		// The default schedule fires every five seconds; the property
		// ecp.configuration.reload.cron overrides it.
		LOG.debug("Configuration Reload Job started");
		try {
			Optional<ConfigurationParameter> statusParam = configurationStore.findByKey("ecp.internal.status");
			// Runs are skipped while the status row is missing, its value does not parse, or it is
			// INITIAL, so no reload happens before the component is set up.
			if (!statusParam.isPresent()) {
				LOG.debug("Component status is empty. Skip ConfigurationReloadJob");
				return;
			}

			Optional<ComponentStatus> status = ComponentStatus.tryParse(statusParam.get().getValue());
			if (!status.isPresent() || ComponentStatus.INITIAL.equals(status.get())) {
				LOG.debug("Component status is {} . Skip ConfigurationReloadJob", statusParam.get().getValue());
				return;
			}

			LocalDateTime lastChange = getTimestamp(DatabaseConfigurationStore.CONFIG_STORE_LAST_CHANGE_KEY);
			LOG.trace("Checking for new changes in the configuration. Last detected change = {}, last change = {}.",
					lastDetectedChange, lastChange);

			// The touch row is read only when no change is found. A touch in the same interval as
			// a change is therefore picked up by the next run and causes a second reload.
			if (hasConfigurationTimestampChanged(lastChange, lastDetectedChange)) {
				// This is stored before reload is called, so a reload that throws is not retried
				// on the next run for the same date.
				this.lastDetectedChange = lastChange;
				LOG.info("Change in the configuration was detected. Going to reload the application context.");
				if (clusterStatus.isMaster()) {
					contextReloadTrigger.reload(new ConfigurationChangedNotifyingListener());
				} else {
					contextReloadTrigger.reload();
				}
			} else {
				LocalDateTime lastTouch = getTimestamp(DatabaseConfigurationStore.CONFIG_STORE_LAST_TOUCH_KEY);
				if (hasConfigurationTimestampChanged(lastTouch, lastDetectedTouch)) {
					this.lastDetectedTouch = lastTouch;
					LOG.info("Configuration was touched. Going to reload the application context.");
					contextReloadTrigger.reload();
				}

			}
		} catch (Exception e) {
			// Any failure is logged and swallowed, so the scheduler keeps running the job.
			LOG.error("Configuration Reload Job failed.", e);
			return;
		}
		LOG.debug("Configuration Reload Job finished");
	}

	private boolean hasConfigurationTimestampChanged(LocalDateTime lastConfigTimestamp, LocalDateTime lastDetectedTimestamp) {
		// A null current date never counts. A non-null one counts when none was seen yet or when
		// it differs: seen 10:00:00 and now 10:00:05 gives true, both 10:00:05 gives false.
		return lastConfigTimestamp != null && (lastDetectedTimestamp == null || !lastDetectedTimestamp.equals(lastConfigTimestamp));
	}

	private LocalDateTime getTimestamp(String key) {
		Optional<ApplicationPropertyEntity> timestamp = configurationRepository.findByKey(key);

		// Uses the row's modified date rather than the millisecond value the store writes into it.
		return timestamp.map(ApplicationPropertyEntity::getModifiedDate).orElse(null);
	}

	/**
	 * Used only on the master, so only that node publishes the configuration-changed event, and
	 * only after the reloaded core context is refreshed.
	 */
	static final class ConfigurationChangedNotifyingListener implements CoreContextAware {
		@Override
		public void onCoreContextRefreshed(ConfigurableApplicationContext context) {
			context.publishEvent(new ConfigurationChangedEvent(ConfigurationChangedEvent.EventType.CONFIGURATION_CHANGED));
		}

		@Override
		public void onCoreContextDestroyed() {
			// Nothing to do here.
		}
	}

}
