/*
 * Turns a parsed Swagger 2.0 document into mock actions on a RestMockService. The constructor
 * parses the text once, and every other method reads that single model. buildMock walks every path
 * and HTTP method and gives each pair one action. For each action it picks one response code,
 * creates one mock response per media type, and adds a parameter dispatcher that routes on the
 * Accept header. A 406 fallback response is added last. getExtensions adds a base path and a port
 * taken from the spec to the vendor extensions, so the builder can configure the service from
 * them.
 */
package com.welvitro.virtserver.virt.impl;

import static com.eviware.soapui.impl.wsdl.mock.dispatch.ParameterOperation.CONTAINS;
import static com.eviware.soapui.impl.wsdl.mock.dispatch.ParameterOperation.EQUALS;
import static com.eviware.soapui.impl.wsdl.mock.dispatch.ParameterType.HEADER;
import static com.welvitro.virtserver.virt.impl.SwaggerVirtBuilder.DEFAULT_RESPONSE_TYPE_EXTENSION;
import static com.welvitro.virtserver.virt.impl.SwaggerVirtBuilder.JSON_MEDIA_TYPE;
import static com.welvitro.virtserver.virt.impl.SwaggerVirtBuilder.UNNAMED_TITLE;
import static com.welvitro.virtserver.virt.impl.SwaggerVirtBuilder.WILDCARD_MEDIA_TYPE;
import static com.welvitro.virtserver.virt.impl.SwaggerVirtBuilder.XML_MEDIA_TYPE;
import static com.welvitro.virtserver.virt.impl.SwaggerVirtBuilder.YAML_MEDIA_TYPE;

import com.eviware.soapui.config.MockOperationDispatchStyleConfig;
import com.eviware.soapui.impl.rest.RestRequestInterface;
import com.eviware.soapui.impl.rest.automock.RequestDefinition;
import com.eviware.soapui.impl.rest.automock.ResponseSelector;
import com.eviware.soapui.impl.rest.automock.RestMockResponseAdapter;
import com.eviware.soapui.impl.rest.automock.Swagger2SpecificationAdapter;
import com.eviware.soapui.impl.rest.mock.RestMockAction;
import com.eviware.soapui.impl.rest.mock.RestMockResponse;
import com.eviware.soapui.impl.rest.mock.RestMockService;
import com.eviware.soapui.impl.wsdl.mock.dispatch.ParameterOperation;
import com.eviware.soapui.impl.wsdl.mock.dispatch.ParameterRule;
import com.eviware.soapui.impl.wsdl.mock.dispatch.RestParameterDispatcher;
import com.welvitro.swagger.SwaggerUtils;
import com.welvitro.virtserver.virt.SwaggerVirtBuilderHelper;

import io.swagger.models.HttpMethod;
import io.swagger.models.Info;
import io.swagger.models.Operation;
import io.swagger.models.Response;
import io.swagger.models.Scheme;
import io.swagger.models.Swagger;

import java.io.File;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;

public class Swagger2VirtBuilderHelper implements SwaggerVirtBuilderHelper<Swagger> {
    /**
     * Suffix that turns a media type into a mock response name, e.g. "application/json" becomes
     * "application/json response". Dispatcher rules return responses by this same name, so both
     * sides must build it the same way.
     */
    protected static final String RESPONSE_STRING = " response";
    /**
     * Name of the 406 fallback response. It is also passed to setDefaultResponse, so the two uses
     * must match.
     */
    protected static final String DEFAULT_RESPONSE = "Default response";

    private final Swagger swagger;
    private final String specContent;

    /**
     * One selector is shared by every mock response this helper configures.
     */
    private final ResponseSelector responseSelector = new ResponseSelector();


    /**
     * The raw text is kept beside the parsed model so createTempFile can write it out unchanged
     * for the importer.
     */
    Swagger2VirtBuilderHelper(String specContent) {
        this.swagger = SwaggerUtils.getSwagger(specContent, false);
        this.specContent = specContent;
    }

    @Override
    public void buildMock(RestMockService mockService) {
        // A spec without paths gives a service with no actions.
        if (swagger.getPaths() == null) {
            return;
        }

        for (String path : swagger.getPaths().keySet()) {
            Map<HttpMethod, Operation> operationMap = swagger.getPaths().get(path).getOperationMap();

            for (HttpMethod httpMethod : operationMap.keySet()) {
                addOperationMock(mockService, path, operationMap, httpMethod);
            }
        }
    }


    @Override
    public String getTitle() {
        Info info = swagger.getInfo();
        if (info == null) {
            return UNNAMED_TITLE;
        }

        return StringUtils.defaultString(info.getTitle(), UNNAMED_TITLE);
    }

    @Override
    public String getVirtType() {
        return "Swagger 2";
    }

    @Override
    public File createTempFile() {
        return TempFileUtil.createTempFileWithContent("swagger-virtserver", ".swagger", specContent);
    }

    private void addOperationMock(RestMockService mockService, String path, Map<HttpMethod, Operation> operationMap, HttpMethod httpMethod) {
        Operation operation = operationMap.get(httpMethod);
        // The Swagger method is mapped to the REST enum by name, so a method name the REST enum
        // lacks throws IllegalArgumentException from valueOf.
        RestMockAction mockAction = mockService.addEmptyMockAction(
                RestRequestInterface.HttpMethod.valueOf(httpMethod.name()), path);

        // top level extension
        String virtDefaultType = null;
        // The top-level x-virt-defaultResponseType value is cast to String, so a non-string value
        // throws ClassCastException here.
        if (swagger.getVendorExtensions() != null) {
            virtDefaultType = (String) swagger.getVendorExtensions().get(DEFAULT_RESPONSE_TYPE_EXTENSION);
        }

        Map<String, Response> responses = operation.getResponses();

        // Without responses, only the 406 fallback below is added and no dispatcher is set.
        if (responses != null && !responses.isEmpty()) {
            List<String> produces = operation.getProduces();
            // Produces falls back from the operation to the document level, then to the
            // extension's type, then to JSON. For example, with none anywhere and no extension the
            // list becomes [application/json].
            if (produces == null || produces.isEmpty()) {
                produces = swagger.getProduces();
            }
            if (produces == null || produces.isEmpty()) {
                produces = Collections.singletonList(virtDefaultType != null ? virtDefaultType : JSON_MEDIA_TYPE);
            }

            // Safe here because the map is non-empty; Collections.min throws on an empty
            // collection.
            String responseCode = selectResponseCode(responses);
            Response response = responses.get(responseCode);

            // locally defined.
            Set<String> mediaTypes = new HashSet<>(produces);
            // add the swagger examples media types
            if (response.getExamples() != null) {
                // Example keys are media types too, so a type that has an example but is not in
                // produces still gets a response, and the set keeps a type listed in both places
                // from being added twice.
                mediaTypes.addAll(response.getExamples().keySet());
            }

            // media types that get their own response, without the wildcard
            Set<String> mediaTypesToAdd = new HashSet<>(mediaTypes);

            // add response for each mediaTypesToAdd.
            for (String mediaType : mediaTypes) {
                // The wildcard is handled after the loop because addWildcardMockResponses only
                // adds basic types not already covered by a concrete one.
                if (WILDCARD_MEDIA_TYPE.equals(mediaType)) {
                    mediaTypesToAdd.remove(mediaType);
                } else {
                    addMockResponse(mockAction, responseCode, mediaType, response);
                }
            }

            if (mediaTypes.contains(WILDCARD_MEDIA_TYPE)) {
                addWildcardMockResponses(mockAction, responseCode, response, mediaTypesToAdd);
            }

            // mediaTypesToAdd now also holds any types the wildcard step added, so the dispatcher
            // gets an Accept rule for each response created above.
            mockAction.setDispatchStyle(MockOperationDispatchStyleConfig.PARAMETER.toString());
            mockAction.setDispatcher(createDispatcher(mockAction, mediaTypesToAdd));
        }

        // Added for every action, even one without responses, and named as its default response;
        // it answers 406 with a JSON message.
        RestMockResponse defaultMockResponse = mockAction.addNewMockResponse(DEFAULT_RESPONSE);
        defaultMockResponse.setResponseHttpStatus(406);
        defaultMockResponse.setContentType(String.join(";", JSON_MEDIA_TYPE, "charset=utf-8"));
        defaultMockResponse.setResponseContent("{\"message\":\"Missing matching response for specified Accept header.\"}");
        mockAction.setDefaultResponse(DEFAULT_RESPONSE);
    }

    /**
     * Collections.min keeps the first minimum it meets in iteration order, so among several
     * non-numeric codes the map's order decides. For example, {404, 200, default} gives 200, and
     * {default} gives default.
     */
    private String selectResponseCode(Map<String, Response> responses) {
        // lowest numeric code, or a non-numeric one such as default
        return Collections.min(responses.keySet(), Comparator.comparingInt(this::parseResponseCode));
    }

    /**
     * Non-numeric codes such as default or 2XX rank as Integer.MAX_VALUE, so any numeric code wins
     * over them.
     */
    private Integer parseResponseCode(String responseCodeString) {
        try {
            return Integer.parseInt(responseCodeString);
        } catch (NumberFormatException e) {
            return Integer.MAX_VALUE;
        }
    }

    /**
     * Mutates the caller's set: it puts the wildcard back and adds each basic type it creates a
     * response for, so createDispatcher later writes rules for those too.
     */
    private void addWildcardMockResponses(RestMockAction mockAction, String responseCode, Response response, Set<String> mediaTypesToAdd) {
        mediaTypesToAdd.add(WILDCARD_MEDIA_TYPE);

        for (String contentType : Arrays.asList(JSON_MEDIA_TYPE, YAML_MEDIA_TYPE, XML_MEDIA_TYPE)) {
            if (!mediaTypesToAdd.contains(contentType)) {
                // Add a response for each basic type not already covered
                responseSelector.configureMockResponse(
                        addMockResponseAdapter(mockAction, contentType + RESPONSE_STRING),
                        new Swagger2SpecificationAdapter(swagger, response),
                        new RequestDefinition(mockAction.getMethod().toString(), responseCode, List.of(contentType)));
                mediaTypesToAdd.add(contentType);
            }
        }

        // If the wildcard is in the accepts list we add that response and allow it to select an example or schema.
        addMockResponse(mockAction, responseCode, WILDCARD_MEDIA_TYPE, response);
    }

    /**
     * Creates a mock response named after the content type, then lets the selector fill it from
     * the chosen Swagger response, using the action's method, the response code and that single
     * type.
     */
    private void addMockResponse(RestMockAction mockAction, String responseCode, String contentType, Response response) {
        responseSelector.configureMockResponse(
                addMockResponseAdapter(mockAction, contentType + RESPONSE_STRING),
                new Swagger2SpecificationAdapter(swagger, response),
                new RequestDefinition(mockAction.getMethod().toString(), responseCode, List.of(contentType)));
    }

    private RestParameterDispatcher createDispatcher(RestMockAction mockAction, Collection<String> mediaTypesToAdd) {
        RestParameterDispatcher dispatcher = new RestParameterDispatcher.Factory().build(mockAction);

        for (String mediaType : mediaTypesToAdd) {
            addAcceptRule(dispatcher, mediaType, mediaType + " rule", mediaType + RESPONSE_STRING, CONTAINS);
        }

        // look for default types.
        // check if response type is defined in extension
        String virtDefaultType = null;
        // Reads the same extension again, with the same String cast as in addOperationMock.
        if (swagger.getVendorExtensions() != null) {
            virtDefaultType = (String) swagger.getVendorExtensions().get(DEFAULT_RESPONSE_TYPE_EXTENSION);
        }

        // The extension's type becomes the default only if it got its own response. For example,
        // x-virt-defaultResponseType application/xml with operation produces [application/json]
        // falls through to the else branch.
        if (mediaTypesToAdd.contains(virtDefaultType)) {
            //add default rules with default response type
            //an empty accept header is matched with EQUALS
            addAcceptRule(dispatcher, "", virtDefaultType + " default rule", virtDefaultType + RESPONSE_STRING, EQUALS);
            addAcceptRule(dispatcher, WILDCARD_MEDIA_TYPE, virtDefaultType + " wildcard rule", virtDefaultType + RESPONSE_STRING, CONTAINS);
        } else if (!mediaTypesToAdd.isEmpty()) {
            //no default type is set in the extension, (but rules exist)
            //use the first media type of the collection as default
            String type = mediaTypesToAdd.iterator().next();
            // mediaTypesToAdd is a HashSet, so "first" follows its iteration order, not the order
            // in produces; the choice is fixed only when there is a single type.
            addAcceptRule(dispatcher, "", type + " default rule", type + RESPONSE_STRING, EQUALS);
            addAcceptRule(dispatcher, WILDCARD_MEDIA_TYPE, type + " wildcard rule", type + RESPONSE_STRING, CONTAINS);
        }

        return dispatcher;
    }

    /**
     * Each rule compares the request's Accept header with accept using the given operation and
     * returns the response with exactly responseName.
     */
    private void addAcceptRule(RestParameterDispatcher dispatcher, String accept, String ruleName, String responseName, ParameterOperation operation) {
        ParameterRule parameterRule = dispatcher.addRule(ruleName);
        parameterRule.addCondition(HEADER, "Accept", accept, operation);
        parameterRule.setReturnResponseName(responseName);
    }

    @NotNull
    private RestMockResponseAdapter addMockResponseAdapter(RestMockAction mockAction, String name) {
        // Wraps the newly added, named mock response so ResponseSelector can configure it.
        return new RestMockResponseAdapter(mockAction.addNewMockResponse(name));
    }

    @Override
    public Swagger getParsedSpec() {
        return swagger;
    }

    @Override
    public Map<String, Object> getExtensions() {
        // Derived values are written only where the key is absent or blank, so x-virt-* keys set
        // in the spec take precedence. With no vendor extensions, a new map is filled and
        // returned.
        Map<String, Object> extensionsMap = swagger.getVendorExtensions();
        if (extensionsMap == null) {
            extensionsMap = new HashMap<>();
        }

        // If we don't have the virt-basepath extension set from the file we must take it from the spec, overriding the default of "/"
        String specBasePath = swagger.getBasePath();
        if (StringUtils.isNotBlank(specBasePath)) {
            SwaggerVirtBuilder.setExtensionIfMissing(extensionsMap, SwaggerVirtBuilder.BASEPATH_EXTENSION, specBasePath);
        }

        // If the port isn't set as an extension we take it from the spec if one can be found.
        String specPort = getPortFromHost();
        if (specPort != null) {
            SwaggerVirtBuilder.setExtensionIfMissing(extensionsMap, SwaggerVirtBuilder.PORT_EXTENSION, specPort);
        }
        return extensionsMap;
    }

    /**
     * For example, host "host:8080" gives "8080". A host without a colon and schemes including
     * http gives "80". https alone, or no schemes, gives null. Everything after the first colon is
     * returned as is.
     */
    private String getPortFromHost() {
        String host = swagger.getHost();
        if (StringUtils.isNotBlank(host)) {
            int index = host.indexOf(":");
            if (index != -1) {
                return host.substring(index + 1);
            }
        }

        List<Scheme> schemes = swagger.getSchemes();
        if (schemes != null && schemes.contains(Scheme.HTTP)) {
            return "80";
        }

        return null;
    }

}
