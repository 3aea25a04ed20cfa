/*
 * Builds a diagnostics zip in a temporary file, holding a cleaned copy of the YAML configuration,
 * a metadata JSON document, the server log files and the audit log as JSON. createArchive writes
 * the entries in a fixed order onto one ZipOutputStream, and each add step opens an entry, writes
 * it and closes it before the next one starts. The configuration is parsed, its database sections
 * are dropped and secret-looking values are masked before it is written back out as YAML. Log
 * files come from the active Log4j rolling appenders merged with three standard file names under
 * the log directory, and files that don't exist are skipped.
 */
package com.welvitro.virtserver.resources.v3.diagnostics;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.welvitro.ready.core.ReadyApiPaths;
import com.welvitro.ready.license.LicenseManagerServiceFactory;
import com.welvitro.ready.license.ModuleLicenseInfo;
import com.welvitro.ready.license.protection.LicensedModule;
import com.welvitro.readyapi.license.models.SlmDetails;
import com.welvitro.readyapi.license.slm.SlmLicenseService;
import com.welvitro.readyapi.license.util.ObjectMapperUtils;
import com.welvitro.virtserver.VirtServerLicenseInitializerModule;
import com.welvitro.virtserver.db.dao.AuditDAO;
import com.welvitro.virtserver.gen.resource.model.v3.AuditLogEntry;
import com.welvitro.virtserver.resources.utils.YamlUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.inject.Inject;
import javax.inject.Named;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.appender.RollingFileAppender;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.yaml.snakeyaml.Yaml;

public class DiagnosticsCollector {
    /**
     * These three names serve as both the zip entry names and the file names under the log
     * directory.
     */
    private static final String MAIN_LOG_FILE_NAME = "virtserver.log";
    private static final String ERROR_LOG_FILE_NAME = "virtserver-errors.log";
    private static final String ACCESS_LOG_FILE_NAME = "virtserver-access.log";
    private static final Logger logger = LoggerFactory.getLogger(DiagnosticsCollector.class);

    private final LicenseManagerServiceFactory licenseManagerServiceFactory;
    /**
     * Path of the YAML configuration file, injected under the name "configFilePath" and read fresh
     * on every archive.
     */
    private final String configFilePath;
    private final AuditDAO auditDao;
    private final SlmLicenseService slmLicenseService;

    @Inject public DiagnosticsCollector(LicenseManagerServiceFactory licenseManagerServiceFactory,
                                        @Named("configFilePath") String configFilePath,
                                        AuditDAO auditDao, SlmLicenseService slmLicenseService) {
        this.licenseManagerServiceFactory = licenseManagerServiceFactory;
        this.configFilePath = configFilePath;
        this.auditDao = auditDao;
        this.slmLicenseService = slmLicenseService;
    }

    /**
     * Writes the entries in this order: config, metadata, logs, audit. A config read or parse
     * failure is swallowed inside addConfigFile, so only failures in the other steps, or write
     * errors, abort the archive.
     */
    public File createArchive() throws IOException, JSONException {
        Path tmpArchive = Files.createTempFile("diagnostics-", ".zip");
        // Try-with-resources closes the zip before the catch block runs and before the file is
        // returned, which writes the zip's central directory.
        try (ZipOutputStream zos = new ZipOutputStream(new BufferedOutputStream(Files.newOutputStream(tmpArchive)))) {
            addConfigFile(zos);
            addMetadata(zos);
            addLogFiles(zos);
            addAuditLog(zos);
        } catch (Exception e) {
            // A partly written archive is removed at once, so its contents never stay on disk.
            Files.deleteIfExists(tmpArchive);
            // Precise rethrow lets this catch of Exception still propagate only the declared
            // IOException and JSONException.
            throw e;
        }

        File file = tmpArchive.toFile();
        // A finished archive stays on disk until the JVM exits; nothing here deletes it sooner.
        file.deleteOnExit();
        return file;
    }

    /**
     * The map key becomes the entry name, so each log is stored by its bare file name and
     * directories are flattened. A path whose file doesn't exist is skipped without an entry.
     */
    private void addLogFiles(ZipOutputStream zos) throws IOException {
        Map<String, Path> logFiles = collectLogFiles();
        for (Map.Entry<String, Path> entry : logFiles.entrySet()) {
            File logFile = entry.getValue().toFile();
            if (logFile.exists()) {
                zos.putNextEntry(new ZipEntry(entry.getKey()));
                // Files.copy streams the file into the current entry and leaves the zip stream
                // open for the next entry.
                Files.copy(entry.getValue(), zos);
                zos.closeEntry();
            }
        }
    }

    /**
     * Loads every audit entry into memory at once. An empty list still produces an "audit.json"
     * entry containing "[]".
     */
    private void addAuditLog(ZipOutputStream zos) throws IOException, JSONException {
        List<AuditLogEntry> auditLogEntries = auditDao.getAllAuditLogs();
        zos.putNextEntry(new ZipEntry("audit.json"));
        JSONArray result = new JSONArray();
        for (AuditLogEntry entry : auditLogEntries) {
            result.put(auditEntryToJson(entry));
        }
        // Indented by two spaces and encoded with the platform default charset.
        zos.write(result.toString(2).getBytes());
        zos.closeEntry();
    }

    /**
     * With org.json, putting a null value removes the key, so any field that is null on the entry
     * is absent from its JSON object.
     */
    private JSONObject auditEntryToJson(AuditLogEntry entry) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("dateTime", entry.getDateTime());
        json.put("action", entry.getAction());
        json.put("result", entry.getResult());
        json.put("description", entry.getDescription());
        json.put("clientHost", entry.getClientHost());
        json.put("userName", entry.getUserName());
        json.put("deploymentId", entry.getDeploymentId());
        json.put("extraInformation", entry.getExtraInformation());
        json.put("auditLogId", entry.getAuditLogId());

        return json;
    }

    /**
     * Appender files are collected first, so the standard names added afterwards replace any
     * appender entry that has the same file name.
     */
    private Map<String, Path> collectLogFiles() {
        Map<String, Path> logFiles = findActiveLogFiles();
        addStandardLogFiles(logFiles);
        return logFiles;
    }

    private Map<String, Path> findActiveLogFiles() {
        // The cast needs Log4j core to be the active logging implementation. Of two appender files
        // with the same name in different directories, the first one found is kept.
        LoggerContext context = (LoggerContext) LogManager.getContext(true);
        return context.getConfiguration()
                .getAppenders()
                .values()
                .stream()
                .filter(appender -> appender instanceof RollingFileAppender)
                .map(appender -> new File(((RollingFileAppender) appender).getFileName()))
                .collect(Collectors.toMap(File::getName, file -> Path.of(file.toURI()), (first, second) -> first));
    }

    /**
     * Replaces any appender entry with the same key. For example, an appender writing
     * "virtserver.log" elsewhere ends up mapped to the copy in the log directory.
     */
    private void addStandardLogFiles(Map<String, Path> logFiles) {
        Path logPath = ReadyApiPaths.readyApiLogDir();
        logFiles.put(MAIN_LOG_FILE_NAME, Path.of(logPath.toString(), MAIN_LOG_FILE_NAME));
        logFiles.put(ERROR_LOG_FILE_NAME, Path.of(logPath.toString(), ERROR_LOG_FILE_NAME));
        logFiles.put(ACCESS_LOG_FILE_NAME, Path.of(logPath.toString(), ACCESS_LOG_FILE_NAME));
    }

    /**
     * Any failure while reading, parsing or cleaning the config is logged and the entry is left
     * out, so the archive is still built. Write errors on the zip stream still propagate.
     */
    private void addConfigFile(ZipOutputStream zos) throws IOException {
        String configFileContent;
        try {
            configFileContent = readSanitizedConfig();
        } catch (Exception e) {
            logger.warn("Error parsing configuration file for diagnostics report, omitting the file", e);
            return;
        }

        zos.putNextEntry(new ZipEntry("virt-server.yml"));
        zos.write(configFileContent.getBytes());
        zos.closeEntry();
    }

    /**
     * An empty file loads as null, and a top-level YAML list fails the Map assignment. Either case
     * throws, and addConfigFile then omits the entry.
     */
    private String readSanitizedConfig() throws IOException {
        Yaml mapper = YamlUtils.createSnakeYaml();
        String configContent = Files.readString(Path.of(configFilePath));
        Map<String, Object> config = mapper.load(configContent);
        return mapper.dump(sanitizeConfig(config));
    }

    /**
     * Changes the loaded map in place. Only top-level "database" and "usersDatabase" sections are
     * removed whole, and any nested keys with those names fall to the masking below.
     */
    private Map<String, Object> sanitizeConfig(Map<String, Object> rawConfig) {
        rawConfig.remove("database");
        rawConfig.remove("usersDatabase");
        maskSecrets(rawConfig);
        return rawConfig;
    }

    // Walks nested maps and lists, replacing values of password and LDAP URL keys
    private void maskSecrets(Object obj) {
        if (obj instanceof Map) {
            for (Map.Entry<String, Object> entry : ((Map<String, Object>) obj).entrySet()) {
                // Matching is a case-insensitive substring test, so "dbPassword" or
                // "ldapProviderUrl" are masked, while "passwordComplexityMode" is exempt from the
                // password rule but is still checked for the LDAP rule and recursed into.
                if (!entry.getKey().equals("passwordComplexityMode")) {
                    maskEntryIfMatches(entry, "password");
                }
                maskEntryIfMatches(entry, "ldapproviderurl");
                // Masking happens before recursion, so a map or list under a matching key is
                // replaced whole by the mask string, and the recursive call then does nothing.
                maskSecrets(entry.getValue());
            }
        }
        if (obj instanceof List) {
            for (Object o : (List<?>) obj) {
                maskSecrets(o);
            }
        }
    }

    private void maskEntryIfMatches(Map.Entry<String, Object> entry, String keyPart) {
        if (entry.getKey().toLowerCase().contains(keyPart)) {
            // setValue writes through to the backing map, so the dumped YAML shows the mask.
            entry.setValue("******");
        }
    }

    private void addMetadata(ZipOutputStream zos) throws IOException, JSONException {
        zos.putNextEntry(new ZipEntry("metadata.json"));
        zos.write(buildMetadataJson().getBytes());
        zos.closeEntry();
    }

    /**
     * Keys appear only when they have data: "license" and "jar-filenames" can both be absent.
     */
    private String buildMetadataJson() throws JSONException {
        JSONObject metadataJson = new JSONObject();
        addJvmArguments(metadataJson);
        addLicenseInfo(metadataJson);
        addExtensionLibraries(metadataJson);
        addVersion(metadataJson);
        return metadataJson.toString(2);
    }

    private void addJvmArguments(JSONObject metadataJson) throws JSONException {
        RuntimeMXBean runtimeMxBean = ManagementFactory.getRuntimeMXBean();
        // These are the JVM's own startup options such as heap or system-property flags, not the
        // application's arguments.
        List<String> jvmArguments = runtimeMxBean.getInputArguments();
        JSONArray vmArgsJson = new JSONArray(jvmArguments);
        metadataJson.put("vmoptions", vmArgsJson);
    }

    /**
     * An SLM license is used only when it has a license number, and it takes priority. Otherwise
     * the module license is used, and if both are missing no "license" key is written.
     */
    private void addLicenseInfo(JSONObject json) throws JSONException {
        ModuleLicenseInfo licenseDetails = licenseManagerServiceFactory.getLicenseManager(LicensedModule.VirtServer).getLicenseInfo();
        SlmDetails slmLicense = slmLicenseService.getLicenseDetails();
        if (slmLicense != null && slmLicense.getLicenseNumber() != null) {
            addSlmLicense(json, slmLicense);
        } else if (licenseDetails != null) {
            addModuleLicense(json, licenseDetails);
        }
    }

    private void addModuleLicense(JSONObject metadataJson, ModuleLicenseInfo licenseDetails) {
        // Dates are written to the day only, and the time of day is dropped.
        SimpleDateFormat dateFormat = createDateFormat();
        JSONObject licenseJson = new JSONObject();
        licenseJson.put("moduleName", licenseDetails.getModuleName());
        licenseJson.put("licenseId", licenseDetails.getLicenseId());
        licenseJson.put("licenseType", licenseDetails.getType().name());
        licenseJson.put("issueDate", dateFormat.format(licenseDetails.getLicenseStartDate()));
        licenseJson.put("expireDate", dateFormat.format(licenseDetails.getExpirationDate()));
        licenseJson.put("email", licenseDetails.getEmail());
        licenseJson.put("organization", licenseDetails.getOrganization());
        licenseJson.put("salesForceId", licenseDetails.getSalesForceId());
        licenseJson.put("expired", licenseDetails.isExpired());
        licenseJson.put("fixed", licenseDetails.isFixed());
        licenseJson.put("professional", licenseDetails.isProfessional());
        licenseJson.put("trial", licenseDetails.isTrial());
        metadataJson.put("license", licenseJson);
    }

    private void addSlmLicense(JSONObject json, SlmDetails slmLicense) {
        String licenseDetails = null;
        try {
            // Serialized with Jackson, then re-parsed into a JSONObject so it nests as an object
            // rather than as a quoted string. On a serialization failure the error is logged and
            // no license key is added.
            licenseDetails = ObjectMapperUtils.getObjectMapper().writeValueAsString(slmLicense);
            json.put("license", new JSONObject(licenseDetails));
        } catch (JsonProcessingException e) {
            logger.error(e.getMessage(), e);
        }
    }

    private void addVersion(JSONObject metadataJson) throws JSONException {
        metadataJson.put("version", new VirtServerLicenseInitializerModule.VirtServerProductInfo().getVersion());
    }

    private SimpleDateFormat createDateFormat() {
        return new SimpleDateFormat("yyyy-MM-dd");
    }

    private void addExtensionLibraries(JSONObject metadataJson) throws JSONException {
        // When the property is unset, or the directory is empty or can't be listed, no
        // "jar-filenames" key is written.
        String libDirLocation = System.getProperty("soapui.ext.libraries");

        List<String> jarFileNames = Collections.emptyList();
        if (libDirLocation != null) {
            jarFileNames = listJarFilenames(libDirLocation);
        }

        if (!jarFileNames.isEmpty()) {
            metadataJson.put("jar-filenames", jarFileNames);
        }
    }

    private List<String> listJarFilenames(String directory) {
        // Collects the name of every entry in the directory as listFiles returns them, with no
        // filtering on extension.
        return Stream.of(nullToEmptyArray(new File(directory).listFiles())).map(File::getName).collect(Collectors.toList());
    }

    private File[] nullToEmptyArray(File[] files) {
        // File.listFiles returns null when the path isn't a directory or can't be read.
        return files == null ? new File[0] : files;
    }
}
