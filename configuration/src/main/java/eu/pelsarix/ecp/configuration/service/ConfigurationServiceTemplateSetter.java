/*
 * Lets callers read or replace the configuration properties template.
 */
package eu.pelsarix.ecp.configuration.service;

import org.springframework.core.io.Resource;

public interface ConfigurationServiceTemplateSetter {

  void setTemplate(Resource template);
  Resource getTemplate();

}
