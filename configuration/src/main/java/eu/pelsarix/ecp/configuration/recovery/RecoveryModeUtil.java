/*
 * Holds a fixed set of seven parameter keys that apply in recovery mode. It also decides whether
 * recovery mode is on by binding a top-level recoveryMode property from the environment's property
 * sources. isApplicableParameter checks a parameter against that key set, and getInfo renders the
 * set for display.
 */
package eu.pelsarix.ecp.configuration.recovery;

import eu.pelsarix.ecp.configuration.ConfigurationParameter;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.springframework.boot.context.properties.bind.BindResult;
import org.springframework.boot.context.properties.bind.Binder;
import org.springframework.boot.context.properties.bind.PropertySourcesPlaceholdersResolver;
import org.springframework.boot.context.properties.source.ConfigurationPropertySources;
import org.springframework.core.env.ConfigurableEnvironment;

public final class RecoveryModeUtil {

    /**
     * A HashSet, so iteration order, and with it the order shown by getInfo, does not follow the
     * order of the add calls.
     */
    private static final Set<String> PROPERTIES;

    static {
        Set<String> properties = new HashSet<>();

        properties.add("ecp.company.contactEmail");
        properties.add("ecp.company.contactPerson");
        properties.add("ecp.company.contactPhone");
        properties.add("ecp.company.organization");
        properties.add("ecp.componentCode");
        properties.add("ecp.urls");
        properties.add("ecp.internal.status");

        PROPERTIES = properties;
    }

    private RecoveryModeUtil() {
        // utility class
    }

    /**
     * Returns a read-only view, so callers cannot change the shared set.
     */
    public static Set<String> getProperties() {
        return Collections.unmodifiableSet(PROPERTIES);
    }

    public static boolean isRecoveryModeActive(ConfigurableEnvironment environment) {
        PropertySourcesPlaceholdersResolver placeholdersResolver = new PropertySourcesPlaceholdersResolver(environment);
        // The placeholder resolver resolves values such as ${X} against the same environment
        // before they are converted to boolean.
        Binder binder = new Binder(ConfigurationPropertySources.from(environment.getPropertySources()), placeholdersResolver);

        // An empty name binds at the root, so relaxed forms such as recovery-mode also match; with
        // no such property isBound is false and the method returns false.
        BindResult<RecoveryConfiguration> bindResult = binder.bind("", RecoveryConfiguration.class);

        if (bindResult.isBound()) {
            return bindResult.get().isRecoveryMode();
        } else {
            return false;
        }
    }

    /**
     * Null-safe; it matches only the exact, case-sensitive key.
     */
    public static boolean isApplicableParameter(ConfigurationParameter parameter) {
        return parameter != null && PROPERTIES.contains(parameter.getKey());
    }

    public static String getInfo() {
        // %n is the platform line separator, giving a header line followed by "Properties to be
        // loaded: " and the keys separated by commas.
        return String.format("Recovery mode configuration%nProperties to be loaded: %s", StringUtils.join(PROPERTIES, ", "));
    }

    /**
     * The Binder fills this through setRecoveryMode; the field stays false when the property is
     * absent.
     */
    private static class RecoveryConfiguration {
        private boolean recoveryMode;

        public boolean isRecoveryMode() {
            return recoveryMode;
        }

        public void setRecoveryMode(boolean recoveryMode) {
            this.recoveryMode = recoveryMode;
        }
    }
}
