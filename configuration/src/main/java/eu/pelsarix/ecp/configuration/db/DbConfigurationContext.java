package eu.pelsarix.ecp.configuration.db;

import eu.pelsarix.ecp.common.db.CommonDbContext;

import org.springframework.boot.autoconfigure.domain.EntityScan;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;
import org.springframework.data.jpa.repository.config.EnableJpaRepositories;

/**
 * Context with all classes that are needed to load application properties from
 * a database source.
 */
@Configuration
@EnableJpaRepositories
@Import(CommonDbContext.class)
@EntityScan
@ComponentScan
public class DbConfigurationContext {

}
