/*
 * A mutable bean filled setter by setter. StringProperties copies only its name and value into a
 * map keyed by name, so the id is not used there.
 */
package com.welvitro.virtserver.db.properties;

/**
 * One row of the properties table: a named string value.
 */
public class StringPropertiesEntry {
    private long id;
    private String name;
    private String value;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
