package eu.pelsarix.ecp.configuration;

import java.util.Properties;

import org.apache.commons.configuration2.PropertiesConfiguration;

/**
 * Application Configuration API: export and import of the editable configuration.
 */
public interface ConfigurationService {

	/**
	 * Exports the editable configuration along the configuration template.
	 *
	 * @return stored values, and the keys that are not set as commented lines
	 */
	PropertiesConfiguration exportConfiguration();

	/**
	 * Validates the input against the configuration template and stores it.
	 *
	 * @param inputConfiguration new editable configuration
	 */
	void importConfiguration(Properties inputConfiguration);
}
