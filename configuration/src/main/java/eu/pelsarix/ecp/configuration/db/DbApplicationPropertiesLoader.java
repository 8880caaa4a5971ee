/*
 * Copies every row of the application property table into the Spring environment while the
 * application context is loaded, before its beans are created. contextLoaded delegates through
 * loadProperties to initializeProperties. That method wraps the map from doLoadProperties in a
 * property source and ranks it just below the master source or, if that source is absent, above
 * all others. doLoadProperties reads the table with plain JDBC over a data source built from the
 * environment and trims the rows in recovery mode. It returns an empty map when the feature is off
 * or the table cannot be read, so startup continues without database values.
 */
package eu.pelsarix.ecp.configuration.db;

import eu.pelsarix.ecp.configuration.AbstractApplicationPropertiesLoader;
import eu.pelsarix.ecp.configuration.ConfigurationException;
import eu.pelsarix.ecp.configuration.ConfigurationParameter;
import eu.pelsarix.ecp.configuration.db.connection.ApplicationPropertiesDataSourceBuilder;
import eu.pelsarix.ecp.configuration.properties.EcpMasterApplicationPropertiesLoader;
import eu.pelsarix.ecp.configuration.recovery.RecoveryModeUtil;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.stream.Collectors;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.ConfigurableBootstrapContext;
import org.springframework.boot.SpringApplication;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.core.Ordered;
import org.springframework.core.env.ConfigurableEnvironment;
import org.springframework.core.env.MutablePropertySources;
import org.springframework.core.env.PropertiesPropertySource;
import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Listener that loads application configuration properties from the database
 * properties table during context initialization. The properties are loaded
 * after the basic application properties are loaded from the applications
 * resources. Properties loaded in this listener override the neutral
 * application properties. These properties are placed into the application
 * environment that can be then used by the all bean factory classes.
 */
public class DbApplicationPropertiesLoader extends AbstractApplicationPropertiesLoader {

	/**
	 * Name under which the database values appear in the environment's property sources.
	 */
	public static final String PROPERTY_SOURCE_NAME = "databaseSource";
	/**
	 * Only an explicit false disables loading; a missing value counts as true.
	 */
	public static final String PROPERTY_DB_ENABLED = "ecp.enable.db.properties";

	private static final Logger LOG = LoggerFactory.getLogger(DbApplicationPropertiesLoader.class);

	/**
	 * Constructor.
	 *
	 * @param application application being run
	 * @param args application arguments
	 */
	public DbApplicationPropertiesLoader(SpringApplication application, String[] args) {
		// Spring Boot creates run listeners reflectively through a (SpringApplication, String[])
		// constructor, so this must stay public with this signature.
		super(application, args);
	}

	@Override
	public void starting(ConfigurableBootstrapContext bootstrapContext) {
		// Do nothing
	}

	@Override
	public void contextLoaded(ConfigurableApplicationContext context) {
		// contextLoaded runs after bean definitions are loaded but before refresh, so beans
		// created during refresh see the database values.
		loadProperties(context.getEnvironment());
	}

	@Override
	protected void loadProperties(ConfigurableEnvironment environment) {
		initializeProperties(environment);
	}

	private void initializeProperties(ConfigurableEnvironment environment) {
		LOG.info("Initializing application properties from the database source.");
		Properties props = new Properties();
		props.putAll(doLoadProperties(environment));

		PropertiesPropertySource dbPropSource = new PropertiesPropertySource(PROPERTY_SOURCE_NAME, props);
		MutablePropertySources propertySources = environment.getPropertySources();
		// Property sources earlier in the list win. For example, sources [master,
		// systemProperties, ...] become [master, databaseSource, systemProperties, ...], so a key
		// in both the table and system properties takes the table's value.
		if (propertySources.contains(EcpMasterApplicationPropertiesLoader.PROPERTY_SOURCE_NAME)) {
			propertySources.addAfter(EcpMasterApplicationPropertiesLoader.PROPERTY_SOURCE_NAME, dbPropSource);
		} else {
			propertySources.addFirst(dbPropSource);
		}
		LOG.info("Application properties from the database source were added to the environment.");
	}

	private Map<String, Object> doLoadProperties(ConfigurableEnvironment environment) {
		if (!environment.getProperty(PROPERTY_DB_ENABLED, Boolean.class, Boolean.TRUE)) {
			return Collections.emptyMap();
		}

		// Declared outside the try so the failure log can name the data source.
		DataSource dataSource = null;
		try {
			dataSource = new ApplicationPropertiesDataSourceBuilder(environment).getDataSource();

			JdbcTemplate jdbc = new JdbcTemplate(dataSource);
			// Plain JdbcTemplate is used because the application's repository beans do not exist
			// yet at this stage of startup.
			List<ConfigurationParameter> params = jdbc.query("SELECT prop_key, prop_value from application_property",
					(rs, rowNum) -> new ConfigurationParameter(rs.getString(1), rs.getString(2)));

			LOG.debug("Properties loaded from the database source: {}.", params);
			// In recovery mode, only parameters accepted by RecoveryModeUtil are kept.
			if (RecoveryModeUtil.isRecoveryModeActive(environment)) {
				LOG.warn("Recovery mode active! Application will load only basic configuration.");
				LOG.info(RecoveryModeUtil.getInfo());
				params = params.stream()
						.filter(RecoveryModeUtil::isApplicableParameter)
						.collect(Collectors.toList());
			}
			// Collectors.toMap throws IllegalStateException on a duplicate key and
			// NullPointerException on a null value, and neither exception is caught below.
			return params.stream().collect(Collectors.toMap(ConfigurationParameter::getKey, ConfigurationParameter::getValue));

		} catch (DataAccessException | ConfigurationException e) {
			LOG.info("The database table holding properties is not accessible and properties won't be loaded. " +
					"This should happen only during start on an unitialized database. " +
					"If you suspect an error, more info is logged on trace level.");
			LOG.trace("There was an error loading application properties from the database source {}. " +
					"Continuing without properties in database source.", dataSource, e);
			// An empty map still yields an empty databaseSource in the environment.
			return Collections.emptyMap();
		}
	}

	@Override
	public int getOrder() {
		// Places this listener right after any listener at highest precedence when ordered run
		// listeners are sorted.
		return Ordered.HIGHEST_PRECEDENCE + 1;
	}

}
