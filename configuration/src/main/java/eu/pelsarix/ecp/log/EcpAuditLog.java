package eu.pelsarix.ecp.log;

import eu.pelsarix.ecp.configuration.events.ConfigurationAuditEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Audit log of the application: one line per audit event, on a logger of its own.
 */
public final class EcpAuditLog {

	private static final Logger LOG = LoggerFactory.getLogger(EcpAuditLog.class);

	private EcpAuditLog() {
		// utility class
	}

	/**
	 * @param event audit event
	 * @param args arguments of the event's message
	 */
	public static void log(ConfigurationAuditEvent event, Object... args) {
		// The event message is a String.format pattern. Passing fewer args than it has
		// placeholders makes String.format throw.
		LOG.info("{}: {}", event.name(), String.format(event.getMessage(), args));
	}
}
