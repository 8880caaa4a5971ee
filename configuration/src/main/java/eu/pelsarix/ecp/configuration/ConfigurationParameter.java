package eu.pelsarix.ecp.configuration;

/**
 * One configuration parameter: a key and its value.
 */
public class ConfigurationParameter {

	private final String key;

	/**
	 * Only the value may change after construction. The key stays fixed.
	 */
	private String value;

	/**
	 * Constructor.
	 *
	 * @param key key of the parameter
	 * @param value value of the parameter
	 */
	public ConfigurationParameter(String key, String value) {
		this.key = key;
		this.value = value;
	}

	public String getKey() {
		return key;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	@Override
	public String toString() {
		return "ConfigurationParameter[" + key + "=" + value + "]";
	}
}
