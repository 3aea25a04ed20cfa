/* Stand-in for the vendor framework's AbstractRestService: a REST service imported from a spec (name, base path, its "METHOD path" operations). */
package com.eviware.soapui.impl.rest;

import com.eviware.soapui.model.iface.Interface;
import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/** Saved with the project by its fields. */
@JsonAutoDetect(fieldVisibility = Visibility.ANY, getterVisibility = Visibility.NONE, isGetterVisibility = Visibility.NONE)
@JsonInclude(JsonInclude.Include.NON_EMPTY)
public class AbstractRestService implements Interface {

    private String id;
    private String name;
    private String basePath;
    private List<String> operations = new ArrayList<>();

    private AbstractRestService() {
    }

    public AbstractRestService(String name, String basePath) {
        this.id = UUID.randomUUID().toString();
        this.name = name;
        this.basePath = basePath;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public String getName() {
        return name;
    }

    public void addOperation(String method, String path) {
        operations.add(method + " " + path);
    }
}
