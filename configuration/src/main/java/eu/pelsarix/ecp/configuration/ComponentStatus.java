package eu.pelsarix.ecp.configuration;

import java.util.Arrays;
import java.util.Optional;

/**
 * Status of a component, stored under ecp.internal.status.
 */
public enum ComponentStatus {
	INITIAL,
	ACTIVE;

	/**
	 * @param name name of the status
	 * @return the status, empty for null or an unknown name
	 */
	public static Optional<ComponentStatus> tryParse(String name) {
		// Matches the exact constant name, case-sensitive, so "active" gives empty, as does null.
		return Arrays.stream(values()).filter(status -> status.name().equals(name)).findFirst();
	}
}
