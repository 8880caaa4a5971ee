/*
 * Keeps configuration parameters as rows of the application property table and records each write
 * in marker rows that the reload job watches. Every save and every successful remove rewrites the
 * last-change row with the current UTC epoch milliseconds. touch lets a caller request a reload
 * without changing any parameter. The class-level transaction makes a value write and its marker
 * update commit together.
 */
package eu.pelsarix.ecp.configuration.db;

import eu.pelsarix.ecp.configuration.ConfigurationParameter;
import eu.pelsarix.ecp.configuration.ConfigurationStore;
import eu.pelsarix.ecp.configuration.db.repository.ApplicationPropertyEntity;
import eu.pelsarix.ecp.configuration.db.repository.ApplicationPropertyRepository;

import java.time.Clock;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Sort;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Configuration store implementation that is based on the database.
 */
@Service
@Transactional
class DatabaseConfigurationStore implements ConfigurationStore {

	/**
	 * Marker rows stored alongside ordinary parameters; the reload job compares their modified
	 * dates.
	 */
	static final String CONFIG_STORE_LAST_CHANGE_KEY = "ecp.internal.configurationStore.lastChange";
	static final String CONFIG_STORE_LAST_TOUCH_KEY = "ecp.internal.configurationStore.lastTouch";

	private static final Logger LOG = LoggerFactory.getLogger(DatabaseConfigurationStore.class);

	@Autowired
	private ApplicationPropertyRepository propertyRepository;

	/**
	 * Sorted by key ascending. The last-change marker row is dropped from the result, but other
	 * internal rows such as the last-touch marker are returned.
	 */
	public List<ConfigurationParameter> findAll() {
		LOG.trace("Loading all application properties from the store.");
		List<ApplicationPropertyEntity> properties = propertyRepository.findAll(Sort.by(new Sort.Order(Sort.Direction.ASC, "key")));
		return properties.stream()
				.filter(p -> !p.getKey().equals(CONFIG_STORE_LAST_CHANGE_KEY))
				.map(p -> new ConfigurationParameter(p.getKey(), p.getValue()))
				.collect(Collectors.toList());
	}

	@Override
	public Optional<ConfigurationParameter> findByKey(String key) {
		LOG.trace("Loading application property by key {}.", key);
		Optional<ApplicationPropertyEntity> property = propertyRepository.findByKey(key);
		return property.map(p -> new ConfigurationParameter(p.getKey(), p.getValue()));
	}

	@Override
	public List<ConfigurationParameter> findAllByPrefix(String keyPrefix) {
		LOG.trace("Loading application properties by key prefix {}.", keyPrefix);
		// Unlike findAll, the result is neither sorted nor stripped of marker rows.
		List<ApplicationPropertyEntity> properties = propertyRepository.findAllByKeyStartingWith(keyPrefix);

		return properties.stream()
				.map(p -> new ConfigurationParameter(p.getKey(), p.getValue()))
				.collect(Collectors.toList());
	}

	/**
	 * Each parameter bumps the last-change marker again, so saving three parameters writes it
	 * three times within one transaction.
	 */
	public void saveAll(List<ConfigurationParameter> parameters) {
		parameters.forEach(this::save);
	}

	@Override
	public void save(ConfigurationParameter parameter) {
		Optional<ApplicationPropertyEntity> storedEntity = propertyRepository.findByKey(parameter.getKey());

		// Works as an upsert: a missing key gets a new entity, while an existing key keeps its row
		// and only changes its value.
		ApplicationPropertyEntity entity = storedEntity.orElse(new ApplicationPropertyEntity(parameter.getKey()));
		LOG.debug("Setting value {} to application property with key {}. Old value: {}.",
				parameter.getValue(), parameter.getKey(), entity.getValue());

		entity.setValue(parameter.getValue());
		propertyRepository.save(entity);

		updateTimestamp(CONFIG_STORE_LAST_CHANGE_KEY);
	}

	@Override
	public void remove(ConfigurationParameter parameter) {
		Optional<ApplicationPropertyEntity> storedEntity = propertyRepository.findByKey(parameter.getKey());

		if (storedEntity.isPresent()) {
			LOG.info("Removing configuration parameter {} from the store.", storedEntity);
			propertyRepository.delete(storedEntity.get());
			updateTimestamp(CONFIG_STORE_LAST_CHANGE_KEY);
		} else {
			// A missing key only logs an error; the marker stays untouched, so no reload follows.
			LOG.error("Tried to remove configuration parameter with key {}, but it does not exist in the store. Ignoring the action.", parameter.getKey());
		}
	}

	/**
	 * true bumps the last-change marker, which on the master leads to a reload with the
	 * configuration-changed event. false bumps the last-touch marker for a plain reload.
	 */
	public void touch(boolean pushConfiguration) {
		if (pushConfiguration) {
			updateTimestamp(CONFIG_STORE_LAST_CHANGE_KEY);
		} else {
			updateTimestamp(CONFIG_STORE_LAST_TOUCH_KEY);
		}
	}

	private void updateTimestamp(String key) {
		// Creates the marker row on first use. Its value is the current UTC epoch milliseconds, so
		// every call changes the stored value.
		ApplicationPropertyEntity timestamp = propertyRepository.findByKey(key)
				.orElse(new ApplicationPropertyEntity(key));
		timestamp.setValue(String.valueOf(Clock.systemUTC().millis()));
		propertyRepository.save(timestamp);
	}
}
