package com.welvitro.virtserver.virt.impl;

import static com.welvitro.virtserver.virt.impl.SwaggerVirtBuilder.BASEPATH_EXTENSION;
import static com.welvitro.virtserver.virt.impl.SwaggerVirtBuilder.DEFAULT_RESPONSE_TYPE_EXTENSION;
import static com.welvitro.virtserver.virt.impl.SwaggerVirtBuilder.JSON_MEDIA_TYPE;
import static com.welvitro.virtserver.virt.impl.SwaggerVirtBuilder.PORT_EXTENSION;
import static com.welvitro.virtserver.virt.impl.SwaggerVirtBuilder.UNNAMED_TITLE;
import static com.welvitro.virtserver.virt.impl.SwaggerVirtBuilder.WILDCARD_MEDIA_TYPE;
import static com.welvitro.virtserver.virt.impl.SwaggerVirtBuilder.XML_MEDIA_TYPE;
import static com.welvitro.virtserver.virt.impl.SwaggerVirtBuilder.YAML_MEDIA_TYPE;

import com.eviware.soapui.config.MockOperationDispatchStyleConfig;
import com.eviware.soapui.impl.rest.RestRequestInterface;
import com.eviware.soapui.impl.rest.automock.Oas3SpecificationAdapter;
import com.eviware.soapui.impl.rest.automock.RequestDefinition;
import com.eviware.soapui.impl.rest.automock.ResponseSelector;
import com.eviware.soapui.impl.rest.automock.RestMockResponseAdapter;
import com.eviware.soapui.impl.rest.mock.RestMockAction;
import com.eviware.soapui.impl.rest.mock.RestMockResponse;
import com.eviware.soapui.impl.rest.mock.RestMockService;
import com.eviware.soapui.impl.wsdl.mock.dispatch.ParameterOperation;
import com.eviware.soapui.impl.wsdl.mock.dispatch.ParameterRule;
import com.eviware.soapui.impl.wsdl.mock.dispatch.ParameterType;
import com.eviware.soapui.impl.wsdl.mock.dispatch.RestParameterDispatcher;
import com.welvitro.virtserver.virt.SwaggerVirtBuilderHelper;

import io.swagger.v3.oas.models.OpenAPI;
import io.swagger.v3.oas.models.Operation;
import io.swagger.v3.oas.models.PathItem;
import io.swagger.v3.oas.models.info.Info;
import io.swagger.v3.oas.models.media.MediaType;
import io.swagger.v3.oas.models.responses.ApiResponse;
import io.swagger.v3.oas.models.responses.ApiResponses;
import io.swagger.v3.oas.models.servers.Server;
import io.swagger.v3.parser.OpenAPIV3Parser;
import io.swagger.v3.parser.core.models.SwaggerParseResult;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Triple;
import org.jetbrains.annotations.NotNull;

public class OAS3VirtBuilderHelper implements SwaggerVirtBuilderHelper<OpenAPI> {

    private static final String DEFAULT_RESPONSE_NAME = "Default response";
    private static final String RESPONSE_SUFFIX = " response";
    private final OpenAPI openApi;
    private final String specContent;
    private final ResponseSelector responseSelector;

    /**
     * The raw content is kept unchanged so createTempFile can write exactly what was parsed.
     */
    public OAS3VirtBuilderHelper(String content) {
        final SwaggerParseResult parseResult = new OpenAPIV3Parser().readContents(content, null, null);
        this.openApi = parseResult.getOpenAPI();
        this.specContent = content;
        responseSelector = new ResponseSelector();
    }

    @Override
    public void buildMock(RestMockService restMockService) {
        // A spec without paths leaves the mock service with no actions.
        if (openApi.getPaths() == null) {
            return;
        }
        for (String pathName : openApi.getPaths().keySet()) {
            PathItem pathItem = openApi.getPaths().get(pathName);
            for (Map.Entry<PathItem.HttpMethod, Operation> entry : pathItem.readOperationsMap().entrySet()) {
                addMockAction(restMockService, pathName, entry.getKey(), entry.getValue());
            }
        }
    }

    @Override
    public String getTitle() {
        Info openApiInfo = openApi.getInfo();
        // Falls back to the unnamed title when either the info block or its title is missing.
        return openApiInfo == null ? UNNAMED_TITLE : StringUtils.defaultString(openApiInfo.getTitle(), UNNAMED_TITLE);
    }

    @Override
    public String getVirtType() {
        return "OAS 3";
    }

    @Override
    public File createTempFile() {
        return TempFileUtil.createTempFileWithContent("oas3-virtserver", ".swagger", specContent);
    }


    private void addMockAction(RestMockService restMockService, String pathName, PathItem.HttpMethod method, Operation operation) {

        // The method is mapped by enum name, so GET maps to GET. A name with no matching constant
        // makes valueOf throw IllegalArgumentException.
        RestMockAction mockAction = restMockService.addEmptyMockAction(RestRequestInterface.HttpMethod.valueOf(method.name()), pathName);
        ApiResponses responses = operation.getResponses();
        // An operation with no responses gets no dispatcher, only the fallback default response
        // below.
        if (MapUtils.isNotEmpty(responses)) {
            Set<String> responseTypes = selectMediaTypes(mockAction, responses);
            mockAction.setDispatchStyle(MockOperationDispatchStyleConfig.PARAMETER.toString());
            mockAction.setDispatcher(createDispatcher(mockAction, responseTypes));
        }
        // configureBlankResponses may already have created a response with this name, so the 406
        // message is added only when none exists.
        if (mockAction.getMockResponseByName(DEFAULT_RESPONSE_NAME) == null) {
            RestMockResponse mockResponse = mockAction.addNewMockResponse(DEFAULT_RESPONSE_NAME);
            mockResponse.setResponseHttpStatus(406);
            mockResponse.setContentType(String.join(";", JSON_MEDIA_TYPE, "charset=utf-8"));
            mockResponse.setResponseContent("{\"message\":\"Missing matching response for specified Accept header.\"}");
        }
        mockAction.setDefaultResponse(DEFAULT_RESPONSE_NAME);
    }

    /**
     * Rules are added in this order: one per declared type, then a default rule for an empty
     * Accept header, then a wildcard rule. For types {application/json, application/xml} and no
     * extension, the four rules are the json rule, the xml rule, a json default rule and a json
     * wildcard rule.
     */
    private RestParameterDispatcher createDispatcher(RestMockAction mockAction, Set<String> responseTypes) {
        RestParameterDispatcher dispatcher = new RestParameterDispatcher.Factory().build(mockAction);
        for (String responseType : responseTypes) {
            if (!responseType.equals(WILDCARD_MEDIA_TYPE))
                addAcceptRule(dispatcher, responseType, responseType + " rule", responseType + RESPONSE_SUFFIX, ParameterOperation.CONTAINS);
        }
        String defaultResponseType = null;
        if (openApi.getExtensions() != null) {
            // The extension value is cast to String, so a non-string value throws
            // ClassCastException.
            defaultResponseType = (String) openApi.getExtensions().get(DEFAULT_RESPONSE_TYPE_EXTENSION);
        }
        // When the extension is absent, contains(null) is false, so the first type is used.
        if (responseTypes.contains(defaultResponseType)) {
            addAcceptRule(dispatcher, "", defaultResponseType + " default rule", defaultResponseType + RESPONSE_SUFFIX, ParameterOperation.EQUALS);
            addAcceptRule(dispatcher, WILDCARD_MEDIA_TYPE, defaultResponseType + " wildcard rule", defaultResponseType + RESPONSE_SUFFIX, ParameterOperation.CONTAINS);
        } else if (!responseTypes.isEmpty()) {
            // The set keeps insertion order, so this is the first media type that was configured.
            String firstType = responseTypes.iterator().next();
            addAcceptRule(dispatcher, "", firstType + " default rule", firstType + RESPONSE_SUFFIX, ParameterOperation.EQUALS);
            addAcceptRule(dispatcher, WILDCARD_MEDIA_TYPE, firstType + " wildcard rule", firstType + RESPONSE_SUFFIX, ParameterOperation.CONTAINS);
        }
        return dispatcher;
    }

    private void addAcceptRule(RestParameterDispatcher dispatcher, String valueCondition, String ruleName, String returnResponseName, ParameterOperation operation) {
        ParameterRule rule = dispatcher.addRule(ruleName);
        rule.addCondition(ParameterType.HEADER, "Accept", valueCondition, operation);
        rule.setReturnResponseName(returnResponseName);
    }

    private Set<String> selectMediaTypes(RestMockAction mockAction, ApiResponses responses) {
        // Keys compare as strings: in {"201","404","default"}, "201" wins. "200" sorts before
        // "2XX" because '0' comes before 'X', but with only {"2XX","default"} the range key itself
        // is chosen.
        Optional<Map.Entry<String, ApiResponse>> firstResponse = responses.entrySet().stream().min(Map.Entry.comparingByKey());
        Set<String> responseTypes = new LinkedHashSet<>();
        if (firstResponse.isPresent()) {
            String statusCode = firstResponse.get().getKey();
            ApiResponse response = firstResponse.get().getValue();
            // The range key is built from the first character, so "201" becomes "2XX". When the
            // chosen key is itself "2XX", the same response is looked up again, and duplicate
            // types are ignored later.
            ApiResponse rangeResponse = responses.get(statusCode.charAt(0) + "XX");
            ApiResponse defaultResponse = responses.get("default");
            if (response.getContent() != null) {
                configureResponses(mockAction, responseTypes, statusCode, response, rangeResponse, defaultResponse);
            } else {
                configureBlankResponses(mockAction, responseTypes, statusCode, response);
            }
        }
        return responseTypes;
    }

    /**
     * Adds blank JSON, YAML and XML responses, plus a blank "Default response" with no media type
     * if none exists, all using the chosen status code.
     */
    private void configureBlankResponses(RestMockAction mockAction, Set<String> responseTypes, String statusCode, ApiResponse response) {
        for (String mimeType : List.of(JSON_MEDIA_TYPE, YAML_MEDIA_TYPE, XML_MEDIA_TYPE)) {
            if (!responseTypes.contains(mimeType)) {
                responseTypes.add(mimeType);

                responseSelector.configureBlankResponse(
                        addMockResponse(mockAction, mimeType + RESPONSE_SUFFIX),
                        new Oas3SpecificationAdapter(openApi, response),
                        new RequestDefinition(mockAction.getMethod().toString(), statusCode, List.of(mimeType)));
            }
        }
        if (mockAction.getMockResponseByName(DEFAULT_RESPONSE_NAME) == null) {
            responseSelector.configureBlankResponse(
                    addMockResponse(mockAction, DEFAULT_RESPONSE_NAME),
                    new Oas3SpecificationAdapter(openApi, response),
                    new RequestDefinition(mockAction.getMethod().toString(), statusCode, null));
        }
    }

    private void configureWildcardResponse(RestMockAction mockAction, Triple<ApiResponse, MediaType, String> wildCard, Set<String> responseTypes) {
        for (String mimeType : List.of(JSON_MEDIA_TYPE, YAML_MEDIA_TYPE, XML_MEDIA_TYPE)) {
            if (!responseTypes.contains(mimeType)) {
                responseTypes.add(mimeType);

                responseSelector.configureMockResponse(
                        addMockResponse(mockAction, mimeType + RESPONSE_SUFFIX),
                        new Oas3SpecificationAdapter(openApi, wildCard.getLeft()),
                        new RequestDefinition(mockAction.getMethod().toString(), wildCard.getRight(), List.of(mimeType)));
            }
        }
        responseSelector.configureMockResponse(
                addMockResponse(mockAction, WILDCARD_MEDIA_TYPE + RESPONSE_SUFFIX),
                new Oas3SpecificationAdapter(openApi, wildCard.getLeft()),
                new RequestDefinition(mockAction.getMethod().toString(), wildCard.getRight(), List.of(WILDCARD_MEDIA_TYPE)));
    }

    private void configureResponses(RestMockAction mockAction, Set<String> responseTypes, String statusCode, ApiResponse response, ApiResponse rangeResponse, ApiResponse defaultResponse) {
        Triple<ApiResponse, MediaType, String> wildCard = configureMediaResponses(mockAction, responseTypes, statusCode, response, null);
        if (rangeResponse != null && wildCard == null) {
            wildCard = configureMediaResponses(mockAction, responseTypes, statusCode, rangeResponse, wildCard);
        }
        if (defaultResponse != null && wildCard == null) {
            wildCard = configureMediaResponses(mockAction, responseTypes, statusCode, defaultResponse, wildCard);
        }
        if (wildCard != null) {
            configureWildcardResponse(mockAction, wildCard, responseTypes);
        }
    }

    private Triple<ApiResponse, MediaType, String>  configureMediaResponses(RestMockAction mockAction, Set<String> responseTypes, String statusCode, ApiResponse response, Triple<ApiResponse, MediaType, String> wildCard) {
        if (response.getContent() != null) {
            for (Map.Entry<String, MediaType> entry : response.getContent().entrySet()) {
                String type = entry.getKey();
                MediaType mediaType = entry.getValue();
                // add returns false for a type already seen, so the first response to declare a
                // type wins.
                if (responseTypes.add(type)) {
                    if (type.equals(WILDCARD_MEDIA_TYPE) && wildCard == null) {
                        wildCard = Triple.of(response, mediaType, statusCode);
                    } else {
                        responseSelector.configureMockResponse(addMockResponse(mockAction, type + RESPONSE_SUFFIX),
                                new Oas3SpecificationAdapter(openApi, response),
                                new RequestDefinition(mockAction.getMethod().toString(), statusCode, List.of(type)));
                    }
                }
            }
        }
        return wildCard;
    }

    @NotNull
    private RestMockResponseAdapter addMockResponse(RestMockAction mockAction, String responseName) {
        return new RestMockResponseAdapter(mockAction.addNewMockResponse(responseName));
    }

    @Override
    public OpenAPI getParsedSpec() {
        return openApi;
    }

    @Override
    public Map<String, Object> getExtensions() {
        // When the spec has no extensions, a new map is filled and returned instead.
        Map<String, Object> extensions = openApi.getExtensions();
        if (extensions == null) {
            extensions = new HashMap<>();
        }
        List<Server> servers = openApi.getServers();
        if (servers != null) {
            // The first server whose URL parses decides the result, and the method returns at
            // once. Relative URLs such as "/v1" have no protocol, so they throw
            // MalformedURLException and are skipped.
            for (Server server : servers) {
                if (server != null && StringUtils.isNotBlank(server.getUrl())) {
                    try {
                        URL url = new URL(server.getUrl());
                        SwaggerVirtBuilder.setExtensionIfMissing(extensions, BASEPATH_EXTENSION, url.getPath());
                        int port = resolvePort(url);
                        if (port != -1) {
                            SwaggerVirtBuilder.setExtensionIfMissing(extensions, PORT_EXTENSION, String.valueOf(port));
                        }
                        return extensions;
                    } catch (MalformedURLException e) {
                        //ignore
                    }
                }
            }
        }
        return extensions;
    }

    private int resolvePort(URL url) {
        int port = url.getPort();
        if (port == -1 && url.getDefaultPort() != 443) {
            port = url.getDefaultPort();
        }
        return port;
    }
}
