/*
 * Imports and exports application settings as properties text, using a classpath properties
 * template as the list of allowed keys. Export walks the template keys and writes the values
 * stored in the database, keeping the template's comments and blank lines, or writes a
 * commented-out placeholder when nothing is stored. Import checks the input against the template,
 * ignoring list indexes, and rejects keys that the server environment already sets. It then checks
 * value formats, saves new or changed values, deletes stored keys missing from the input, and
 * publishes a single change event. Whether a key is editable depends on both Spring's map-backed
 * property sources and database lookups by key prefix.
 */
package eu.pelsarix.ecp.configuration.service;

import static eu.pelsarix.ecp.configuration.ConfigurationException.ErrorCodes.COFINGURATION_TEMPLATE_NOT_FOUND;
import static eu.pelsarix.ecp.configuration.ConfigurationException.ErrorCodes.INVALID_VALUE;
import static eu.pelsarix.ecp.configuration.events.ConfigurationAuditEvent.formatConfigurationChange;

import eu.pelsarix.ecp.configuration.ConfigurationException;
import eu.pelsarix.ecp.configuration.ConfigurationParameter;
import eu.pelsarix.ecp.configuration.ConfigurationService;
import eu.pelsarix.ecp.configuration.ConfigurationStore;
import eu.pelsarix.ecp.configuration.events.ConfigurationAuditEvent;
import eu.pelsarix.ecp.configuration.events.ConfigurationChangedEvent;
import eu.pelsarix.ecp.configuration.events.ConfigurationParameterChange;
import eu.pelsarix.ecp.log.EcpAuditLog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.IteratorUtils;
import org.apache.commons.configuration2.PropertiesConfiguration;
import org.apache.commons.configuration2.PropertiesConfigurationLayout;
import org.apache.commons.configuration2.builder.FileBasedConfigurationBuilder;
import org.apache.commons.configuration2.builder.fluent.Parameters;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.core.env.ConfigurableEnvironment;
import org.springframework.core.env.MapPropertySource;
import org.springframework.core.env.PropertySource;
import org.springframework.core.io.Resource;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.Assert;

/**
 * Spring component implementation of Application Configuration API.
 */
@Service
@Transactional
public class ConfigurationServiceImpl implements ConfigurationService, ConfigurationServiceTemplateSetter {
  private static final Logger LOG = LoggerFactory.getLogger(ConfigurationServiceImpl.class);
  /**
   * A value rule is chosen by substring: any key that contains one of these names gets the boolean
   * check, e.g. "antivirusEnabled" because it contains "Enabled".
   */
  private static final List<String> BOOLEAN_KEYS = Arrays.asList("enabled", "Enabled", "useSingleLogPerDay", "showReceiveAll");
  private static final String BOOLEAN_VALUE_REGEX = "^(true|false)$";
  private static final List<String> NUMBER_KEYS = Arrays.asList("messageTtl", "retentionPeriod",
      "ExpirationRunPeriod", "messageDeletingRunPeriod", "sourcePort", "destinationPort", "CheckAttempt", "antivirusPort",
      "antivirusTimeout", "failsCountLimit", "connectivityCheckAttempt");
  /**
   * The digits are optional, so an empty value also passes this check.
   */
  private static final String NUMBER_VALUE_REGEX = "^[0-9]*$";
  private static final List<String> IP_KEYS = Arrays.asList("destinationIp", "antivirusIp", "sourceIp");
  private static final String IP_VALUE_REGEX = "^([01]?[0-9]{1,2}|2[0-4][0-9]|25[0-5])\\." +
      "([01]?[0-9]{1,2}|2[0-4][0-9]|25[0-5])\\." +
      "([01]?[0-9]{1,2}|2[0-4][0-9]|25[0-5])\\." +
      "([01]?[0-9]{1,2}|2[0-4][0-9]|25[0-5])$";
  private static final String APP_THEME_VALUE_REGEX = "^(default|blue|white)$";
  private static final String AV_CLIENT_VALUE_REGEX = "^(clamav|symantec)$";
  /**
   * Allows up to 16 letters, digits, '-' or '@'. The value is lower-cased before matching.
   */
  private static final String NAME_VALUE_REGEX = "^[A-Za-z0-9-@]{0,16}$";

  /**
   * {@link ConfigurationStore} to provide persisting
   * {@link ConfigurationParameter} to database.
   */
  @Autowired
  private ConfigurationStore configurationStore;

  /**
   * {@link ConfigurableEnvironment} utility to provide server properties
   * loaded during start of application.
   */
  @Autowired
  private ConfigurableEnvironment env;

  /**
   * Injected configuration template with all available properties currently supported.
   */
  @Value("classpath:${ecp.configuration.templatePath}")
  private Resource template;

  /**
   * Used only by import, to announce the collected parameter changes.
   */
  @Autowired
  private ApplicationEventPublisher applicationEventPublisher;


  /**
   * Keys come out in template order; a key that is not editable is left out of the result
   * entirely.
   */
  @Override
  public PropertiesConfiguration exportConfiguration() {
    LOG.debug("Export configuration started.");
    EcpAuditLog.log(ConfigurationAuditEvent.CNF_02);

    // The template is reloaded from the resource on every call, so a resource set through
    // setTemplate is used from the next call on.
    PropertiesConfiguration templateConfig = getConfigurationTemplate();
    PropertiesConfigurationLayout templateLayout = templateConfig.getLayout();

    PropertiesConfiguration resultConfig = new PropertiesConfiguration();
    PropertiesConfigurationLayout resultLayout = resultConfig.getLayout();

    Iterator<String> keyIterator = templateConfig.getKeys();
    while (keyIterator.hasNext()) {
      String key = keyIterator.next();
      addPropertyToResult(key, resultConfig, templateLayout, resultLayout);
    }

    LOG.debug("It was successfully exported properties");
    return resultConfig;
  }

  @Override
  public void importConfiguration(Properties inputConfiguration) {
    Assert.notNull(inputConfiguration, "Input configuration properties can not be null.");
    LOG.debug("Import configuration started.");
    EcpAuditLog.log(ConfigurationAuditEvent.CNF_01);

    PropertiesConfiguration configurationTemplate = getConfigurationTemplate();

    // Properties holds Object keys, and this cast treats them as strings.
    @SuppressWarnings("unchecked")
    Set<String> inputKeys = (Set<String>) (Set<?>) inputConfiguration.keySet();
    LOG.debug("Will be tried import set of properties: {}", inputKeys);

    List<String> templateKeys = IteratorUtils.toList(configurationTemplate.getKeys());
    LOG.debug("Configuration template contains keys: {}", templateKeys);

    // All validation finishes before any store write, so a rejected import saves nothing.
    validateConfigurationContent(inputConfiguration, inputKeys, templateKeys);

    //Try to update or create key values, from import, to database store service.
    List<ConfigurationParameterChange> changes = applyEditingProperties(inputConfiguration, inputKeys, templateKeys);
    //Try to remove keys from database store service what were not found in imported input properties.
    changes.addAll(applyRemovingProperties(inputKeys, templateKeys));

    // The event carries the edits first and then the removals; if nothing changed, no event is
    // sent.
    if (!changes.isEmpty()) {
      applicationEventPublisher.publishEvent(new ConfigurationChangedEvent(this, changes));
    }
  }

  private void validateConfigurationContent(Properties inputConfiguration, Collection<String> inputKeys, Collection<String> templateKeys) {
    //Check if all imported properties exists in configuration template
    //List indexes are ignored here and is needed when comparing keys
    Set<String> templateEntries =
        templateKeys.stream().map(s -> s.replaceAll("\\[[0-9]+]", "")).collect(Collectors.toSet());
    Set<String> inputEntries =
        inputKeys.stream().map(s -> s.replaceAll("\\[[0-9]+]", "")).collect(Collectors.toSet());

    int numOfInvalidToShow = 5;
    if (!templateEntries.containsAll(inputEntries)) {
      // The message lists input keys that are not literally template keys, each cut to 30
      // characters. With 7 such keys, for example, it shows the first 5 and then "and 2 more".
      List<String> invalidKeys = inputKeys.stream()
          .filter(k -> !templateKeys.contains(k))
          .map(s -> StringUtils.abbreviate(s, 30))
          .collect(Collectors.toList());
      int numInvalidKeys = invalidKeys.size();
      String message;
      if (numInvalidKeys > numOfInvalidToShow) {
        message = String.format("New configuration contains invalid entries. Problematic property keys: %s and %d more.",
            StringUtils.join(invalidKeys.subList(0, numOfInvalidToShow), ", "),
            numInvalidKeys - numOfInvalidToShow);
      } else {
        message = String.format("New configuration contains invalid entries. Problematic property key(s): %s.",
            StringUtils.join(invalidKeys, ", "));
      }

      throw new ConfigurationException(INVALID_VALUE, message, null);
    }

    //Check if any updatable property exists in server properties
    List<String> serverConfigurationCollisions =
        inputKeys.stream()
            .filter(this::existsInServerConfiguration)
            .collect(Collectors.toList());

    if (!serverConfigurationCollisions.isEmpty()) {
      throw new ConfigurationException(INVALID_VALUE,
          "Values already written in server configuration: " + serverConfigurationCollisions.toString(), null);
    }

    validateInputKeysValueType(inputConfiguration);
  }

  /**
   * For an editable template key, loads every stored parameter under the key's part before its
   * first index. If any stored key equals the template key once indexes are removed, all of those
   * stored entries are written with the template key's comment and blank lines. Otherwise "#key"
   * with an empty value is written as a placeholder.
   */
  private void addPropertyToResult(String key, PropertiesConfiguration resultConfig,
                                   PropertiesConfigurationLayout templateLayout,
                                   PropertiesConfigurationLayout resultLayout) {
    if (isEditableProperty(key)) {
      List<ConfigurationParameter> dbProperties = configurationStore.findAllByPrefix(getKeyNotIncludeList(key));
      boolean isRelevantProp = dbProperties.stream()
          .anyMatch(p -> removeListIndex(p.getKey()).equals(removeListIndex(key)));

      if (!dbProperties.isEmpty() && isRelevantProp) {
        dbProperties.forEach(p -> {
          // Several template keys, such as list entries, share one prefix, so this check keeps
          // each stored key from being written more than once.
          if (!resultConfig.containsKey(p.getKey())) {
            resultConfig.addProperty(p.getKey(), p.getValue());
            resultLayout.setComment(p.getKey(), templateLayout.getComment(key));
            resultLayout.setBlancLinesBefore(p.getKey(), templateLayout.getBlancLinesBefore(key));
            LOG.trace("It was found parameter to export {}", p);
          }
        });
      } else {
        String commentedKey = "#" + key;
        resultConfig.addProperty(commentedKey, "");
        resultLayout.setComment(commentedKey, templateLayout.getComment(key));
        resultLayout.setBlancLinesBefore(commentedKey, templateLayout.getBlancLinesBefore(key));
        LOG.trace("It was found empty parameter to export {}", key.concat("="));
      }
    }
  }

  /**
   * Builds a properties configuration from the template URL; both a failure to read it and a
   * failure to parse it become COFINGURATION_TEMPLATE_NOT_FOUND.
   */
  private PropertiesConfiguration getConfigurationTemplate() {
    PropertiesConfiguration configurationTemplate;
    try {
      FileBasedConfigurationBuilder<PropertiesConfiguration> builder =
          new FileBasedConfigurationBuilder<>(PropertiesConfiguration.class)
              .configure(new Parameters().properties()
                  .setURL(template.getURL()));

      configurationTemplate = builder.getConfiguration();
    } catch (IOException | org.apache.commons.configuration2.ex.ConfigurationException e) {
      throw new ConfigurationException(COFINGURATION_TEMPLATE_NOT_FOUND, "Configuration template was not found.", e);
    }
    return configurationTemplate;
  }

  /**
   * Candidates are index-stripped template keys that are not among the input's plain keys. For
   * each editable candidate, any stored entry under it whose exact key is absent from the input is
   * audited and deleted. Example: template "a.list[0]" and "a.list[1]", input only "a.list[0]",
   * stored both; the candidate is "a.list" and only "a.list[1]" is removed.
   */
  private List<ConfigurationParameterChange> applyRemovingProperties(Set<String> inputKeys, List<String> templateKeys) {
    List<ConfigurationParameterChange> res = new LinkedList<>();
    List<String> removingKeyCandidates = getCandidateToRemoving(inputKeys, templateKeys);
    LOG.debug("The properties {} was marked as candidate to removing.", removingKeyCandidates);
    for (String removing : removingKeyCandidates) {
      if (isEditableProperty(removing)) {
        List<ConfigurationParameter> dbProperties = configurationStore.findAllByPrefix(removing);
        for (ConfigurationParameter p : dbProperties) {
          if (!inputKeys.contains(p.getKey())) {
            LOG.trace("Property {} was removed.", p);
            // The change is recorded under the candidate prefix together with the stored value,
            // not under p.getKey().
            ConfigurationParameterChange configurationParameterChange = new ConfigurationParameterChange(removing, p.getValue());
            EcpAuditLog.log(ConfigurationAuditEvent.CNF_03, formatConfigurationChange(configurationParameterChange));
            res.add(configurationParameterChange);
            configurationStore.remove(p);
          }
        }
      }
    }
    return res;
  }

  /**
   * For each input key whose prefix the template knows, the trimmed value is saved when no stored
   * entry exists or the stored value differs. A new entry starts with a null value, so its change
   * record has null as the old value.
   */
  private List<ConfigurationParameterChange> applyEditingProperties(Properties inputConfiguration, Set<String> inputKeys, List<String> templateKeys) {
    List<ConfigurationParameterChange> res = new LinkedList<>();
    List<String> editingKeyCandidates = getCandidateToEditing(inputKeys, templateKeys);
    LOG.debug("The properties {} was marked as candidate to editing.", editingKeyCandidates);
    for (String editing : editingKeyCandidates) {
      if (isEditableProperty(editing)) {
        // Trimming happens before the comparison, so "5 " against a stored "5" counts as no
        // change.
        String propertyValue = inputConfiguration.getProperty(editing).trim();
        Optional<ConfigurationParameter> dbProperty = configurationStore.findByKey(editing);

        if (!dbProperty.isPresent() || !dbProperty.get().getValue().equals(propertyValue)) {
          ConfigurationParameter
              newProp = dbProperty.orElse(new ConfigurationParameter(editing, null));
          ConfigurationParameterChange configurationParameterChange = new ConfigurationParameterChange(editing, newProp.getValue(),
              propertyValue);
          EcpAuditLog.log(ConfigurationAuditEvent.CNF_03, formatConfigurationChange(configurationParameterChange));
          res.add(configurationParameterChange);
          newProp.setValue(propertyValue);
          configurationStore.save(newProp);
          LOG.trace("Property {} was stored.", newProp);
        }
      }
    }
    return res;
  }

  /**
   * An input key qualifies when its part before the first index equals that part of some template
   * key, e.g. "x.list[7].id" qualifies through "x.list[0].id".
   */
  private List<String> getCandidateToEditing(Set<String> inputKeys, List<String> templateKeys) {
    List<String> templateKeysWithoutIndexes = templateKeys.stream().map(this::getKeyNotIncludeList).collect(Collectors.toList());
    return inputKeys.stream()
        .filter(k -> templateKeysWithoutIndexes.contains(getKeyNotIncludeList(k)))
        .collect(Collectors.toList());
  }

  @SuppressWarnings("unchecked")
  private List<String> getCandidateToRemoving(Set<String> inputKeys, List<String> templateKeys) {
    List<String> templateKeysWithoutIndexes = templateKeys.stream().map(this::getKeyNotIncludeList).collect(Collectors.toList());
    // Indexed input keys are left out, so a list prefix always stays a candidate and its stored
    // items are then checked one by one against the exact input keys.
    List<String> inputKeysWithoutArrayProperties = inputKeys.stream().filter(key -> !key.matches(".*[\\[\\]].*"))
        .collect(Collectors.toList());

    return (List<String>) CollectionUtils.removeAll(templateKeysWithoutIndexes, inputKeysWithoutArrayProperties);
  }

  /**
   * A key is editable unless some environment key starts with its prefix while the database holds
   * nothing under that prefix. Stored entries therefore override environment values.
   */
  private boolean isEditableProperty(String key) {
    String withoutListKey = getKeyNotIncludeList(key);
    boolean existAsEnvProperty = getAllEnvProperties().stream().anyMatch(k -> k.startsWith(withoutListKey));
    boolean existInDatabase = !configurationStore.findAllByPrefix(withoutListKey).isEmpty();
    return !existAsEnvProperty || existInDatabase;
  }

  /**
   * Always returns the opposite of isEditableProperty for the same key.
   */
  private boolean existsInServerConfiguration(String key) {
    String withoutListKey = getKeyNotIncludeList(key);
    boolean existAsEnvProperty = getAllEnvProperties().stream().anyMatch(k -> k.startsWith(withoutListKey));
    boolean existInDatabase = !configurationStore.findAllByPrefix(withoutListKey).isEmpty();
    return existAsEnvProperty && !existInDatabase;
  }

  /**
   * The first matching branch decides the rule for a key, so a key holding both "Enabled" and
   * "Port" gets only the boolean check. Invalid keys are collected and reported together, except
   * an empty homeComponentDirectoryPrimaryUrl, which throws at once.
   */
  private void validateInputKeysValueType(final Properties inputConfiguration) {
    Set<Object> inputKeys = inputConfiguration.keySet();
    List<String> invalidEntries = new ArrayList<>();

    for (Object inputKey : inputKeys) {
      String inputKeyString = inputKey.toString();
      if (findProperty(BOOLEAN_KEYS, inputKeyString)) {
        // Lower-casing first lets "TRUE" or " False " pass.
        if (!inputConfiguration.getProperty(inputKeyString).toLowerCase().trim().matches(BOOLEAN_VALUE_REGEX)) {
          invalidEntries.add(inputKeyString);
        }
      } else if (findProperty(NUMBER_KEYS, inputKeyString)) {
        if (!inputConfiguration.getProperty(inputKeyString).trim().matches(NUMBER_VALUE_REGEX)) {
          invalidEntries.add(inputKeyString);
        }
      } else if (findProperty(IP_KEYS, inputKeyString)) {
        if (!inputConfiguration.getProperty(inputKeyString).toLowerCase().trim().matches(IP_VALUE_REGEX)) {
          invalidEntries.add(inputKeyString);
        }
      } else if (removeListIndex(inputKeyString).contains("priorityConfiguration.priority")) {
        if (!inputConfiguration.getProperty(inputKeyString).trim().matches("^[0-9]$")) {
          invalidEntries.add(inputKeyString);
        }
      } else if (inputKeyString.contains("appTheme")) {
        if (!inputConfiguration.getProperty(inputKeyString).toLowerCase().trim().matches(APP_THEME_VALUE_REGEX)) {
          invalidEntries.add(inputKeyString);
        }
      } else if (inputKeyString.contains("antivirusClient")) {
        if (!inputConfiguration.getProperty(inputKeyString).toLowerCase().trim().matches(AV_CLIENT_VALUE_REGEX)) {
          invalidEntries.add(inputKeyString);
        }
      } else if (inputKeyString.contains("ecp.projectName")) {
        String value = inputConfiguration.getProperty(inputKeyString);
        if (StringUtils.isEmpty(value)) {
          // An empty name is not checked. keySet is a view of the Properties, so this removes the
          // key from inputConfiguration itself.
          inputKeys.remove(inputKey);
        } else if (!value.toLowerCase().trim().matches(NAME_VALUE_REGEX)) {
          invalidEntries.add(inputKeyString);
        }
      } else if (inputKeyString.contains("ecp.envName")) {
        String value = inputConfiguration.getProperty(inputKeyString);
        if (StringUtils.isEmpty(value)) {
          inputKeys.remove(inputKey);
        } else if (!value.toLowerCase().trim().matches(NAME_VALUE_REGEX)) {
          invalidEntries.add(inputKeyString);
        }
      } else if (inputKeyString.contains("homeComponentDirectoryPrimaryUrl")) {
        if (inputConfiguration.getProperty(inputKeyString).isEmpty()) {
          invalidEntries.add(inputKeyString);
          throw new ConfigurationException(INVALID_VALUE, "Empty value in property: " + invalidEntries.toString(), null);
        }
      }
    }

    if (!invalidEntries.isEmpty()) {
      throw new ConfigurationException(INVALID_VALUE, "Invalid value in property: " + invalidEntries.toString(), null);
    }
  }

  /**
   * True when the key contains any entry of the list, e.g. "ecp.sourcePort" contains "sourcePort".
   */
  private boolean findProperty(List<String> propertyList, String newProperty) {
    return propertyList.stream().anyMatch(newProperty::contains);
  }

  /**
   * Only map-backed property sources contribute keys; other kinds of source are ignored. Keys
   * found in several sources appear once.
   */
  private Set<String> getAllEnvProperties() {
    Map<String, Object> map = new HashMap<>();
    for (PropertySource<?> propertySource : env.getPropertySources()) {
      if (propertySource instanceof MapPropertySource) {
        map.putAll(((MapPropertySource) propertySource).getSource());
      }
    }

    return map.keySet();
  }

  /**
   * Returns the part before the first index of up to three digits, e.g. "a.b[12].c" becomes "a.b";
   * a key with no index is returned whole.
   */
  private String getKeyNotIncludeList(String key) {
    return key.split("\\[[\\d]?[\\d]?[\\d]?\\]")[0];
  }

  /**
   * Drops every index of up to three digits, and also "[]", e.g. "a[1].b[22]" becomes "a.b".
   */
  private String removeListIndex(String key) {
    return key.replaceAll("\\[[\\d]?[\\d]?[\\d]?\\]", "");
  }

  /**
   * Replaces the injected template; export and import use it from their next call on.
   */
  @Override
  public void setTemplate(Resource template) {
    this.template = template;
  }

  @Override
  public Resource getTemplate() {
    return template;
  }
}
