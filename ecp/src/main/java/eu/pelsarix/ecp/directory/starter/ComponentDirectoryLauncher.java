/*
 * Starts the component directory: main and run create a new launcher and pass the arguments to the
 * inherited launchComponent, which asks the two overrides below for the web and core context
 * classes.
 */
package eu.pelsarix.ecp.directory.starter;

import eu.pelsarix.ecp.common.starter.EcpComponentLauncher;
import eu.pelsarix.ecp.directory.starter.core.ComponentDirectoryCoreContext;
import eu.pelsarix.ecp.directory.starter.web.ComponentDirectoryWebContext;

import org.springframework.context.ConfigurableApplicationContext;

public class ComponentDirectoryLauncher extends EcpComponentLauncher {

	private static final Class<?> WEB_CONTEXT_CLASS = ComponentDirectoryWebContext.class;

	private static final Class<?> CORE_CONTEXT_CLASS = ComponentDirectoryCoreContext.class;

	static {
		// Permit circular bean references in the Spring contexts
		System.setProperty("spring.main.allow-circular-references", "true");
	}

	public static void main(String[] args) {
		run(args);
	}

	/**
	 * Returns the context from launchComponent to the caller; main discards it.
	 */
	public static ConfigurableApplicationContext run(String... args) {
		return new ComponentDirectoryLauncher().launchComponent(args);
	}
	
	@Override
	protected Class<?> getWebContextClass() {
		return WEB_CONTEXT_CLASS;
	}

	@Override
	protected Class<?> getCoreContextClass() {
		return CORE_CONTEXT_CLASS;
	}

}
