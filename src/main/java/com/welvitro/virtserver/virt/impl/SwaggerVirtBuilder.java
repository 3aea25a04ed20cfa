/*
 * Builds a virtual service from Swagger 2.0 or OpenAPI 3 text. The input stream is read into a
 * string, the version is detected by a top-level key, and the text is wrapped in the matching
 * helper. createMockService makes a new project and imports the spec as a REST interface from a
 * temp file. It then creates a mock service configured from x-virt-* extensions and lets the
 * helper add the mock actions. build copies the service settings into a RemoteVirtState and wraps
 * the service as a Virt, while convertToReadyApiVirt returns a stream of the project instead.
 */
package com.welvitro.virtserver.virt.impl;

import com.eviware.soapui.config.RESTMockServiceConfig;
import com.eviware.soapui.impl.rest.AbstractRestService;
import com.eviware.soapui.impl.rest.mock.RestMockService;
import com.eviware.soapui.impl.swagger.support.ReadyApiOpenAPIParser;
import com.eviware.soapui.impl.wsdl.WsdlProject;
import com.eviware.soapui.model.project.ProjectFactory;
import com.eviware.soapui.support.SoapUIException;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.welvitro.ready.core.event.ReadyApiEventHandler;
import com.welvitro.servicev.core.engine.impl.soapui.SoapUIHttpVirt;
import com.welvitro.servicev.core.engine.impl.soapui.SoapUIVirtFactory;
import com.welvitro.servicev.core.model.RemoteVirtState;
import com.welvitro.servicev.core.model.Virt;
import com.welvitro.swagger.AbstractSwaggerImporter;
import com.welvitro.swagger.OpenAPI3Importer;
import com.welvitro.swagger.Swagger2Importer;
import com.welvitro.virtserver.virt.ProjectInputStreamCreator;
import com.welvitro.virtserver.virt.SwaggerVirtBuilderHelper;
import com.welvitro.virtserver.virt.VirtBuilder;

import io.swagger.util.Json;
import io.swagger.util.Yaml;
import io.swagger.v3.parser.core.models.ParseOptions;
import io.swagger.v3.parser.core.models.SwaggerParseResult;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.inject.Inject;
import javax.validation.ValidationException;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.xmlbeans.XmlException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@ReadyApiEventHandler
public class SwaggerVirtBuilder implements VirtBuilder {

    /**
     * Keys read from the map returned by the helper's getExtensions. The base path and port keys
     * are package-visible because the Swagger 2 helper fills them from the spec's basePath and
     * host.
     */
    static final String BASEPATH_EXTENSION = "x-virt-basepath";
    static final String PORT_EXTENSION = "x-virt-port";
    private static final String AUTOSTART_EXTENSION = "x-virt-autostart";
    private static final String API_TOKEN_EXTENSION = "x-virt-apitoken";

    /**
     * Read by the helper to choose the fallback media type and the type the default Accept rules
     * point at.
     */
    static final String DEFAULT_RESPONSE_TYPE_EXTENSION = "x-virt-defaultResponseType";

    private static final String PARSE_SPEC_ERROR = "Could not parse specification";
    private static final String UNKNOWN_SPEC_ERROR = "Unknown type of specification";
    private static final String SWAGGER2_PARSE_ERROR = "Failed to parse Swagger 2.0 definition";
    private static final String OPENAPI3_PARSE_ERROR = "Failed to parse OpenApi 3.0 definition";

    private static final Logger LOG = LoggerFactory.getLogger(SwaggerVirtBuilder.class);

    static final String JSON_MEDIA_TYPE = "application/json";
    static final String YAML_MEDIA_TYPE = "application/yaml";
    static final String XML_MEDIA_TYPE = "application/xml";
    static final String WILDCARD_MEDIA_TYPE = "*/*";
    static final String UNNAMED_TITLE = "Unnamed";

    private final ProjectFactory projectFactory;
    private final SoapUIVirtFactory virtFactory;
    private final ProjectInputStreamCreator projectInputStreamCreator;

    static {
        SimpleModule jsonModule = new SimpleModule();
        jsonModule.addSerializer(new io.swagger.oas.inflector.processors.JsonNodeExampleSerializer());
        Json.mapper().registerModule(jsonModule);
        Yaml.mapper().registerModule(jsonModule);
    }

    @Override
    public Virt build(InputStream inputStream, RemoteVirtState state, String projectPassword) throws Exception {
        SwaggerVirtBuilderHelper spec = createHelperFromStream(inputStream);

        RestMockService mockService = createMockService(state.getVirtID(), spec);

        state.setTitle(spec.getTitle());

        state.setProperty("autoStart", String.valueOf(mockService.getAutoStart()));
        state.setProperty("Port", String.valueOf(mockService.getPort()));
        state.setProperty("Path", mockService.getPath());
        // These two properties are recorded as constant false, not read from the service.
        state.setProperty("isHttpSecure", String.valueOf(false));
        state.setProperty("routeModeEnabled", String.valueOf(false));
        state.setVirtType(spec.getVirtType());

        // CORS is enabled below only when the factory returns a SoapUIHttpVirt; other Virt types
        // are returned unchanged.
        Virt virt = virtFactory.getVirt(mockService);

        // ensure cors
        if (virt instanceof SoapUIHttpVirt) {
            ((SoapUIHttpVirt) virt).setCorsEnabled(true);
        }
        return virt;
    }

    @Override
    public List<String> getContentTypes() {
        return Arrays.asList("application/swagger+json", "application/swagger+yaml");
    }

    @Override
    public boolean requiresVirtId() {
        return false;
    }

    @Inject
    public SwaggerVirtBuilder(ProjectFactory projectFactory, SoapUIVirtFactory virtFactory, ProjectInputStreamCreator projectInputStreamCreator) {
        this.projectFactory = projectFactory;
        this.virtFactory = virtFactory;
        this.projectInputStreamCreator = projectInputStreamCreator;
    }

    /**
     * Detection goes by top-level key, and "openapi" is checked first, so a document with both
     * keys takes the OpenAPI 3 route. Both routes run checkParseable and then require the helper's
     * own parse to succeed; any failure becomes a ValidationException with the matching message.
     */
    @SuppressWarnings("unchecked")
    static SwaggerVirtBuilderHelper<?> createHelperFromSpec(String specContent) throws IOException {
        Map<String, Object> specMap;

        try {
            specMap = parseSpecMap(specContent);
        } catch (Exception e) {
            throw new ValidationException(PARSE_SPEC_ERROR, e);
        }

        if (specMap.containsKey("openapi")) {
            checkParseable(specContent, OPENAPI3_PARSE_ERROR);
            SwaggerVirtBuilderHelper helper = new OAS3VirtBuilderHelper(specContent);
            if (helper.getParsedSpec() != null) {
                return helper;
            } else {
                throw new ValidationException(OPENAPI3_PARSE_ERROR);
            }

        } else if (specMap.containsKey("swagger")) {
            checkParseable(specContent, SWAGGER2_PARSE_ERROR);
            SwaggerVirtBuilderHelper helper = new Swagger2VirtBuilderHelper(specContent);
            if (helper.getParsedSpec() != null) {
                return helper;
            } else {
                throw new ValidationException(SWAGGER2_PARSE_ERROR);
            }

        } else {
            throw new ValidationException(UNKNOWN_SPEC_ERROR);
        }
    }

    /**
     * Tries JSON first and falls back to YAML only on JsonParseException. Other Jackson errors,
     * such as a top-level JSON array that cannot map to HashMap, propagate to the caller.
     */
    private static Map<String, Object> parseSpecMap(String specContent) throws JsonProcessingException {
        try {
            return Json.mapper().readValue(specContent, HashMap.class);
        } catch (JsonParseException e) {
            return Yaml.mapper().readValue(specContent, HashMap.class);
        }
    }

    private static void checkParseable(String specContent, String message) {
        // The same ReadyApiOpenAPIParser checks both versions. A null OpenAPI result counts as
        // failure, and the parser's messages are appended to the error.
        SwaggerParseResult specRead = new ReadyApiOpenAPIParser().readContents(specContent, null, new ParseOptions());
        if (specRead.getOpenAPI() == null) {
            throw new ValidationException(message + ": " + specRead.getMessages());
        }
    }

    /**
     * Follows the same helper and mock service steps as build, but returns the stream the creator
     * makes from the project and touches no RemoteVirtState.
     */
    public InputStream convertToReadyApiVirt(InputStream inputStream, String serviceId) throws XmlException, IOException, SoapUIException {
        SwaggerVirtBuilderHelper spec = createHelperFromStream(inputStream);
        RestMockService mockService = createMockService(serviceId, spec);
        return projectInputStreamCreator.getProjectInputStream(mockService.getProject());
    }

    private RestMockService createMockService(String serviceId, SwaggerVirtBuilderHelper spec) throws IOException, XmlException, SoapUIException {
        // A null extension map is treated as empty.
        Map<String, Object> extensionProps = Objects.requireNonNullElse(spec.getExtensions(), Collections.emptyMap());

        String title = spec.getTitle();

        LOG.info("Creating a new virtual service for the path [" + resolveBasePath(extensionProps) + "]");
        WsdlProject project = projectFactory.createNew();
        project.setName("Swagger Virt Project - " + title);
        RESTMockServiceConfig config = project.getConfig().addNewRestMockService();

        // Accepts a Boolean or the string "true" in any case; anything else, including an absent
        // key, turns request validation off.
        boolean requestValidation = Boolean.parseBoolean(String.valueOf(
                extensionProps.getOrDefault("x-virt-request-validation", false)));

        // Runs before the config is built into a service, so the interface reference and schema
        // compliance set there are part of it.
        configureService(project, config, spec, requestValidation);

        // The id is set before building and again after buildMock, so the returned service carries
        // serviceId.
        config.setId(serviceId);
        RestMockService mockService = project.buildRestMockService(config);

        // Setup custom attributes
        mockService.setName(title);
        // Port 0 stays unless x-virt-port is present; for a Swagger 2 spec, getExtensions may have
        // filled it from the host or the http scheme.
        mockService.setPort(0);
        mockService.setPath(resolveBasePath(extensionProps));
        mockService.setAutoOptionsEnabled(true);
        mockService.setResponsePropertyExpansion(false);

        if (extensionProps.containsKey(API_TOKEN_EXTENSION)) {
            String apikey = String.valueOf(extensionProps.get(API_TOKEN_EXTENSION));
            mockService.getSettings().setString("apiToken", apikey);
        }

        if (extensionProps.containsKey(PORT_EXTENSION)) {
            mockService.setPort(toPort(extensionProps.get(PORT_EXTENSION)));
        }

        // Autostart changes only when the extension is present, and "true" in any case enables it.
        if (extensionProps.containsKey(AUTOSTART_EXTENSION)) {
            mockService.setAutoStart(Boolean.parseBoolean(String.valueOf(extensionProps.get(AUTOSTART_EXTENSION))));
        }

        mockService.setResponsePropertyExpansion(false);

        // build the mocks
        spec.buildMock(mockService);

        // ensure we have the same id as we got
        mockService.getConfig().setId(serviceId);

        return mockService;
    }

    /**
     * If the import fails or the helper type is unknown, no interface is linked and request
     * validation is left unset.
     */
    private void configureService(WsdlProject project, RESTMockServiceConfig config, SwaggerVirtBuilderHelper spec, boolean requestValidation) {

        AbstractRestService service = importService(project, spec);
        if (service != null) {
            config.setInterfaceRef(service.getId());
            config.setRequestSchemaCompliance(requestValidation);
        }
    }

    /**
     * For example, "api/" becomes "/api", "/v1" stays "/v1", and "/" becomes "". Only one trailing
     * slash is removed, and without the extension the result is "/".
     */
    private String resolveBasePath(Map<String, Object> extensionProps) {
        String path = "/";
        if (extensionProps.containsKey(BASEPATH_EXTENSION)) {
            path = String.valueOf(extensionProps.get(BASEPATH_EXTENSION));
            if (!path.startsWith("/")) {
                path = "/" + path;
            }
            if (path.endsWith("/")) {
                path = path.substring(0, path.length() - 1);
            }
        }
        return path;
    }

    /**
     * Numbers are truncated by intValue, e.g. 8080.0 gives 8080. Other values are parsed from
     * their string form, so "abc" throws NumberFormatException. null gives 0.
     */
    private int toPort(Object obj) {
        if (obj instanceof Number) {
            return ((Number) obj).intValue();
        } else if (obj != null) {
            return Integer.parseInt(obj.toString());
        } else {
            return 0;
        }
    }

    /**
     * Writes the value only when the key is absent or prints blank and the new value is not blank.
     * A key mapped to null counts as set, because String.valueOf gives "null".
     */
    static void setExtensionIfMissing(Map<String, Object> extensions, String extension, String value) {
        if (!extensions.containsKey(extension) || StringUtils.isBlank(String.valueOf(extensions.get(extension)))) {
            if (StringUtils.isNotBlank(value)) {
                extensions.put(extension, value);
            }
        }
    }

    private SwaggerVirtBuilderHelper<?> createHelperFromStream(InputStream projectInputStream) throws IOException {
        // The whole stream is read as UTF-8 first, because detection and both helpers work on the
        // full text.
        String specContent = IOUtils.toString(projectInputStream, StandardCharsets.UTF_8);
        return createHelperFromSpec(specContent);
    }

    /**
     * Writes the spec to a temp file, imports it with the importer that matches the helper's
     * class, and takes the first service the import returns. Any exception, including one from a
     * null temp file, is logged and results in null.
     */
    private AbstractRestService importService(WsdlProject project, SwaggerVirtBuilderHelper spec) {
        try {
            File tmpFile = spec.createTempFile();
            AbstractSwaggerImporter swaggerImporter;
            if (spec instanceof OAS3VirtBuilderHelper) {
                swaggerImporter = new OpenAPI3Importer(project, JSON_MEDIA_TYPE, false);
            } else if (spec instanceof Swagger2VirtBuilderHelper) {
                swaggerImporter = new Swagger2Importer(project, JSON_MEDIA_TYPE, false);
            } else {
                LOG.warn("Unknown builder helper {}", spec.getClass().getCanonicalName());
                return null;
            }
            return swaggerImporter.importSwagger(tmpFile.getCanonicalPath(), "")[0];
        } catch (Exception e) {
            LOG.error(e.getMessage(), e);
        }
        return null;
    }
}
