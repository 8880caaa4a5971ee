package eu.pelsarix.ecp.configuration;

import org.springframework.boot.ConfigurableBootstrapContext;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.SpringApplicationRunListener;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.core.Ordered;
import org.springframework.core.env.ConfigurableEnvironment;

/**
 * Listener that loads application configuration properties during context
 * initialization. The properties are loaded after the basic application
 * properties are loaded from the applications internal resources. This
 * listener exposes method that subclasses must implement in order to load
 * additional configuration properties from their property sources. These
 * properties are placed into the application environment that can be then used
 * by the all bean factory classes.
 */
public abstract class AbstractApplicationPropertiesLoader implements SpringApplicationRunListener, Ordered {
	/**
	 * Constructor.
	 *
	 * @param application application being run
	 * @param args application arguments
	 */
	public AbstractApplicationPropertiesLoader(SpringApplication application, String[] args) {

	}

	/**
	 * Empty hooks; a subclass overrides only the callbacks it needs. Ordered is left unimplemented
	 * here, so each concrete subclass supplies getOrder, which places it among other run
	 * listeners.
	 */
	@Override
	public void environmentPrepared(ConfigurableBootstrapContext bootstrapContext,
									ConfigurableEnvironment environment) {
		// Do nothing
	}

	/**
	 * Called once the context is created, before its bean definitions are loaded.
	 */
	@Override
	public void contextPrepared(ConfigurableApplicationContext context) {
		// Do nothing
	}

	/**
	 * Load application properties into the application environment.
	 * Subclasses are supposed to implement the loading of properties from
	 * external property source.
	 *
	 * @param environment environment to load properties into
	 */
	protected abstract void loadProperties(ConfigurableEnvironment environment);

	/**
	 * Called after bean definitions are loaded but before the context is refreshed.
	 */
	@Override
	public void contextLoaded(ConfigurableApplicationContext context) {
		// Do nothing
	}

}
