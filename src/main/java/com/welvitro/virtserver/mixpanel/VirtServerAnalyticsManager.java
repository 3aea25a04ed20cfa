package com.welvitro.virtserver.mixpanel;

import com.welvitro.analytics.AnalyticsManager;
import com.welvitro.servicev.core.model.ConfigurationContainer;
import com.welvitro.virtserver.db.properties.StringProperties;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Hands the server's named analytics events to the analytics manager, while analytics is switched
 * on in the configuration. Every event carries the common properties: the product set by
 * VirtServerAnalyticsInitializer and the server user set by updateMixpanelUser.
 */
@Singleton
public class VirtServerAnalyticsManager {
    private final AnalyticsManager analyticsManager;
    private final ConfigurationContainer configuration;
    private final Map<String, String> commonProperties = new ConcurrentHashMap<>();

    @Inject
    public VirtServerAnalyticsManager(AnalyticsManager analyticsManager, ConfigurationContainer configuration) {
        this.analyticsManager = analyticsManager;
        this.configuration = configuration;
    }

    public void trackEvent(String name) {
        trackEvent(name, Collections.emptyMap());
    }

    public void trackEvent(String name, Map<String, String> parameters) {
        if (configuration.isAnalyticsEnabled()) {
            Map<String, String> properties = new HashMap<>(commonProperties);
            properties.putAll(parameters);
            analyticsManager.trackEvent(new VirtServerEvent(name, properties));
        }
    }

    /**
     * The analytics user is this server, known by its unique id.
     */
    public void updateMixpanelUser() {
        setCommonProperty("distinct_id", StringProperties.getInstance().getProperty("virtserver-unique-id", null));
    }

    void setCommonProperty(String key, String value) {
        if (value != null) {
            commonProperties.put(key, value);
        }
    }

    /**
     * A named event with its properties.
     */
    public static class VirtServerEvent {
        private final String name;
        private final Map<String, String> properties;

        VirtServerEvent(String name, Map<String, String> properties) {
            this.name = name;
            this.properties = properties;
        }

        public String getName() {
            return name;
        }

        public Map<String, String> getProperties() {
            return properties;
        }
    }
}
