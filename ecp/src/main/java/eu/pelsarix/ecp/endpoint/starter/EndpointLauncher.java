/*
 * Starts the endpoint component the same way as the directory launcher: the static block sets the
 * property when the class is initialized, before main or run creates a launcher whose
 * launchComponent uses the endpoint web and core context classes.
 */
package eu.pelsarix.ecp.endpoint.starter;

import eu.pelsarix.ecp.common.starter.EcpComponentLauncher;
import eu.pelsarix.ecp.endpoint.starter.core.EndpointCoreContext;
import eu.pelsarix.ecp.endpoint.starter.web.EndpointWebContext;

import org.springframework.context.ConfigurableApplicationContext;

public class EndpointLauncher extends EcpComponentLauncher {

	private static final Class<?> WEB_CONTEXT_CLASS = EndpointWebContext.class;

	private static final Class<?> CORE_CONTEXT_CLASS =  EndpointCoreContext.class;

	static {
		// Permit circular bean references in the Spring contexts
		System.setProperty("spring.main.allow-circular-references", "true");
	}

	public static void main(String[] args) {
		run(args);
	}

	/**
	 * Returns the context from launchComponent to the caller; main drops it.
	 */
	public static ConfigurableApplicationContext run(String... args) {
		return new EndpointLauncher().launchComponent(args);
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
