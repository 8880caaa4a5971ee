package eu.pelsarix.ecp.endpoint.starter.core;

import eu.pelsarix.ecp.cluster.MasterStatusProvider;
import eu.pelsarix.ecp.configuration.db.DbConfigurationContext;
import eu.pelsarix.ecp.configuration.service.ConfigurationServiceContext;

import com.ulisesbocchio.jasyptspringboot.annotation.EnableEncryptableProperties;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;
import org.springframework.scheduling.annotation.EnableScheduling;

/**
 * Core context of the Endpoint: the configuration over the database, its reload job and the master status.
 */
@Configuration
@EnableScheduling
@EnableEncryptableProperties
@Import({DbConfigurationContext.class, ConfigurationServiceContext.class})
public class EndpointCoreContext {

	/**
	 * @return master status of an Endpoint that runs on its own: it is its own master
	 */
	@Bean
	public MasterStatusProvider masterStatusProvider() {
		// Always true, with no cluster check: every started instance reports itself as master,
		// even when another instance uses the same database.
		return () -> true;
	}
}
