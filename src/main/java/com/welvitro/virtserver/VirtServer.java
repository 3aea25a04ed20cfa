/*
 * Starts a Dropwizard-based virtual-service server, or performs one command-line administrative
 * action and exits. The constructor parses the arguments, locates and parses the configuration
 * file and initializes the database. It then either runs one user, license or home-directory
 * action and calls System.exit, or returns so that main can call run, which passes "server" and
 * the config path to the configuration parser. Dropwizard then calls initialize, which adds the
 * Guice, migrations and websocket bundles, and run(configuration, environment), which ensures a
 * user exists, registers filters, takes the instance lock, checks connectors and license, and
 * starts background work. The Guice injector is stored in a static field there and exposed through
 * getInjector.
 */
package com.welvitro.virtserver;

import com.eviware.soapui.DefaultSoapUICore;
import com.eviware.soapui.model.settings.Settings;
import com.eviware.soapui.settings.SSLSettings;
import com.eviware.soapui.support.MessageSupport;
import com.eviware.soapui.support.StringUtils;
import com.eviware.soapui.support.preferences.UserPreferences;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.hash.HashCode;
import com.google.common.hash.Hashing;
import com.google.common.io.Files;
import com.google.inject.Guice;
import com.google.inject.Injector;
import com.google.inject.Module;
import com.google.inject.Stage;
import com.netflix.governator.guice.LifecycleInjector;
import com.welvitro.ready.core.ApplicationEnvironment;
import com.welvitro.ready.core.EventBus;
import com.welvitro.ready.core.LogInitializer;
import com.welvitro.ready.core.ReadyApiPaths;
import com.welvitro.ready.core.ThreadPools;
import com.welvitro.ready.core.utils.MachineResourceService;
import com.welvitro.ready.license.LicenseManagerServiceFactory;
import com.welvitro.ready.license.api.LicenseManagerService;
import com.welvitro.ready.license.protection.LicensedModule;
import com.welvitro.ready.license.util.CommandLineUtils;
import com.welvitro.ready.license.util.UserLicenseInteractionDisabledException;
import com.welvitro.ready.util.ReadyTools;
import com.welvitro.readyapi.license.LicenseGuiceModule;
import com.welvitro.readyapi.license.licenseinfo.LicenseModuleConfiguration;
import com.welvitro.readyapi.license.server.LicenseFilterDynamicFeature;
import com.welvitro.servicev.core.model.ConfigurationContainer;
import com.welvitro.virtserver.config.VirtSSLSettings;
import com.welvitro.virtserver.config.VirtServerConfiguration;
import com.welvitro.virtserver.config.VirtServerConfigurationContainer;
import com.welvitro.virtserver.config.VirtServerConfigurationParser;
import com.welvitro.virtserver.db.DatabaseInitializer;
import com.welvitro.virtserver.db.JdbiUtils;
import com.welvitro.virtserver.db.Role;
import com.welvitro.virtserver.db.properties.StringProperties;
import com.welvitro.virtserver.db.users.UserSource;
import com.welvitro.virtserver.db.users.VirtServerUsers;
import com.welvitro.virtserver.discovery.DiscoveryListener;
import com.welvitro.virtserver.health.DropWizardHealthCheck;
import com.welvitro.virtserver.license.VirtServerLicenseUtil;
import com.welvitro.virtserver.mixpanel.VirtServerAnalyticsManager;
import com.welvitro.virtserver.quartz.JobScheduler;
import com.welvitro.virtserver.quartz.UsageTrackingJob;
import com.welvitro.virtserver.resources.model.Audit;
import com.welvitro.virtserver.resources.model.VirtServerAuditMessage;
import com.welvitro.virtserver.resources.v3.DeploymentResourceV3;
import com.welvitro.virtserver.resources.v3.InfoResourceV3;
import com.welvitro.virtserver.resources.websocket.SocketServerEndpoint;
import com.welvitro.virtserver.security.exceptions.PasswordComplexityException;
import com.welvitro.virtserver.security.utils.PasswordComplexityValidator;

import io.dropwizard.Application;
import io.dropwizard.configuration.SubstitutingSourceProvider;
import io.dropwizard.db.DataSourceFactory;
import io.dropwizard.jetty.ConnectorFactory;
import io.dropwizard.jetty.HttpsConnectorFactory;
import io.dropwizard.jetty.setup.ServletEnvironment;
import io.dropwizard.migrations.MigrationsBundle;
import io.dropwizard.server.DefaultServerFactory;
import io.dropwizard.setup.Bootstrap;
import io.dropwizard.setup.Environment;
import io.dropwizard.websockets.WebsocketBundle;

import java.io.Console;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.Random;
import java.util.UUID;

import javax.servlet.DispatcherType;
import javax.servlet.FilterRegistration;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.io.FileUtils;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlets.CrossOriginFilter;
import org.glassfish.jersey.media.multipart.MultiPartFeature;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.vyarus.dropwizard.guice.GuiceBundle;
import ru.vyarus.dropwizard.guice.injector.InjectorFactory;
import ru.vyarus.guicey.spa.SpaBundle;

public class VirtServer extends Application<VirtServerConfiguration> {

    /**
     * Also returned as the name of the migrations bundle registered in initialize.
     */
    public static final String VIRT_SERVER_DEPLOYMENTS_INFORMATION_DATABASE_NAME = "svp-db";
    public static final String VIRT_SERVER_CONFIG_FOLDER = "virt-server";
    /**
     * Searched for in the data directory, then under /etc/virt-server, and finally taken relative
     * to the working directory by extractConfigFile.
     */
    private static final String DEFAULT_CONFIG_FILE_NAME = "virt-server.yml";
    private static final Logger LOG;
    private static final MessageSupport MESSAGES;
    /**
     * System property name read by checkHttpsConnectors: unless its value equals "false" (ignoring
     * case), any non-HTTPS application connector stops startup.
     */
    protected static final String REQUIRE_HTTPS = "requireHttps";
    private static final String FRONTEND_PATH = "/frontend";
    private static final String VIRTSERVER_PATH = "/virtserver";
    /**
     * Serves both as the fallback and as the upper bound in getLicenseGracePeriod.
     */
    private static final long DEFAULT_LICENSE_GRACE_PERIOD = 28800L; // Seconds in 8 hrs
    public static final int EXIT_ON_ERROR_STATUS = -1;

    /**
     * Static and set only in run(configuration, environment), so getInjector returns null until
     * the server has reached that point.
     */
    private static Injector injector;
    /**
     * Set only through noArguments, so only the no-argument constructor turns it on; initialize
     * then skips a plain Bootstrap.
     */
    private static boolean testMode;
    /**
     * Created in initialize; every method that asks it for the injector depends on initialize
     * having run first.
     */
    private GuiceBundle guiceBundle;
    private String configFilePath;
    /**
     * Taken from the "licenseprompt" option and used by checkLicense and by the zero-allowed-virts
     * exit in run.
     */
    private boolean licensePrompt;
    /**
     * Parsed in the constructor. run(configuration, environment) reads this field rather than its
     * own parameter.
     */
    private VirtServerConfiguration configuration;
    private VirtServerConfigurationParser configurationParser;
    // Held while the server runs, so that a second instance is refused.
    private FileLock instanceLock;

    /**
     * For CLI actions the constructor ends the JVM itself, so run is reached only when the server
     * should start.
     */
    public static void main(String[] args) throws Exception {
        new VirtServer(args).run();
    }

    static {
        // Logging is initialized before the logger is looked up, so LOG is bound to the configured
        // backend; swapping these lines would break that.
        LogInitializer.initLogging();
        LOG = LoggerFactory.getLogger(VirtServer.class);
        MESSAGES = MessageSupport.getMessages(VirtServer.class);
    }

    /**
     * Starts server mode with the absolute config path that the constructor resolved.
     */
    protected void run() throws Exception {
        run("server", configFilePath);
    }

    public void run(String... args) throws Exception {
        configurationParser.initBootstrap(args);
    }

    public String getConfigFileFullPath() {
        return configFilePath;
    }

    /**
     * Repeats the prompt until a non-empty password is entered. getConsole ends the JVM with -1
     * when there is no console, so this never returns without input.
     */
    private String promptPassword(String promptText) {
        String password = "";

        while(StringUtils.isNullOrEmpty(password)) {
            Console console = getConsole();

            char[] chars = console.readPassword(promptText);

            password = new String(chars);
        }

        return password;
    }

    /**
     * Allows two attempts. The second prompt shows the minimum-requirement message, and a second
     * invalid entry throws. Whether the validator checks anything is set by the caller through
     * PasswordComplexityValidator.setEnabled.
     */
    private String promptValidPassword() throws PasswordComplexityException {
        String password = promptPassword("Password: ");

        if(!PasswordComplexityValidator.validate(password)) {
            password = promptPassword(MESSAGES.get("VirtServer.Password.MinimumRequirement.Exception"));
            if(!PasswordComplexityValidator.validate(password)) {
                throw new PasswordComplexityException();
            }
        }

        return password;
    }

    /**
     * Writes a unique id and a friendly name only when they are missing, so values stored by
     * earlier runs are kept. nextInt(9998) + 1 ranges from 1 to 9998; for example, 42 is formatted
     * as "VirtServer-0042".
     */
    private void ensureDefaultProperties() {
        StringProperties properties = StringProperties.getInstance();

        String uuid = properties.getProperty("virtserver-unique-id", null);
        if(StringUtils.isNullOrEmpty(uuid)) {
            uuid = UUID.randomUUID().toString();
            properties.setProperty("virtserver-unique-id", uuid);
        }

        String name = properties.getProperty("virtserver-friendly-name", null);
        if(StringUtils.isNullOrEmpty(name)) {
            int random = new Random().nextInt(9998) + 1;
            name = String.format("VirtServer-%04d", random);
            properties.setProperty("virtserver-friendly-name", name);
        }
    }

    @VisibleForTesting
    public VirtServer() throws IOException {
        this(noArguments());
    }

    /**
     * A static call inside this(...) runs before the delegated constructor body, so testMode is
     * already true when the argument-parsing constructor and later initialize run.
     */
    private static String[] noArguments() {
        testMode = true;
        return new String[0];
    }

    /**
     * Deletes every web user and clears queued events, so that state is reset between tests that
     * share the static user store and event bus.
     */
    @VisibleForTesting
    public static void cleanupAfterTest() {
        // remove users left from previous tests
        VirtServerUsers.getInstance().getWebUsers().forEach(virtServerWebUser -> {
            VirtServerUsers.getInstance().deleteUser(virtServerWebUser.getLogin());
        });

        // clear event bus so that the next test won't see events from a previous test run
        EventBus.getEventBus().clearEventBus();

    }

    /**
     * Performs at most one CLI action, chosen in the order help, license deactivation, delete,
     * edit, list, change home, add. Every path except the final else ends in System.exit.
     */
    public VirtServer(String[] args) {
        System.setProperty("OptimizelyDisabled", "true");

        System.setProperty("test.history.disabled", "true");

        UserPreferences.ROOT_NODE_NAME = VirtServer.class.getName();
        Options options = VirtServerOptions.createOptions();
        try {
            CommandLine line = parseCommandLine(args, options);

            // Any option at all switches to CLI mode, including ones such as "licenseprompt" or
            // "f" that still go on to start the server.
            if (line.getOptions().length > 0) {
                JdbiUtils.setCliMode();
            }

            // Resolved against the current working directory here, so later uses of the path do
            // not depend on it.
            configFilePath = extractConfigFile(line).getAbsolutePath();
            configurationParser = new VirtServerConfigurationParser(this, configFilePath);

            configuration = configurationParser.getConfiguration();
            // The database and default properties are set up before the option branches, so every
            // CLI action sees an initialized store.
            DatabaseInitializer.initializeDb(configFilePath, configuration);
            ensureDefaultProperties();
            licensePrompt = line.hasOption("licenseprompt");
            if (line.hasOption(VirtServerOptions.HELP_OPT)) {
                printUsage(options);
            } else if (line.hasOption("x")) {
                deactivateLicense();
            } else if (line.hasOption(VirtServerOptions.DELETE_USER_OPT)) {
                deleteUser(line.getOptionValue(VirtServerOptions.DELETE_USER_OPT));
            } else if (line.hasOption(VirtServerOptions.EDIT_USER_OPT)) {
                editUser(line.getOptionValue(VirtServerOptions.EDIT_USER_OPT), configuration);
            } else if (line.hasOption(VirtServerOptions.LIST_USERS_OPT)) {
                VirtServerUsers.getInstance().listVirtServerUsers();
            } else if (line.hasOption(VirtServerOptions.CHANGE_USER_HOME_OPT)) {
                setUserHomeDirectory(line.getOptionValue(VirtServerOptions.CHANGE_USER_HOME_OPT));
            } else if (line.hasOption(VirtServerOptions.ADD_USER_OPT)) {
                addUser(line.getOptionValue(VirtServerOptions.ADD_USER_OPT), configuration);
            } else {
                // When running as a service there is no console to ask for a first user, so
                // startup fails here with -1.
                if (VirtServerUsers.getInstance().isEmpty() && ApplicationEnvironment.isRunningAsService()) {
                    failServiceStart("No VirtServer users added");
                }
                // not a CLI only call, so start the GUI/service
                String floatingLicenseServerAddress = getFloatingLicenseServerAddress(line);
                if (floatingLicenseServerAddress != null) {
                    CommandLineUtils.setFloatingLicenseServerAddress(floatingLicenseServerAddress);
                }
                // The only exit from the constructor without System.exit; main then calls run.
                return;
            }
        } catch (UserLicenseInteractionDisabledException e) {
            // failServiceStart always terminates the JVM with -1.
            failServiceStart("No valid license found");
        } catch (ParseException e) {
            // After printing usage, this path falls through to System.exit(0) below.
            LOG.error("Failed to parse options and arguments. Reason: " + e.getMessage());
            printUsage(options);
        } catch (Throwable e) {
            LOG.error("UNEXPECTED ERROR:", e);
            LOG.error("Could not start the Server, shutting the JVM down");
            System.exit(EXIT_ON_ERROR_STATUS);
        }
        // Reached after any completed CLI action and after a parse error.
        System.exit(0);
    }

    /**
     * The user-home option is applied as a system property during parsing, before the config file
     * is located and the database is initialized in the constructor.
     */
    private CommandLine parseCommandLine(String[] args, Options options) throws ParseException {
        CommandLineParser parser = new DefaultParser();
        CommandLine line = parser.parse(options, args);

        if (line.hasOption(VirtServerOptions.SET_USER_HOME_OPT)
                && org.apache.commons.lang3.StringUtils.isNotBlank(line.getOptionValue(VirtServerOptions.SET_USER_HOME_OPT))) {
            System.setProperty("user.home", line.getOptionValue(VirtServerOptions.SET_USER_HOME_OPT));
        }
        return line;
    }

    /**
     * Splits at the first colon: "tester:pa:ss" gives the user "tester" and the password "pa:ss".
     * Without a colon, or with a colon at index 0, the whole string is kept as the name and the
     * password is prompted for instead.
     */
    private void addUser(String userInfo, VirtServerConfiguration configuration) {
        boolean passwordComplexityModeEnabled = configuration.getVirtSecurityConfiguration().isPasswordComplexityMode();
        PasswordComplexityValidator.setEnabled(passwordComplexityModeEnabled);
        String password = null;

        try {
            int passwordPosition = userInfo.indexOf(':');

            if(passwordPosition > 0) {
                password = userInfo.substring(passwordPosition + 1);
                userInfo = userInfo.substring(0, passwordPosition);

                if(!PasswordComplexityValidator.validate(password)) {
                    throw new PasswordComplexityException();
                }
            }
            else {
                password = promptValidPassword();
            }
        }
        catch (PasswordComplexityException e) {
            LOG.error(MESSAGES.get("VirtServerUsers.Password.SecurityRequirement.Exception"));
            System.exit(EXIT_ON_ERROR_STATUS);
        }

        // addUser returning false ends the process with -1.
        if (!VirtServerUsers.getInstance().addUser(userInfo, password)) {
            System.exit(EXIT_ON_ERROR_STATUS);
        }
    }

    /**
     * Sets the H2 bind address to localhost before the user store is changed. The new password
     * goes through the same two-attempt prompt that addUser uses.
     */
    private void editUser(String userName, VirtServerConfiguration config) throws PasswordComplexityException {
        boolean passwordComplexityModeEnabled = config.getVirtSecurityConfiguration().isPasswordComplexityMode();
        PasswordComplexityValidator.setEnabled(passwordComplexityModeEnabled);

        System.setProperty("h2.bindAddress", "localhost");

        String newPassword = promptValidPassword();

        if (!VirtServerUsers.getInstance().editVirtServerUser(userName, newPassword, config)) {
            System.exit(EXIT_ON_ERROR_STATUS);
        }
    }

    private void deleteUser(String userName) {
        if (!VirtServerUsers.getInstance().deleteUser(userName)) {
            System.exit(EXIT_ON_ERROR_STATUS);
        }
    }

    /**
     * Builds its own injector from the license initializer module, because in CLI mode the
     * GuiceBundle is never created.
     */
    private void deactivateLicense() {
        Injector luiInjector = Guice.createInjector(new VirtServerLicenseInitializerModule());
        LicenseManagerServiceFactory licenseManagerServiceFactory =
                luiInjector.getInstance(LicenseManagerServiceFactory.class);
        releaseLicense(licenseManagerServiceFactory.getLicenseManager(LicensedModule.VirtServer));
    }

    /**
     * The "f" option takes precedence over the file. The file is read with the platform default
     * charset and returned as is, including any trailing newline.
     */
    private String getFloatingLicenseServerAddress(CommandLine line) {
        if (line.hasOption("f")) {
            return line.getOptionValue("f");
        }
        File licenseServerFile = ReadyApiPaths.relativeToReadyApiDataDir("floating-license-server.txt").toFile();
        if (licenseServerFile.exists()) {
            try {
                return FileUtils.readFileToString(licenseServerFile);
            } catch (IOException e) {
                LOG.error("Could not read license address file", e);
            }
        }
        return null;
    }

    /**
     * A missing directory is created only when the answer on the console starts with "y" (ignoring
     * case). A refusal, a failed mkdirs, or a path that names a regular file ends the process with
     * -1.
     */
    private void setUserHomeDirectory(String userHome) {

        File home = new File(userHome);

        if (!home.exists()) {
            Console console = System.console();
            System.out.println("The directory " + userHome + " does not exist");
            System.out.print("Do you want to create it? (y/n)");
            String answer = console.readLine();

            if (answer.toLowerCase().startsWith("y")) {
                boolean created = home.mkdirs();
                if (!created) {
                    LOG.error("Could not create directory - exiting");
                    System.exit(EXIT_ON_ERROR_STATUS);
                }
            } else {
                LOG.error("Exiting without changing directory");
                System.exit(EXIT_ON_ERROR_STATUS);
            }
        } else {
            if (!home.isDirectory()) {
                LOG.error(home + " is a file, not a directory - exiting");
                System.exit(EXIT_ON_ERROR_STATUS);
            }
        }

        // Reached only when home is an existing directory or was just created.
        updateVmOptionsUserHome(home);
    }

    /**
     * Replaces each line that starts with "-Duser.home" after trimming and leaves all other lines
     * unchanged. When no such line exists, the file is rewritten unchanged. Every path through
     * this method ends the process: 0 on success and -1 on any I/O failure.
     */
    private void updateVmOptionsUserHome(File home) {
        // Find path to vmoptions file:
        Path readyApiPath;
        if (ReadyTools.isWindows()) {
            readyApiPath = ReadyApiPaths.relativeToReadyApiHomeDir("VirtServer.vmoptions");
        } else {
            // On non-Windows systems the options file lies three directories above the home
            // directory.
            readyApiPath = ReadyApiPaths.relativeToReadyApiHomeDir("../../../vmoptions.txt");
        }

        // Modify the file:
        try {
            File vmOptionsFile = readyApiPath.toFile();
            List<String> lines = Files.readLines(vmOptionsFile, StandardCharsets.UTF_8);
            List<String> updatedLines = lines.stream()
                    .map(currentLine -> {
                        if (currentLine.trim().startsWith("-Duser.home")) {
                            return "-Duser.home=" + home;
                        }
                        return currentLine;
                    }).toList();
            if (LOG.isInfoEnabled()) {
                LOG.info("Saving copy of {} as {}.bak", vmOptionsFile, vmOptionsFile);
            }
            try {
                // The backup is written before the file is overwritten, so a failed write leaves a
                // recoverable copy, as the error message below says.
                Files.copy(vmOptionsFile, new File(vmOptionsFile.getAbsolutePath() + ".bak"));
            } catch (IOException e) {
                LOG.error("Could not copy " + vmOptionsFile + " to " + vmOptionsFile + ".bak - exiting", e);
                System.exit(EXIT_ON_ERROR_STATUS);
            }
            try (PrintWriter writer = new PrintWriter(Files.newWriter(vmOptionsFile, StandardCharsets.UTF_8))) {
                for (String line : updatedLines) {
                    writer.println(line);
                }
            } catch (IOException e) {
                LOG.error("UNEXPECTED I/O ERROR: ", e);
                LOG.error("Error while writing to " + vmOptionsFile + " - exiting. A backup of the original file has been saved to " + vmOptionsFile + ".bak");
                System.exit(EXIT_ON_ERROR_STATUS);
            }
            LOG.info("Successfully modified user home");
            System.exit(0);
        } catch (IOException e) {
            LOG.error("Cannot read file " + readyApiPath + " - exiting");
            System.exit(EXIT_ON_ERROR_STATUS);
        }
    }


    /**
     * On Windows a failure to write the event-log entry is only logged; the process exits with -1
     * either way.
     */
    private void failServiceStart(String reason) {
        // Log the failure (also to the Windows Event Log) and exit the server.
        LOG.error("Terminating service");
        if (ReadyTools.isWindows()) {
            String eventViewerCommand = "eventcreate  /l APPLICATION /so \"VirtServer\" /t ERROR /id 1 /d \"VirtServer could not start: " + reason + "\"";
            try {
                Runtime.getRuntime().exec(eventViewerCommand);
            } catch (IOException e) {
                LOG.error("Failed to add entry to the Windows Event Log", e);

            }
        }
        LOG.error("Service could not start: {}", reason);
        System.exit(EXIT_ON_ERROR_STATUS);
    }

    /**
     * When the store is empty, creates a local default user with every valid role. It uses the
     * configured password when that is non-blank and a built-in password otherwise. The console
     * prompt below runs only if the store is still empty afterwards and a console exists. A blank
     * name returns with the store still empty, and run then exits.
     */
    private static void ensureDefaultUser(String password) {
        if (VirtServerUsers.getInstance().isEmpty()) {
            List<Role> roles = Role.getValidRolesList();
            String defaultPassword = "svp4ever";
            if (org.apache.commons.lang3.StringUtils.isNotBlank(password)) {
                LOG.info("Configuring defaultUser with password from configuration file");
                defaultPassword = password;
            }
            VirtServerUsers.getInstance().addUser("defaultUser", defaultPassword, true, roles, "", "", "", UserSource.LOCAL);
        }

        if (System.console() != null && VirtServerUsers.getInstance().isEmpty()) {
            LOG.info("No user has been added to the server. Input the user name and password to add one, or just hit <ENTER> to exit");
            String userName = System.console().readLine("User name: ");
            if (StringUtils.isBlank(userName)) {
                return;
            }
            String newPassword = "";
            while (StringUtils.isBlank(newPassword)) {
                newPassword = new String(System.console().readPassword("Password: "));
            }
            VirtServerUsers.getInstance().addUser(userName, newPassword);
        }
    }

    /**
     * Positional arguments ["server", path] and [path] both give path. Any other shape, such as
     * ["server"] alone or two arguments not starting with "server", falls back to searching the
     * default locations in order.
     */
    protected File extractConfigFile(CommandLine line) {
        List<String> argList = line.getArgList();

        if (argList.size() == 2 && argList.get(0).equals("server")) {
            return new File(argList.get(1));
        } else if (argList.size() == 1 && !argList.get(0).equals("server")) {
            return new File(argList.get(0));
        } else {
            // try to load from various default paths
            File configFile;
            // Let's try '<ReadyAPI data dir>/virt-server/xxx'
            Path dbConfigurationDirectory = ReadyApiPaths.relativeToReadyApiDataDir(VIRT_SERVER_CONFIG_FOLDER, DEFAULT_CONFIG_FILE_NAME);
            configFile = dbConfigurationDirectory.toFile();
            if (configFile.exists()) {
                return configFile;
            }
            // Let's try '/etc/virt-server/xxx'
            configFile = Paths.get("/", "etc", "virt-server", DEFAULT_CONFIG_FILE_NAME).toFile();
            if (configFile.exists()) {
                return configFile;
            }
            // Let's try just 'xxx' relative to the working directory
            return new File(DEFAULT_CONFIG_FILE_NAME);


        }
    }

    @Override
    public void initialize(Bootstrap<VirtServerConfiguration> bootstrap) {
        // Only an object whose class is exactly Bootstrap is skipped; subclasses are still
        // configured.
        if (testMode && bootstrap.getClass().equals(Bootstrap.class)) {
            // in test mode a plain Bootstrap is ignored
            return;
        }
        addDefaultCommands(bootstrap);

        guiceBundle = createGuiceBundle();
        bootstrap.addBundle(guiceBundle);
        // Wraps the existing source provider so that environment variables are substituted while
        // the YAML is read.
        bootstrap.setConfigurationSourceProvider(new SubstitutingSourceProvider(bootstrap.getConfigurationSourceProvider(), new OsSensitiveEnvironmentVariableSubstitutor()));
        // Migrations run against the configuration's data source under the database name shown.
        bootstrap.addBundle(new MigrationsBundle<>() {
            @Override
            public DataSourceFactory getDataSourceFactory(VirtServerConfiguration configuration) {
                return configuration.getDataSourceFactory();
            }

            public String name() {
                return VIRT_SERVER_DEPLOYMENTS_INFORMATION_DATABASE_NAME;
            }
        });
        bootstrap.addBundle(new WebsocketBundle(SocketServerEndpoint.class));
    }

    /**
     * The injector is built by GovernatorInjectorFactory, which adds the license module as a
     * bootstrap module. Auto-configuration scans the package that contains DeploymentResourceV3.
     */
    private GuiceBundle createGuiceBundle() {
        return GuiceBundle.builder()
                // injector will be common for bundle,resources, tasks, healthchecks, commands
                .injectorFactory(new GovernatorInjectorFactory())
                // init Guice with own and dropwizard-provided modules (and hooks)
                .modules(new VirtServerModule(configFilePath))
                .bundles(
                        // register spa app root bundle
                        SpaBundle.app("app", FRONTEND_PATH, VIRTSERVER_PATH)
                                .build())
                //register all packages for auto config
                .enableAutoConfig(DeploymentResourceV3.class.getPackage().getName())
                .build(Stage.DEVELOPMENT);
    }

    private LicenseGuiceModule createLicenseModule() {
        return new LicenseGuiceModule(new LicenseModuleConfiguration(
                LicensedModule.VirtServer,
                LicensedModule.VirtServer.getModernName(),
                InfoResourceV3.getVersion(),
                "vs_project_",
                null,
                false,
                false,
                getLicenseGracePeriod()));
    }

    /**
     * A missing property makes parseLong(null) throw NumberFormatException, so the default is
     * used, as it is for non-numeric text. Larger values are capped: 3600 stays 3600, 100000
     * becomes 28800. Negative numbers pass through unchanged.
     */
    private long getLicenseGracePeriod() {
        final long gracePeriod;
        String licenseGracePeriod = System.getProperty("virtserver.licenseGracePeriod");
        try {
            gracePeriod = Long.parseLong(licenseGracePeriod);
        } catch (NumberFormatException e) {
            return DEFAULT_LICENSE_GRACE_PERIOD;
        }
        return Math.min(gracePeriod, DEFAULT_LICENSE_GRACE_PERIOD);
    }

    @Override
    public void run(VirtServerConfiguration configuration, Environment environment) throws Exception {
        injector = guiceBundle.getInjector();

        // keep config before creating the default user
        VirtServerConfigurationContainer virtServerConfigurationContainer = injector.getInstance(VirtServerConfigurationContainer.class);
        virtServerConfigurationContainer.transferConfiguration(this.configuration);

        ensureDefaultUser(this.configuration.getVirtServer().getPassword());

        // Still empty means neither the default user nor a console-entered user was added, so the
        // process exits with -1.
        if (VirtServerUsers.getInstance().isEmpty()) {
            LOG.warn(MESSAGES.get("VirtServer.Warn.No.Users.Defined"));
            System.exit(EXIT_ON_ERROR_STATUS);
        }

        registerServletFilters(environment);

        // Both the lock and the connector check may end the process. They run after the filters
        // are registered and before the license is checked.
        acquireInstanceLock();
        checkHttpsConnectors(this.configuration);

        // Registers this application as a subscriber on the shared event bus.
        EventBus.getEventBus().register(this);

        checkLicense();

        environment.jersey().register(MultiPartFeature.class);
        // LICENSE server validation filter
        environment.jersey().register(guiceBundle.getInjector().getInstance(LicenseFilterDynamicFeature.class));
        VirtServerLicenseUtil virtServerLicenseUtil = injector.getInstance(VirtServerLicenseUtil.class);
        int numberOfAllowedRunningVirts = virtServerLicenseUtil.getNumberOfAllowedRunningVirts();
        // Exits only when no virts are allowed and the license prompt was requested; without the
        // prompt, startup goes on with zero allowed virts.
        if (numberOfAllowedRunningVirts == 0 && licensePrompt) {
            LOG.info(MESSAGES.get("VirtServer.Info.No.License.Available"));
            System.exit(EXIT_ON_ERROR_STATUS);
        }
        LOG.info(MESSAGES.get("VirtServer.Info.Allowed.Running.Virts.Number",
                new Object[]{"virtual service",
                        numberOfAllowedRunningVirts
                })
        );

        environment.healthChecks().register("Dropwizard", new DropWizardHealthCheck());

        configureSoapUiSslSettings(this.configuration);
        new DiscoveryListener(this.configuration).start();


        // instantiate InfoResourceV3 early
        initInfoResource();


        // The usage tracking job is created only when a usage server is configured.
        startUsageTracking();
        // The jobs start once the configuration is transferred and the licence is checked.
        injector.getInstance(JobScheduler.class);

        // Runs on a pool thread, so startup does not wait for it; any exception there is only
        // logged.
        autostartVirtualServices();

        VirtServerAnalyticsManager virtServerAnalyticsManager = injector.getInstance(VirtServerAnalyticsManager.class);
        virtServerAnalyticsManager.updateMixpanelUser();
        virtServerAnalyticsManager.trackEvent("StartServer");

        // Adds a listener that logs once the server has started, when the connector ports are
        // known.
        logManagementUiUrl(environment);
        InfoResourceV3 infoResource = guiceBundle.getInjector().getInstance(InfoResourceV3.class);
        infoResource.runUpdatingTask();

        EventBus.getEventBus().postAsync(
                new VirtServerAuditMessage(Audit.Action.SERVER_START,
                        "VirtServer started")
        );
    }

    private void logManagementUiUrl(Environment environment) {
        // Only connectors named "application" (ignoring case) are logged. The scheme is the
        // lower-cased text before the first "/": "HTTP/1.1" gives "http", and a protocol beginning
        // "SSL" gives "ssl", which is rewritten to "https".
        environment.lifecycle().addServerLifecycleListener(server -> {
            Arrays.stream(server.getConnectors()).forEach(connector -> {

                if (connector instanceof ServerConnector) {
                    ServerConnector serverConnector = (ServerConnector) connector;
                    if (serverConnector.getName().equalsIgnoreCase("application")) {
                        String port = String.valueOf(serverConnector.getLocalPort());
                        String protocol = serverConnector.getDefaultProtocol();
                        String scheme = protocol.split("/")[0].toLowerCase();
                        if (scheme.equalsIgnoreCase("ssl")) {
                            scheme = "https";
                        }
                        LOG.info("Management UI available at " + scheme + "://<virtserver-ip>:" + port + VIRTSERVER_PATH);
                    }
                }

            });
        });
    }

    /**
     * With isMatchAfter true, each mapping is appended, so the filters match in registration
     * order: no-cache, CORS, OPTIONS, assets on all paths, and the handshake filter only on
     * /api/socket.
     */
    private void registerServletFilters(Environment environment) {
        ServletEnvironment servlets = environment.servlets();

        servlets.addFilter("NoCache Filter", DisableCacheFilter.class)
                .addMappingForUrlPatterns(EnumSet.allOf(DispatcherType.class), true, "/*");

        FilterRegistration.Dynamic cors = servlets.addFilter("CORS", CrossOriginFilter.class);
        // Configure CORS parameters
        cors.setInitParameter("Access-Control-Allow-Origin", "*");
        cors.setInitParameter("allowedHeaders", "access-control-allow-origin,authorization,origin,X-Requested-With,content-type");
        cors.setInitParameter("allowedMethods", "OPTIONS,GET,PUT,POST,DELETE,HEAD");
        // Add URL mapping
        cors.addMappingForUrlPatterns(EnumSet.allOf(DispatcherType.class), true, "/*");

        servlets.addFilter("OPTIONS Filter", OptionsCORSFilter.class)
                .addMappingForUrlPatterns(EnumSet.allOf(DispatcherType.class), true, "/*");


        FilterRegistration.Dynamic assetsFilter = servlets.addFilter("Assets", AssetFilter.class);
        assetsFilter.setInitParameter("path", VIRTSERVER_PATH);
        assetsFilter.addMappingForUrlPatterns(EnumSet.allOf(DispatcherType.class), true, "/*");

        servlets.addFilter("Handshake Filter", HandshakeFilter.class)
                .addMappingForUrlPatterns(EnumSet.allOf(DispatcherType.class), true, "/api/socket");
    }

    private void autostartVirtualServices() {
        ThreadPools.getThreadPool().submit(() -> {
            try {
                DefaultSoapUICore soapUICore = guiceBundle.getInjector().getInstance(DefaultSoapUICore.class);
                // The extension class loader is requested before DeploymentResourceV3 is
                // instantiated; keep this order.
                soapUICore.getExtensionClassLoader();
                guiceBundle.getInjector().getInstance(DeploymentResourceV3.class);
            } catch (Exception e) {
                LOG.error("Unexpected error while autostarting virtual services", e);
            }
        });
    }

    private void initInfoResource() {
        guiceBundle.getInjector().getInstance(InfoResourceV3.class);
    }

    private void startUsageTracking() {
        ConfigurationContainer configurationContainer = guiceBundle.getInjector()
                .getInstance(ConfigurationContainer.class);
        if (configurationContainer.isUsageServerConfigured()) {
            guiceBundle.getInjector().getInstance(UsageTrackingJob.class);
        }
    }

    /**
     * A missing requireHttps property counts as required. For each HTTPS connector, the MD5 of its
     * keystore file is compared with a fixed digest and a warning is logged on a match; an
     * unreadable keystore is ignored silently. Any other connector type either exits or only
     * warns, depending on the property.
     */
    private void checkHttpsConnectors(VirtServerConfiguration configuration) {
        boolean fail = !"false".equalsIgnoreCase(System.getProperty(REQUIRE_HTTPS));

        List<ConnectorFactory> applicationConnectors = ((DefaultServerFactory) configuration.getServerFactory()).getApplicationConnectors();
        for (ConnectorFactory factory : applicationConnectors) {
            if (factory instanceof HttpsConnectorFactory) {
                File keyStoreFile = new File(((HttpsConnectorFactory) factory).getKeyStorePath());
                try {
                    HashCode md5 = Files.hash(keyStoreFile, Hashing.md5());
                    if (md5.toString().equals("ed5ad05279f7103da749a2b4ccdded98")) {
                        LOG.warn("********************************************************************************");
                        LOG.warn("* WARNING! You are using the default server certificate, which means that traffic, including credentials, can be intercepted and read by an attacker.");
                        LOG.warn("* Import your own SSL certificate by changing keyStorePath in virt-server.yml");
                        LOG.warn("********************************************************************************");
                    }
                } catch (IOException ignored) {
                }
            } else {
                if (fail) {
                    LOG.error("For security reasons only https connector is supported.");
                    System.exit(EXIT_ON_ERROR_STATUS);
                } else {
                    LOG.warn("********************************************************************************");
                    LOG.warn("For security reason only https connector should be used!");
                    LOG.warn("********************************************************************************");
                }
            }
        }
    }

    private static void releaseLicense(LicenseManagerService licenseManager) {
        CommandLineUtils.deactivateOrCheckInLicense(licenseManager);
    }

    /**
     * Copies the five keystore and truststore values into the SoapUI mock SSL settings and saves
     * them. Nothing happens when no VirtSSL section is configured, and a failed save is only
     * logged.
     */
    private void configureSoapUiSslSettings(VirtServerConfiguration configuration) {
        VirtSSLSettings virtSSLSettings = configuration.getVirtServer().getVirtSSL();
        if (virtSSLSettings != null) {
            Settings settings = ApplicationEnvironment.getSoapUICore().getSettings();
            settings.setString(SSLSettings.MOCK_KEYSTORE, virtSSLSettings.getVirtKeystorePath());
            settings.setString(SSLSettings.MOCK_KEYSTORE_PASSWORD, virtSSLSettings.getVirtKeystorePassword());
            settings.setString(SSLSettings.MOCK_PASSWORD, virtSSLSettings.getVirtKeyPassword());
            settings.setString(SSLSettings.MOCK_TRUSTSTORE, virtSSLSettings.getVirtTrustStorePath());
            settings.setString(SSLSettings.MOCK_TRUSTSTORE_PASSWORD, virtSSLSettings.getVirtTrustStorePassword());

            try {
                ApplicationEnvironment.getSoapUICore().saveSettings();
            } catch (Exception e) {
                LOG.error("Failed to save settings", e);
            }
        }
    }
    /**
     * The lock is kept for as long as the server runs and is released when the process ends. A
     * null lock counts as success. An overlap or any other error exits with -1.
     */
    private void acquireInstanceLock() {
        MachineResourceService machineResourceService = guiceBundle.getInjector().getInstance(MachineResourceService.class);
        try {
            instanceLock = machineResourceService.tryAcquireLock("virt-server-lock");
            return;
        } catch (OverlappingFileLockException e) {
            LOG.error("Another instance of Virt-Server already running. Please stop it before starting a new one.");
        } catch (Exception e) {
            LOG.error("Could not start application - lock cannot be acquired due to error: " + e);
        }
        System.exit(EXIT_ON_ERROR_STATUS);
    }

    /**
     * Requires initialize to have created the bundle, and the bundle's injector to exist.
     */
    protected LicenseManagerServiceFactory getLicenseManagerServiceFactory() {
        return guiceBundle.getInjector().getInstance(LicenseManagerServiceFactory.class);
    }

    private void checkLicense() {
        CommandLineUtils.checkLicenseForModule(LicensedModule.VirtServer, licensePrompt);
    }

    /**
     * On Windows, for example, the usage line begins "virtserver.bat [options]".
     */
    private static void printUsage(Options options) {
        String command = "virtserver";
        command += ReadyTools.isWindows() ? ".bat" : ".sh";
        new HelpFormatter().printHelp(command + " [options] [<path_to_properties_file>]", options);
    }

    protected GuiceBundle getGuiceBundle() {
        return guiceBundle;
    }

    public static Injector getInjector() {
        return injector;
    }

    /**
     * Exits with -1 instead of returning null, so callers can read from the result directly.
     */
    private Console getConsole() {
        Console console = System.console();
        if (console == null) {
            LOG.error(MESSAGES.get("VirtServerUsers.Input.Stream.Is.Unavailable"));
            System.exit(EXIT_ON_ERROR_STATUS);
        }
        return console;
    }

    /**
     * An inner class, because it calls the instance method createLicenseModule. The license module
     * is installed as a bootstrap module, ahead of the bundle's own modules.
     */
    public class GovernatorInjectorFactory implements InjectorFactory {
        @Override
        public Injector createInjector(Stage stage, Iterable<? extends Module> modules) {
            return LifecycleInjector.builder()
                    .withBootstrapModule(createLicenseModule())
                    .withModules(modules)
                    .inStage(stage)
                    .build()
                    .createInjector();
        }
    }
}
