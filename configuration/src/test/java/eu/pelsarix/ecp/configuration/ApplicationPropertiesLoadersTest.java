/*
 * Runs an empty non-web SpringApplication against an H2 file database and an overload properties
 * file, both prepared in a temporary directory, and then checks the resulting environment. Entries
 * of the file are trimmed, and ENC(...) values are decrypted with the password read from the file
 * named by the ecp.password.location system property. Rows of application_property are added too,
 * and the file's value wins for a key that both define. Recovery mode, or
 * ecp.enable.db.properties=false, narrows which rows get loaded.
 */
package eu.pelsarix.ecp.configuration;

import static org.assertj.core.api.Assertions.assertThat;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.jasypt.encryption.pbe.StandardPBEStringEncryptor;
import org.jasypt.iv.RandomIvGenerator;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.WebApplicationType;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.env.Environment;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.DriverManagerDataSource;

/**
 * The run listeners that load the ecp.properties overload and the database properties, as spring.factories
 * registers them for every SpringApplication.
 */
class ApplicationPropertiesLoadersTest {

	private static final String PASSWORD = "pelsarix-secret";

	@TempDir
	Path dir;

	private String overloadArgument;

	@BeforeEach
	void prepare() throws IOException {
		// A file URL under the temporary directory, so the table outlives this JdbcTemplate's
		// connection for the application to read, and each test gets a fresh database.
		String dbUrl = "jdbc:h2:" + dir.resolve("db").toAbsolutePath();
		JdbcTemplate jdbc = new JdbcTemplate(new DriverManagerDataSource(dbUrl));
		jdbc.execute("CREATE TABLE application_property (prop_key VARCHAR(255) PRIMARY KEY, prop_value VARCHAR(255))");
		// One key is also set in the overload file, to show precedence. The other two depend on
		// recovery mode and on ecp.enable.db.properties.
		jdbc.update("INSERT INTO application_property VALUES ('ecp.test.overloaded', 'database'), "
				+ "('ecp.configuration.templatePath', 'database-template.properties'), ('ecp.componentCode', 'ECP-1')");

		// The algorithm, random IV and password must match what the loader decrypts with, or the
		// secret would not come back as plain text.
		StandardPBEStringEncryptor encryptor = new StandardPBEStringEncryptor();
		encryptor.setAlgorithm("PBEWITHHMACSHA512ANDAES_256");
		encryptor.setIvGenerator(new RandomIvGenerator());
		encryptor.setPassword(PASSWORD);
		// The second line has spaces around both key and value, to check trimming.
		Path overload = Files.writeString(dir.resolve("ecp.properties"), "ecp.db.url=" + dbUrl + "\n"
				+ "  ecp.test.untrimmed  =  value  \n"
				+ "ecp.test.overloaded=file\n"
				+ "ecp.test.secret=ENC(" + encryptor.encrypt("decrypted") + ")\n");
		// Passed as a command-line argument, so the path of the overload file reaches the
		// application as a property.
		overloadArgument = "--ecp.properties.overload=" + overload;
		// The password file ends with a newline, yet jasypt.encryptor.password must equal the bare
		// password, so the loader strips it.
		System.setProperty("ecp.password.location", Files.writeString(dir.resolve("password"), PASSWORD + "\n").toString());
	}

	@AfterEach
	void clear() {
		// System properties are JVM-wide, so this keeps the password location from leaking into
		// other tests.
		System.clearProperty("ecp.password.location");
	}

	@Test
	void overloadFileIsTrimmedAndDecryptedAndDatabaseRowsAreLoaded() {
		Environment environment = run(overloadArgument);

		assertThat(environment.getProperty("ecp.test.untrimmed")).isEqualTo("value");
		assertThat(environment.getProperty("ecp.test.secret")).isEqualTo("decrypted");
		assertThat(environment.getProperty("jasypt.encryptor.password")).isEqualTo(PASSWORD);
		assertThat(environment.getProperty("ecp.test.overloaded")).isEqualTo("file");
		assertThat(environment.getProperty("ecp.configuration.templatePath")).isEqualTo("database-template.properties");
		assertThat(environment.getProperty("ecp.componentCode")).isEqualTo("ECP-1");
	}

	@Test
	void recoveryModeAndDisabledDatabasePropertiesLimitTheRows() {
		// In recovery mode ecp.componentCode still comes from its row, but the template-path row
		// is skipped and the default value stays.
		Environment recovery = run(overloadArgument, "--recoveryMode=true");
		assertThat(recovery.getProperty("ecp.componentCode")).isEqualTo("ECP-1");
		assertThat(recovery.getProperty("ecp.configuration.templatePath")).isEqualTo("configuration-template.properties");

		// With database properties disabled, no row is loaded: componentCode is null and the
		// template path keeps its default.
		Environment disabled = run(overloadArgument, "--ecp.enable.db.properties=false");
		assertThat(disabled.getProperty("ecp.componentCode")).isNull();
		assertThat(disabled.getProperty("ecp.configuration.templatePath")).isEqualTo("configuration-template.properties");
	}

	private static Environment run(String... args) {
		SpringApplication application = new SpringApplication(EmptyContext.class);
		application.setWebApplicationType(WebApplicationType.NONE);
		// The context is closed on return, and the assertions only read the Environment it leaves
		// behind.
		try (ConfigurableApplicationContext context = application.run(args)) {
			return context.getEnvironment();
		}
	}

	@Configuration
	static class EmptyContext {
	}
}
