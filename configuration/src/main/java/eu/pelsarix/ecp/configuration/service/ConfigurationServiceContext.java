package eu.pelsarix.ecp.configuration.service;

import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;

/**
 * This class is meant to be recognized as Configuration by Spring, then component scan
 * will maintain adding especially {@link ConfigurationServiceImpl}
 * component
 */
@Configuration
@ComponentScan
public class ConfigurationServiceContext {
}
