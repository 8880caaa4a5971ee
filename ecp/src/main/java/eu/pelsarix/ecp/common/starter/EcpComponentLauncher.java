package eu.pelsarix.ecp.common.starter;

import eu.pelsarix.ecp.common.db.CoreContextReloadTrigger;
import eu.pelsarix.ecp.ctxmanagement.CoreContextAware;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.WebApplicationType;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.context.ConfigurableApplicationContext;

/**
 * Starts an ECP component: first the web context with its embedded web server, then the core context as its
 * non-web child. It also reloads the core context, for the {@link CoreContextReloadTrigger} bean of the core
 * context is the launcher itself.
 */
public abstract class EcpComponentLauncher implements CoreContextReloadTrigger {

	private static final Logger LOG = LoggerFactory.getLogger(EcpComponentLauncher.class);

	private String[] args;

	private ConfigurableApplicationContext webContext;

	private ConfigurableApplicationContext coreContext;

	protected abstract Class<?> getWebContextClass();

	protected abstract Class<?> getCoreContextClass();

	/**
	 * Starts the web context, then the core context.
	 *
	 * @param args application arguments
	 * @return the core context
	 */
	public ConfigurableApplicationContext launchComponent(String[] args) {
		// Kept so that every reload starts the core context with the same arguments as the first
		// start.
		this.args = args;
		webContext = new SpringApplicationBuilder(getWebContextClass()).web(WebApplicationType.SERVLET).run(args);
		try {
			return startCoreContext();
		} catch (RuntimeException e) {
			// If the core context fails to start, the web context is closed so its server does not
			// keep running alone; the exception is then rethrown.
			webContext.close();
			throw e;
		}
	}

	private ConfigurableApplicationContext startCoreContext() {
		// Runs on every reload too. Each new core context gets this launcher registered again as
		// its reload trigger.
		coreContext = new SpringApplicationBuilder(getCoreContextClass())
				.web(WebApplicationType.NONE)
				.parent(webContext)
				.initializers(context -> context.getBeanFactory().registerSingleton("coreContextReloadTrigger", this))
				.run(args);
		return coreContext;
	}

	@Override
	public void reload() {
		reload(null);
	}

	/**
	 * Reloads the core context on a thread of its own: the caller may run on a thread of the core context.
	 */
	@Override
	public void reload(CoreContextAware listener) {
		// Starts a new thread on each call, so the caller returns before the reload has finished.
		new Thread(() -> doReload(listener), "core-context-reload").start();
	}

	/**
	 * Synchronized so that two reloads run one after the other and never close or start a core
	 * context at the same time.
	 */
	private synchronized void doReload(CoreContextAware listener) {
		LOG.info("Reloading the core context.");
		coreContext.close();
		if (listener != null) {
			listener.onCoreContextDestroyed();
		}
		ConfigurableApplicationContext context = startCoreContext();
		if (listener != null) {
			listener.onCoreContextRefreshed(context);
		}
		LOG.info("The core context was reloaded.");
	}
}
