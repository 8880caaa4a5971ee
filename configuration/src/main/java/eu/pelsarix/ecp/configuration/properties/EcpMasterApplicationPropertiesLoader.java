/*
 * Loads an external properties file named by the ecp.properties.overload environment property and
 * puts it at the front of the Spring environment's property sources, so its values take precedence
 * over all other sources. environmentPrepared loads that file and then appends a source holding
 * the Jasypt password. contextPrepared loads the file again and rebuilds each
 * spring.config.additional-location source with trimmed keys and values. When the system property
 * ecp.password.location points to an existing file, the first line of that file is the password,
 * and the loaded properties are wrapped so that encrypted values are decrypted when they are read.
 */
package eu.pelsarix.ecp.configuration.properties;

import eu.pelsarix.ecp.configuration.AbstractApplicationPropertiesLoader;
import eu.pelsarix.ecp.configuration.ConfigurationException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Properties;

import org.apache.commons.lang3.StringUtils;
import org.jasypt.encryption.pbe.StandardPBEStringEncryptor;
import org.jasypt.iv.RandomIvGenerator;
import org.jasypt.properties.EncryptableProperties;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.ConfigurableBootstrapContext;
import org.springframework.boot.SpringApplication;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.core.Ordered;
import org.springframework.core.env.ConfigurableEnvironment;
import org.springframework.core.env.PropertiesPropertySource;
import org.springframework.core.env.PropertySource;
import org.springframework.core.io.ClassPathResource;
import org.springframework.core.io.FileSystemResource;
import org.springframework.core.io.Resource;
import org.springframework.core.io.UrlResource;
import org.springframework.core.io.support.PropertiesLoaderUtils;
import org.springframework.util.ResourceUtils;

public class EcpMasterApplicationPropertiesLoader extends AbstractApplicationPropertiesLoader {

    public static final String PROPERTY_NAME = "ecp.properties.overload";
    public static final String PROPERTY_SOURCE_NAME = "ecpOverload";

    private static final Logger LOG = LoggerFactory.getLogger(EcpMasterApplicationPropertiesLoader.class);

    public EcpMasterApplicationPropertiesLoader(SpringApplication application, String[] args) {
        super(application, args);
    }

    public void starting(ConfigurableBootstrapContext bootstrapContext) {
        // do nothing
    }

    /*
        1. Update ConfigurableEnvironment with external properties -> ecpOverload
           - with highest priority

        2. Add Jasypt infrastructure to environment PROPERTY SOURCES
    */
    @Override
    public void environmentPrepared(ConfigurableBootstrapContext bootstrapContext, ConfigurableEnvironment environment) {
        // The overload file goes in first with top precedence, while the password source is
        // appended last, so a jasypt.encryptor.password set in any other source wins over it.
        loadProperties(environment);
        loadJasyptProperties(environment);
    }

    @Override
    public void contextPrepared(ConfigurableApplicationContext context) {
        // This reads the file again; Spring's addFirst first removes a source with the same name,
        // so the ecpOverload source is replaced rather than added twice.
        loadProperties(context.getEnvironment());
        trimProperties(context);
    }

    @Override
    protected void loadProperties(ConfigurableEnvironment environment) {
        // Set before the null check, so it applies even when no overload file is configured; bean
        // definitions with the same name then replace each other instead of failing.
        System.setProperty("spring.main.allow-bean-definition-overriding", "true");

        // Read through the environment, so it may come from any source already present, such as a
        // command-line argument or a system property.
        String overloadProps = environment.getProperty(PROPERTY_NAME);

        if (overloadProps != null) {
            LOG.info("Loading properties from file {}.", overloadProps);

            try {
                Properties props = PropertiesLoaderUtils.loadProperties(resourceFromString(overloadProps));
                // Wrapping happens before trimming, so the trimmed entries end up in the object
                // that is published to the environment.
                props = reloadToEncryptedProperties(props);

                trimPropertiesValues(props);

                environment.getPropertySources().addFirst(new PropertiesPropertySource(PROPERTY_SOURCE_NAME, props));

                // Only the file's own spring.profiles.active is copied, and an empty string is
                // used when the file does not set it.
                System.setProperty("ECP_LOG_PROFILES", props.getProperty("spring.profiles.active", ""));
                LOG.info("Properties successfully added to the Spring environment with highest precedence.");
            } catch (IOException e) {
                // MalformedURLException from resourceFromString is an IOException too, so
                // unresolvable URLs end up here as well.
                throw new ConfigurationException(ConfigurationException.ErrorCodes.INVALID_VALUE, "Cannot load ECP application properties from file '%s' set in Spring environment property '%s'.", e, overloadProps,
                    PROPERTY_NAME);
            }
        } else {
            LOG.debug("No path to external properties configured via {} Spring environment property.", PROPERTY_NAME);
        }
    }

    /**
     * Returns the original object unchanged unless the password file exists and has a first line;
     * an empty file makes readPasswordFromFile return null.
     */
    private Properties reloadToEncryptedProperties(Properties originProps) {
        String jasyptPasswordLocation = System.getProperty("ecp.password.location");

        if (jasyptPasswordLocation != null && new File(jasyptPasswordLocation).exists()) {
            String password = readPasswordFromFile(jasyptPasswordLocation);

            String algorithm = System.getProperty("jasypt.encryptor.algorithm");

            StandardPBEStringEncryptor encryptor = new StandardPBEStringEncryptor();
            // Uses the jasypt.encryptor.algorithm system property when it is set, and
            // PBEWITHHMACSHA512ANDAES_256 otherwise.
            encryptor.setAlgorithm(Objects.requireNonNullElse(algorithm, "PBEWITHHMACSHA512ANDAES_256"));

            if (password != null) {
                encryptor.setPassword(password);
                encryptor.setIvGenerator(new RandomIvGenerator());

                // Make the EncryptableProperties and make a copy of the configuration
                EncryptableProperties encryptableProperties = new EncryptableProperties(originProps, encryptor);
                // The constructor takes the original properties only as defaults, which entrySet
                // and map lookups do not see; putAll copies the entries into the table itself.
                encryptableProperties.putAll(originProps);
                return encryptableProperties;
            }
        }

        return originProps;
    }

    /**
     * Resolution order is an existing file path, then a URL (this includes the classpath: prefix),
     * then a classpath-relative path. For example, "conf/app.properties" that is not on disk
     * becomes a ClassPathResource.
     */
    private Resource resourceFromString(String uri) throws MalformedURLException {
        Resource resource;

        File file = new File(uri);
        if (file.exists()) {
            resource = new FileSystemResource(uri);
        } else if (ResourceUtils.isUrl(uri)) {
            try {
                resource = new UrlResource(ResourceUtils.getURL(uri));
            } catch (FileNotFoundException e) {
                // ResourceUtils.getURL throws FileNotFoundException, for example when a classpath:
                // URL cannot be found; it is rethrown as MalformedURLException with the original
                // as its cause.
                MalformedURLException malformedURLException = new MalformedURLException(uri);
                malformedURLException.initCause(e);
                throw malformedURLException;
            }
        } else {
            resource = new ClassPathResource(uri);
        }

        return resource;
    }

    public int getOrder() {
        return Ordered.HIGHEST_PRECEDENCE;
    }

    /**
     * Adds nothing unless the password file exists and has a first line; the source is named
     * jasyptProperties and holds only jasypt.encryptor.password.
     */
    private void loadJasyptProperties(ConfigurableEnvironment environment) {
        String jasyptPasswordLocation = System.getProperty("ecp.password.location");

        if (jasyptPasswordLocation != null) {
            if (new File(jasyptPasswordLocation).exists()) {
                String password = readPasswordFromFile(jasyptPasswordLocation);
                if (password != null) {
                    Properties props = new Properties();
                    props.put("jasypt.encryptor.password", password);
                    environment.getPropertySources().addLast(new PropertiesPropertySource("jasyptProperties", props));
                }
            }
        }
    }

    private String readPasswordFromFile(String fileLocation) {
        try (BufferedReader br = new BufferedReader(new FileReader(fileLocation))) {
            // Only the first line is read, without its line terminator and with any spaces kept;
            // an empty file returns null.
            return br.readLine();
        } catch (IOException e) {
            String message = String.format("Could not read from file %s.", fileLocation);
            LOG.error(message);
            throw new ConfigurationException(ConfigurationException.ErrorCodes.INVALID_VALUE, message, e);
        }
    }

    /**
     * Reads only the system property, not the environment. Files reloaded here are not passed
     * through reloadToEncryptedProperties, and each failure is logged and that location skipped.
     */
    private void trimProperties(ConfigurableApplicationContext context) {
        String additionalLocation = System.getProperty("spring.config.additional-location");

        if (additionalLocation != null) {
            // Commons split drops empty tokens but does not trim them, so "a,,b" gives two
            // locations and "a, b" searches for " b".
            String[] propertiesLocations = StringUtils.split(additionalLocation, ",");

            for (String location : propertiesLocations) {
                // Matching is by substring of the source name, and the first matching source in
                // precedence order is chosen.
                Optional<PropertySource<?>> propertySource = context.getEnvironment().getPropertySources().stream().filter(source -> source.getName().contains(location)).findFirst();

                if (propertySource.isPresent()) {
                    try {
                        Properties props = PropertiesLoaderUtils.loadProperties(resourceFromString(location));

                        trimPropertiesValues(props);

                        context.getEnvironment().getPropertySources().replace(propertySource.get().getName(), new PropertiesPropertySource(propertySource.get().getName(), props));
                    } catch (IOException e) {
                        LOG.warn(String.format("Could not trim properties from file '%s'.", location));
                    }
                }
            }
        }
    }

    /**
     * Example: key " url " with value " x " is removed and re-added as url=x with a warning; key
     * url with value " x " has its value replaced in place. A trimmed key that already exists is
     * overwritten.
     */
    private void trimPropertiesValues(Properties properties) {
        for (Map.Entry<Object, Object> entry : properties.entrySet()) {
            if (!properties.isEmpty() && entry.getValue() != null && entry.getKey() != null) {
                String parameter = entry.getKey().toString();
                String trimmedParameter = parameter.trim();

                String parameterValue = entry.getValue().toString();
                String trimmedValue = parameterValue.trim();

                if (parameter.equals(trimmedParameter)) {
                    if (!parameterValue.equals(trimmedValue)) {
                        entry.setValue(trimmedValue);
                    }
                } else {
                    properties.remove(parameter);
                    properties.put(trimmedParameter, trimmedValue);

                    String message = String.format("Following configuration parameter has been deleted: %s and replaced by parameter: %s with value: %s", parameter, trimmedParameter, trimmedValue);
                    LOG.warn(message);
                }
            }
        }
    }
}
