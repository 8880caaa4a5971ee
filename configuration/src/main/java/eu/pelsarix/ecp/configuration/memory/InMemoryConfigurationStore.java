/*
 * Keeps configuration parameters as string key/value pairs in one insertion-ordered map and
 * answers lookups by exact key or key prefix from it. Saves and removals change the map directly.
 * Every read builds new ConfigurationParameter objects from the map entries. touch stores the
 * current UTC time in epoch milliseconds under one of two internal keys, so those timestamps then
 * appear in findAll and prefix queries like any other parameter.
 */
package eu.pelsarix.ecp.configuration.memory;

import eu.pelsarix.ecp.configuration.ConfigurationParameter;
import eu.pelsarix.ecp.configuration.ConfigurationStore;

import java.time.Clock;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

/**
 * Configuration store keeping all parameters in memory.
 */
public class InMemoryConfigurationStore implements ConfigurationStore {

    private static final String CONFIG_STORE_LAST_CHANGE_KEY = "ecp.internal.configurationStore.lastChange";
    private static final String CONFIG_STORE_LAST_TOUCH_KEY = "ecp.internal.configurationStore.lastTouch";

    /**
     * Insertion order means findAll and findAllByPrefix list keys in the order they were first
     * saved; saving an existing key again updates its value without moving it.
     */
    private final Map<String,String> params = new LinkedHashMap<>();

    public List<ConfigurationParameter> findAll() {
        return params.entrySet().stream()
            .map(e -> new ConfigurationParameter(e.getKey(), e.getValue()))
            .collect(Collectors.toList());
    }

    @Override
    public Optional<ConfigurationParameter> findByKey(String key) {
        // Checking containsKey first separates an absent key from a key stored with a null value:
        // the latter still yields a parameter whose value is null, not an empty Optional.
        if(params.containsKey(key)){
            return Optional.of(new ConfigurationParameter(key, params.get(key)));
        }
        return Optional.empty();
    }

    @Override
    public List<ConfigurationParameter> findAllByPrefix(String keyPrefix) {
        // Prefix matching is case-sensitive, and an empty prefix matches every key.
        return params.entrySet().stream()
            .filter(e -> e.getKey().startsWith(keyPrefix))
            .map(e -> new ConfigurationParameter(e.getKey(), e.getValue()))
            .collect(Collectors.toList());
    }


    @Override
    public void save(ConfigurationParameter parameter) {
        params.put(parameter.getKey(), parameter.getValue());
    }

    public void saveAll(List<ConfigurationParameter> parameters) {
        parameters.forEach(this::save); // not transactional :-)
    }

    @Override
    public void remove(ConfigurationParameter parameter) {
        params.remove(parameter.getKey());
    }

    /**
     * true stamps the last-change key and false stamps the last-touch key, and each call
     * overwrites the previous stamp under that key.
     */
    public void touch(boolean pushConfiguration) {
        if (pushConfiguration) {
            updateTimestamp(CONFIG_STORE_LAST_CHANGE_KEY);
        } else {
            updateTimestamp(CONFIG_STORE_LAST_TOUCH_KEY);
        }
    }

    private void updateTimestamp(final String key) {
        params.put(key, String.valueOf(Clock.systemUTC().millis()));
    }
}
