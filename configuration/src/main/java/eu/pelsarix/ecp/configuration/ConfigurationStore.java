package eu.pelsarix.ecp.configuration;

import java.util.List;
import java.util.Optional;

/**
 * Store of the configuration parameters that are edited while the application runs.
 */
public interface ConfigurationStore {

	List<ConfigurationParameter> findAll();

	Optional<ConfigurationParameter> findByKey(String key);

	/**
	 * Plain string prefix match on the key, so "ecp.db" also matches "ecp.dbx".
	 */
	List<ConfigurationParameter> findAllByPrefix(String keyPrefix);

	void save(ConfigurationParameter parameter);

	void saveAll(List<ConfigurationParameter> parameters);

	void remove(ConfigurationParameter parameter);

	/**
	 * Marks the store as changed without changing any parameter.
	 *
	 * @param pushConfiguration true to mark it as a change of the configuration, false as a plain touch
	 */
	void touch(boolean pushConfiguration);
}
