/*
 * A Jdbi SQL object for the properties table: Jdbi builds the implementation from these
 * annotations and binds each :placeholder to the @Bind parameter of the same name.
 */
package com.welvitro.virtserver.db.properties;

import java.util.List;

import org.jdbi.v3.sqlobject.config.RegisterRowMapper;
import org.jdbi.v3.sqlobject.customizer.Bind;
import org.jdbi.v3.sqlobject.statement.GetGeneratedKeys;
import org.jdbi.v3.sqlobject.statement.SqlQuery;
import org.jdbi.v3.sqlobject.statement.SqlUpdate;

public interface StringPropertiesDAO {

    /**
     * Reads every row with no filter; the registered mapper builds one entry per row.
     */
    @SqlQuery("select id, name, property_value from properties")
    @RegisterRowMapper(StringPropertiesEntryMapper.class)
    List<StringPropertiesEntry> getProperties();

    /**
     * Returns the generated id. Names are unique, so adding an existing name fails.
     */
    @SqlUpdate("insert into properties (name, property_value) values (:name, :value)")
    @GetGeneratedKeys
    long addProperty(@Bind("name") String name, @Bind("value") String value);

    /**
     * Changes nothing, and raises no error, when no row has that name; StringProperties sends only
     * names already in its cache down this path.
     */
    @SqlUpdate("update properties set property_value = :value where name = :name")
    void updateProperty(@Bind("name") String name, @Bind("value") String value);
}
