/*
 * Gives a Spring context its application database: one DataSource bean built from the context's
 * own environment, with the Hibernate JPA and transaction auto-configurations imported so they
 * work over it.
 */
package eu.pelsarix.ecp.common.db;

import eu.pelsarix.ecp.configuration.db.connection.ApplicationPropertiesDataSourceBuilder;

import javax.sql.DataSource;

import org.springframework.boot.autoconfigure.ImportAutoConfiguration;
import org.springframework.boot.autoconfigure.orm.jpa.HibernateJpaAutoConfiguration;
import org.springframework.boot.autoconfigure.transaction.TransactionAutoConfiguration;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.env.ConfigurableEnvironment;

/**
 * Context of the application database: its data source, with JPA and transactions over it.
 */
@Configuration
@ImportAutoConfiguration({HibernateJpaAutoConfiguration.class, TransactionAutoConfiguration.class})
public class CommonDbContext {

	@Bean
	public DataSource dataSource(ConfigurableEnvironment environment) {
		// Without ecp.db.url the builder throws ConfigurationException, so the context fails to
		// start.
		return new ApplicationPropertiesDataSourceBuilder(environment).getDataSource();
	}
}
