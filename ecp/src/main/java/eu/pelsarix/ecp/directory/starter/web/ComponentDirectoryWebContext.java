package eu.pelsarix.ecp.directory.starter.web;

import org.springframework.boot.autoconfigure.ImportAutoConfiguration;
import org.springframework.boot.autoconfigure.web.servlet.ServletWebServerFactoryAutoConfiguration;
import org.springframework.context.annotation.Configuration;

/**
 * Web context of the Component Directory: its embedded web server on server.port. It opens no database.
 */
@Configuration
@ImportAutoConfiguration(ServletWebServerFactoryAutoConfiguration.class)
public class ComponentDirectoryWebContext {
}
