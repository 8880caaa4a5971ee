package eu.pelsarix.ecp.configuration;

/**
 * Exception thrown when the configuration is not valid or cannot be loaded.
 */
public class ConfigurationException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	/**
	 * Codes of the configuration errors.
	 */
	public enum ErrorCodes {
		INVALID_VALUE,
		COFINGURATION_TEMPLATE_NOT_FOUND
	}

	private final ErrorCodes errorCode;

	public ConfigurationException(ErrorCodes errorCode, String message, Throwable cause) {
		super(message, cause);
		this.errorCode = errorCode;
	}

	/**
	 * The message is built with String.format, so a literal % in format must be written as %%.
	 * Note that cause comes before the arguments.
	 */
	public ConfigurationException(ErrorCodes errorCode, String format, Throwable cause, Object... args) {
		this(errorCode, String.format(format, args), cause);
	}

	public ErrorCodes getErrorCode() {
		return errorCode;
	}
}
