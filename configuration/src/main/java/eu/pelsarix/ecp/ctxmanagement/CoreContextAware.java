package eu.pelsarix.ecp.ctxmanagement;

import org.springframework.context.ConfigurableApplicationContext;

/**
 * Listener of the reload of the core context.
 */
public interface CoreContextAware {

	/**
	 * @param context the new core context, refreshed
	 */
	void onCoreContextRefreshed(ConfigurableApplicationContext context);

	/**
	 * Called when the core context is destroyed; no context is passed.
	 */
	void onCoreContextDestroyed();
}
