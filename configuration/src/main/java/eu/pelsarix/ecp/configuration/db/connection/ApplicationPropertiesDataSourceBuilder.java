package eu.pelsarix.ecp.configuration.db.connection;

import eu.pelsarix.ecp.configuration.ConfigurationException;

import javax.sql.DataSource;

import org.springframework.core.env.ConfigurableEnvironment;
import org.springframework.jdbc.datasource.DriverManagerDataSource;

/**
 * Builds the data source of the application database from the properties ecp.db.url, ecp.db.username and
 * ecp.db.password. The data source holds no pool: each connection is opened when asked for.
 */
public class ApplicationPropertiesDataSourceBuilder {

	public static final String PROPERTY_DB_URL = "ecp.db.url";

	private final ConfigurableEnvironment environment;

	public ApplicationPropertiesDataSourceBuilder(ConfigurableEnvironment environment) {
		this.environment = environment;
	}

	/**
	 * @return data source of the application database
	 * @throws ConfigurationException when ecp.db.url is not set
	 */
	public DataSource getDataSource() {
		String url = environment.getProperty(PROPERTY_DB_URL);
		// Only a missing URL is rejected. An empty one passes through, and username and password
		// may be null.
		if (url == null) {
			throw new ConfigurationException(ConfigurationException.ErrorCodes.INVALID_VALUE,
					"The database URL is not set: property %s is missing.", null, PROPERTY_DB_URL);
		}
		// Each call builds a new data source. Nothing is cached between calls.
		return new DriverManagerDataSource(url, environment.getProperty("ecp.db.username"),
				environment.getProperty("ecp.db.password"));
	}
}
