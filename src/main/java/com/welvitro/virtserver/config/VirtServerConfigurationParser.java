/*
 * Loads the server configuration when constructed. It builds a Dropwizard bootstrap for the
 * application, reads the YAML file through a source that substitutes environment variables, and
 * validates it. It then layers on values from an optional override file found beside the main
 * file, and finally configures logging from the result. The bootstrap is created once and cached,
 * so initBootstrap reuses the same instance to run the Dropwizard command line. Override values
 * are applied key by key with type checks, and a failure while reading the override file leaves
 * the main-file values in place.
 */
package com.welvitro.virtserver.config;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.welvitro.virtserver.OsSensitiveEnvironmentVariableSubstitutor;
import com.welvitro.virtserver.VirtServer;

import io.dropwizard.cli.Cli;
import io.dropwizard.configuration.ConfigurationException;
import io.dropwizard.configuration.ConfigurationFactory;
import io.dropwizard.configuration.ConfigurationFactoryFactory;
import io.dropwizard.configuration.ConfigurationSourceProvider;
import io.dropwizard.configuration.SubstitutingSourceProvider;
import io.dropwizard.setup.Bootstrap;
import io.dropwizard.util.JarLocation;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Map;
import java.util.function.Consumer;

import javax.validation.Validator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.yaml.snakeyaml.Yaml;

public class VirtServerConfigurationParser {
    private final static String ldapDomainKey = "ldapDomain";
    private final static String maxTransactionLogKey = "maxTransactionLog";
    private final static String enableHarLogKey = "enableHarLog";
    private final static String usePrettyPrintKey = "usePrettyPrint";
    private final static String keepHarLogTimeKey = "keepHarLogTime";
    private final static String keepHarLogUnitKey = "keepHarLogUnit";
    private final static String enableRemoveOldHarLogsKey = "enableRemoveOldHarLogs";
    private final static String lockoutTimeoutKey = "lockoutTimeout";
    private final static String oldVersionsCompatibilityKey = "oldVersionsCompatibility";
    private static final String passwordComplexityModeKey = "passwordComplexityMode";
    /**
     * Looked up in the same directory as the main configuration file.
     */
    private static final String overrideFileName = "virt-server-override.yml";
    private static final Logger logger = LoggerFactory.getLogger(VirtServer.class);

    private final VirtServer virtServer;
    private final String configFilePath;
    private final VirtServerConfiguration configuration;
    /**
     * Not final because createBootstrap fills it lazily; it stays null until the constructor's
     * first call.
     */
    private Bootstrap<VirtServerConfiguration> bootstrap;

    /**
     * Order matters: the bootstrap must exist before loadConfiguration reads its factories, and
     * logging is configured from the finished configuration after overrides. A failed load throws
     * IllegalStateException out of the constructor.
     */
    public VirtServerConfigurationParser(VirtServer virtServer, String configFilePath) {
        this.virtServer = virtServer;
        this.configFilePath = configFilePath;
        createBootstrap();
        configuration = loadConfiguration();
        configureLogging(configuration);
    }

    public void initBootstrap(String... args) {
        Bootstrap<VirtServerConfiguration> bootstrap = createBootstrap();
        // The Cli returns a value only when the command fails, and in that case the JVM exits with
        // the server's error status.
        new Cli(new JarLocation(this.getClass()), bootstrap, System.out, System.err).run(args).ifPresent(i -> System.exit(VirtServer.EXIT_ON_ERROR_STATUS));
    }

    private Bootstrap<VirtServerConfiguration> createBootstrap() {
        // Caching makes repeated calls return one bootstrap, so initialize and registerMetrics run
        // only once.
        if (bootstrap == null) {
            bootstrap = new Bootstrap<>(virtServer);
            virtServer.initialize(bootstrap);
            bootstrap.registerMetrics();

            // Substitute environment variables in the configuration source
            bootstrap.setConfigurationSourceProvider(new SubstitutingSourceProvider(
                    bootstrap.getConfigurationSourceProvider(), new OsSensitiveEnvironmentVariableSubstitutor()));
        }
        return bootstrap;
    }

    public VirtServerConfiguration getConfiguration() {
        return configuration;
    }

    /**
     * Read or validation errors are thrown with their cause, as no start can go on without a
     * configuration.
     */
    private VirtServerConfiguration loadConfiguration() {
        VirtServerConfiguration configuration = null;
        try {
            configuration = buildConfiguration(bootstrap.getConfigurationFactoryFactory(), bootstrap.getConfigurationSourceProvider(),
                    bootstrap.getValidatorFactory().getValidator(), configFilePath, virtServer.getConfigurationClass(),
                    bootstrap.getObjectMapper());
        }
        catch (IOException | ConfigurationException e) {
            throw new IllegalStateException("Failed to read the configuration file.", e);
        }
        applyOverrides(configuration);
        return configuration;
    }

    private VirtServerConfiguration buildConfiguration(ConfigurationFactoryFactory<VirtServerConfiguration> configurationFactoryFactory,
                                       ConfigurationSourceProvider provider, Validator validator, String filename,
                                       Class<VirtServerConfiguration> klass, ObjectMapper objectMapper)
            throws IOException, ConfigurationException {
        // "dw" is the prefix Dropwizard's factory uses for system properties that override
        // configuration fields.
        final ConfigurationFactory<VirtServerConfiguration> factory = configurationFactoryFactory.create(klass, validator, objectMapper, "dw");
        // With no filename, the factory builds the configuration from the class defaults.
        if (filename != null) {
            return factory.build(provider, filename);
        }

        return factory.build();
    }

    private void configureLogging(VirtServerConfiguration configuration) {
        configuration.getLoggingFactory().configure(bootstrap.getMetricRegistry(), bootstrap.getApplication().getName());
    }

    private void applyOverrides(VirtServerConfiguration configuration) {
        // A relative path resolves against the working directory; e.g. "conf/virt.yml" looks for
        // "conf/virt-server-override.yml" under it.
        File configFile = new File(configFilePath);
        File overrideFile = new File(configFile.getAbsoluteFile().getParent() + File.separator + overrideFileName);

        if (overrideFile.exists()) {
            try (FileReader reader = new FileReader(overrideFile)) {
                Yaml yaml = new Yaml();
                // An empty override file loads as null and changes nothing.
                Map<String, Object> configuredValues = yaml.load(reader);

                if (configuredValues != null) {
                    // Each key is optional; only the keys present in the file are applied, in this
                    // order, and each replaces the value read from the main file.
                    applyOverride(configuredValues, maxTransactionLogKey,
                            value -> configuration.getVirtServer().setMaxTransactionLog(value), Integer.class);
                    applyOverride(configuredValues, enableHarLogKey,
                            value -> configuration.getVirtLogSettings().setHarLogEnabled(value), Boolean.class);
                    applyOverride(configuredValues, usePrettyPrintKey,
                            value -> configuration.getVirtLogSettings().setUsePrettyPrint(value), Boolean.class);
                    applyOverride(configuredValues, keepHarLogTimeKey,
                            value -> configuration.getVirtLogSettings().setKeepHarLogTime(value), Integer.class);
                    applyOverride(configuredValues, enableRemoveOldHarLogsKey,
                            value -> configuration.getVirtLogSettings().setRemoveOldHarLogsEnabled(value), Boolean.class);
                    applyOverride(configuredValues, keepHarLogUnitKey,
                            value -> configuration.getVirtLogSettings().setKeepHarLogUnit(value), String.class);
                    applyOverride(configuredValues, "idleTimeout",
                            value -> configuration.getVirtSecurityConfiguration().setIdleTimeout(value), Integer.class);
                    applyOverride(configuredValues, "sessionTimeoutLimit",
                            value -> configuration.getVirtSecurityConfiguration().setSessionTimeoutLimit(value), Integer.class);
                    applyOverride(configuredValues, "sessionTimeLimitEnabled",
                            value -> configuration.getVirtSecurityConfiguration().setSessionTimeLimitEnabled(value), Boolean.class);
                    applyOverride(configuredValues, passwordComplexityModeKey,
                            value -> configuration.getVirtSecurityConfiguration().setPasswordComplexityMode(value), Boolean.class);
                    // Accepts any Number, so an Integer or a Long from the YAML both work;
                    // longValue converts the value, and a fractional value such as 1.5 becomes 1.
                    applyOverride(configuredValues, lockoutTimeoutKey,
                            value -> configuration.getVirtSecurityConfiguration().setLockoutTimeout(value.longValue()), Number.class);
                    applyOverride(configuredValues, oldVersionsCompatibilityKey,
                            value -> configuration.getVirtSecurityConfiguration().setOldVersionsCompatibility(value), Boolean.class);
                    applyOverride(configuredValues, "ldapProviderUrl",
                            value -> configuration.getLdapConfiguration().setProviderUrl(value), String.class);
                    applyOverride(configuredValues, ldapDomainKey,
                            value -> configuration.getLdapConfiguration().setLdapDomain(value), String.class);
                    applyOverride(configuredValues, "oidcClientId",
                            value -> configuration.getOidcConfiguration().setClientId(value), String.class);
                    applyOverride(configuredValues, "oidcProviderUrl",
                            value -> configuration.getOidcConfiguration().setProviderUrl(value), String.class);
                }

            } catch (Exception e) {
                // Any exception, including a top-level value that is not a map, is logged here;
                // overrides applied before the failure stay in place.
                logger.error("Could not read override settings, falling back to standard settings", e);
            }
        }
    }

    /**
     * No conversion is done: the loaded value must already be an instance of valueClass, so a
     * quoted "30" for an Integer key, or an empty value, is logged as illegal and skipped.
     */
    @SuppressWarnings("unchecked")
    private <T> void applyOverride(Map<String, Object> config, String key, Consumer<T> applier, Class<T> valueClass) {
        if (config.containsKey(key)) {
            Object value = config.get(key);
            // An Integer key given 30 passes, but 5000000000 loads as a Long, fails the Integer
            // check and is skipped.
            if (valueClass.isInstance(value)) {
                // The isInstance check above guards the cast, which is why the unchecked warning
                // is suppressed.
                applier.accept((T)value);
            } else {
                logger.warn("Illegal value {} for key {}", value, key);
            }
        }
    }
}
