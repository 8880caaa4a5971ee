package eu.pelsarix.ecp.common.db;

import eu.pelsarix.ecp.ctxmanagement.CoreContextAware;

/**
 * Reloads the core context: closes it and starts a new one.
 */
public interface CoreContextReloadTrigger {

	/**
	 * Reloads without a listener, so no one is told when the reload ends.
	 */
	void reload();

	/**
	 * @param listener told when the old context is destroyed and when the new one is refreshed
	 */
	void reload(CoreContextAware listener);
}
