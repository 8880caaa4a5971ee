package eu.pelsarix.ecp.configuration.events;

/**
 * Audit events of the configuration.
 */
public enum ConfigurationAuditEvent {
	CNF_01("Configuration import."),
	CNF_02("Configuration export."),
	/**
	 * Holds one %s, filled with the text from formatConfigurationChange.
	 */
	CNF_03("Configuration parameter changed: %s");

	private final String message;

	ConfigurationAuditEvent(String message) {
		this.message = message;
	}

	public String getMessage() {
		return message;
	}

	/**
	 * @param change change of a parameter
	 * @return the change as the message argument of {@link #CNF_03}
	 */
	public static String formatConfigurationChange(ConfigurationParameterChange change) {
		// A null new value means removal. For example, key a.b with old value x gives "a.b removed
		// (old value 'x')".
		if (change.getNewValue() == null) {
			return String.format("%s removed (old value '%s')", change.getKey(), change.getOldValue());
		}
		return String.format("%s changed from '%s' to '%s'", change.getKey(), change.getOldValue(), change.getNewValue());
	}
}
