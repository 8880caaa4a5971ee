package eu.pelsarix.ecp.configuration.events;

import java.util.Collections;
import java.util.List;

import org.springframework.context.ApplicationEvent;

/**
 * Event published when the configuration changes.
 */
public class ConfigurationChangedEvent extends ApplicationEvent {

	private static final long serialVersionUID = 1L;

	/**
	 * Types of the configuration change.
	 */
	public enum EventType {
		CONFIGURATION_CHANGED
	}

	private final EventType eventType;

	/**
	 * transient: changes are not serialized with the event, so a deserialized event has null
	 * changes.
	 */
	private final transient List<ConfigurationParameterChange> changes;

	/**
	 * Constructor of an event with no known changes.
	 *
	 * @param eventType type of the change, also the source of the event
	 */
	public ConfigurationChangedEvent(EventType eventType) {
		// The type doubles as the event source, which ApplicationEvent requires to be non-null.
		super(eventType);
		this.eventType = eventType;
		this.changes = Collections.emptyList();
	}

	/**
	 * Constructor.
	 *
	 * @param source object that changed the configuration
	 * @param changes changes of the parameters
	 */
	public ConfigurationChangedEvent(Object source, List<ConfigurationParameterChange> changes) {
		super(source);
		this.eventType = EventType.CONFIGURATION_CHANGED;
		// The list is kept as given, not copied.
		this.changes = changes;
	}

	public EventType getEventType() {
		return eventType;
	}

	public List<ConfigurationParameterChange> getChanges() {
		return changes;
	}
}
