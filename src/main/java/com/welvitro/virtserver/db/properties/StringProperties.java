package com.welvitro.virtserver.db.properties;

import java.util.HashMap;
import java.util.Map;

/**
 * Process-wide cache of the properties table, such as the server's unique id and friendly name.
 * Reads come from the cache; writes go to the database first.
 */
public class StringProperties {
    private static StringProperties instance;

    private final Map<String, String> properties = new HashMap<>();
    private StringPropertiesService service;

    private StringProperties() {
    }

    public static synchronized StringProperties getInstance() {
        if (instance == null) {
            instance = new StringProperties();
        }
        return instance;
    }

    /**
     * Must run before any other method. Replaces the cache with what the database holds.
     */
    public synchronized void initialize(String url, String user, String password) {
        service = new StringPropertiesService();
        service.connect(url, user, password);
        properties.clear();
        for (StringPropertiesEntry entry : service.listProperties()) {
            properties.put(entry.getName(), entry.getValue());
        }
    }

    public synchronized String getProperty(String name, String defaultValue) {
        return properties.getOrDefault(name, defaultValue);
    }

    public synchronized void setProperty(String name, String value) {
        if (properties.containsKey(name)) {
            service.updateProperty(name, value);
        } else {
            service.addProperty(name, value);
        }
        properties.put(name, value);
    }
}
