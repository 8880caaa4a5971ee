/*
 * Starts the Endpoint and Component Directory launchers against an H2 file database in a temporary
 * directory, on a random server port. Each start must yield a core context whose parent is a
 * servlet context that answers HTTP. In the core, the configuration service and store must work,
 * and closing the web context must close the core too. A start without ecp.db.url fails with
 * ConfigurationException. Setting the status to ACTIVE, with a cron that fires every second,
 * brings a new core under the same web parent, followed by a configuration-changed event.
 */
package eu.pelsarix.ecp.common.starter;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import eu.pelsarix.ecp.configuration.ConfigurationException;
import eu.pelsarix.ecp.configuration.ConfigurationParameter;
import eu.pelsarix.ecp.configuration.ConfigurationService;
import eu.pelsarix.ecp.configuration.ConfigurationStore;
import eu.pelsarix.ecp.configuration.events.ConfigurationChangedEvent;
import eu.pelsarix.ecp.directory.starter.ComponentDirectoryLauncher;
import eu.pelsarix.ecp.endpoint.starter.EndpointLauncher;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Path;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.boot.web.servlet.context.ServletWebServerApplicationContext;
import org.springframework.context.ApplicationEvent;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.event.ContextRefreshedEvent;

/**
 * Both launchers on an H2 file database: the web context with its server, the core context with the configuration.
 */
class EcpComponentLauncherTest {

	@TempDir
	Path dir;

	@Test
	void endpointStarts() throws Exception {
		assertStarts(EndpointLauncher::run);
	}

	@Test
	void componentDirectoryStarts() throws Exception {
		assertStarts(ComponentDirectoryLauncher::run);
	}

	@Test
	void startWithoutDatabaseUrlFails() {
		// The web context starts first, and the data source builder then throws in the core. The
		// launcher closes the web context and rethrows, and the exception arrives wrapped, hence
		// the root-cause check.
		assertThatThrownBy(() -> EndpointLauncher.run("--server.port=0"))
				.hasRootCauseInstanceOf(ConfigurationException.class)
				.hasStackTraceContaining("property ecp.db.url is missing");
	}

	@Test
	void endpointReloadsCoreContextOnConfigurationChange() throws InterruptedException {
		// An all-star six-field cron fires the reload job every second, so the waits below stay
		// short.
		ConfigurableApplicationContext core = EndpointLauncher.run(args("--ecp.configuration.reload.cron=* * * * * *"));
		ConfigurableApplicationContext web = (ConfigurableApplicationContext) core.getParent();
		try {
			BlockingQueue<ApplicationEvent> events = new LinkedBlockingQueue<>();
			// The listener sits on the web context because it outlives the reload, and events of a
			// child context also reach its parent.
			web.addApplicationListener(event -> {
				if (event instanceof ContextRefreshedEvent || event instanceof ConfigurationChangedEvent) {
					events.add(event);
				}
			});
			// Writing ACTIVE through the store is the change the job picks up, and it triggers the
			// reload.
			core.getBean(ConfigurationStore.class).save(new ConfigurationParameter("ecp.internal.status", "ACTIVE"));

			// The new core starts on the reload thread, so the test polls with a timeout instead
			// of checking at once.
			ApplicationEvent refreshed = events.poll(20, TimeUnit.SECONDS);
			assertThat(refreshed).isInstanceOf(ContextRefreshedEvent.class);
			// The launcher closed the old core before starting the new one.
			assertThat(core.isActive()).isFalse();
			ConfigurableApplicationContext newCore = (ConfigurableApplicationContext) ((ContextRefreshedEvent) refreshed).getApplicationContext();
			assertThat(newCore.getParent()).isSameAs(web);
			// The new core read its properties again, now including the stored status.
			assertThat(newCore.getEnvironment().getProperty("ecp.internal.status")).isEqualTo("ACTIVE");
			// The changed event comes after the refresh, because the launcher tells the listener
			// only once the new core is running.
			assertThat(events.poll(10, TimeUnit.SECONDS)).isInstanceOfSatisfying(ConfigurationChangedEvent.class,
					event -> assertThat(event.getEventType()).isEqualTo(ConfigurationChangedEvent.EventType.CONFIGURATION_CHANGED));
		} finally {
			// Closing the web parent also closes whichever core is current.
			web.close();
		}
	}

	private void assertStarts(Function<String[], ConfigurableApplicationContext> launcher) throws Exception {
		ConfigurableApplicationContext core = launcher.apply(args());
		ServletWebServerApplicationContext web = (ServletWebServerApplicationContext) core.getParent();
		try {
			// Nothing is mapped at "/", so a 404 proves the embedded server answers on the port it
			// picked.
			HttpResponse<String> response = HttpClient.newHttpClient().send(HttpRequest.newBuilder(
					URI.create("http://localhost:" + web.getWebServer().getPort() + "/")).build(), HttpResponse.BodyHandlers.ofString());
			assertThat(response.statusCode()).isEqualTo(404);

			Properties configuration = new Properties();
			configuration.setProperty("ecp.projectName", "pelsarix");
			core.getBean(ConfigurationService.class).importConfiguration(configuration);
			assertThat(core.getBean(ConfigurationStore.class).findByKey("ecp.projectName"))
					.map(ConfigurationParameter::getValue).contains("pelsarix");
			assertThat(core.getBean(ConfigurationService.class).exportConfiguration().getString("ecp.projectName"))
					.isEqualTo("pelsarix");
		} finally {
			web.close();
		}
		assertThat(core.isActive()).isFalse();
	}

	private String[] args(String... more) {
		// Port 0 lets the server pick a free port, and the file database lives in this test's
		// temporary directory.
		return Stream.concat(Stream.of("--ecp.db.url=jdbc:h2:" + dir.resolve("ecp-db").toAbsolutePath(), "--server.port=0"),
				Stream.of(more)).toArray(String[]::new);
	}
}
