/*
 * Lists preview features, each switched on by a JVM system property whose value must parse as
 * "true", ignoring case.
 */
package com.welvitro.virtserver.config;

public enum Preview {
    PUBLISHED_APIS("virtserver.preview.publishedapis");
    private final String systemProperty;

    Preview(String systemProperty) {
        this.systemProperty = systemProperty;
    }

    public String getSystemProperty() {
        return systemProperty;
    }

    /**
     * An unset property or any other value gives false.
     */
    public static boolean isEnabled(Preview preview) {
        return Boolean.parseBoolean(System.getProperty(preview.systemProperty));
    }
}
