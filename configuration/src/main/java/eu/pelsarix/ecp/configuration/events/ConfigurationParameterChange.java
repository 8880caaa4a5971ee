package eu.pelsarix.ecp.configuration.events;

/**
 * Change of one configuration parameter: its key, old value and new value.
 */
public class ConfigurationParameterChange {

	private final String key;

	private final String oldValue;

	private final String newValue;

	/**
	 * Constructor of a removal: the parameter has no new value.
	 *
	 * @param key key of the parameter
	 * @param oldValue value before the removal
	 */
	public ConfigurationParameterChange(String key, String oldValue) {
		// A null new value marks a removal. formatConfigurationChange relies on it.
		this(key, oldValue, null);
	}

	/**
	 * A null newValue passed here is also read as a removal.
	 */
	public ConfigurationParameterChange(String key, String oldValue, String newValue) {
		this.key = key;
		this.oldValue = oldValue;
		this.newValue = newValue;
	}

	public String getKey() {
		return key;
	}

	public String getOldValue() {
		return oldValue;
	}

	public String getNewValue() {
		return newValue;
	}
}
