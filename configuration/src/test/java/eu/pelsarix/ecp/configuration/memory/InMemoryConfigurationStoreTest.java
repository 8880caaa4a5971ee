/*
 * Checks the in-memory store: a prefix lookup returns the matching keys in save order, remove
 * needs only the key, and findAll keeps insertion order after a removal.
 */
package eu.pelsarix.ecp.configuration.memory;

import static org.assertj.core.api.Assertions.assertThat;

import eu.pelsarix.ecp.configuration.ConfigurationParameter;
import eu.pelsarix.ecp.configuration.ConfigurationStore;

import org.junit.jupiter.api.Test;

class InMemoryConfigurationStoreTest {

	@Test
	void savesFindsByPrefixAndRemoves() {
		ConfigurationStore store = new InMemoryConfigurationStore();
		store.save(new ConfigurationParameter("ecp.list[0]", "a"));
		store.save(new ConfigurationParameter("ecp.list[1]", "b"));
		store.save(new ConfigurationParameter("ecp.other", "c"));

		// "ecp.other" shares "ecp." but not "ecp.list", so it is left out.
		assertThat(store.findAllByPrefix("ecp.list")).extracting(ConfigurationParameter::getValue).containsExactly("a", "b");

		store.remove(new ConfigurationParameter("ecp.list[0]", null));
		assertThat(store.findByKey("ecp.list[0]")).isEmpty();
		assertThat(store.findAll()).extracting(ConfigurationParameter::getKey).containsExactly("ecp.list[1]", "ecp.other");
	}
}
