/*
 * Wraps a Jdbi on-demand StringPropertiesDAO to read, add and update named string properties.
 * connect must be called first because it creates the DAO that every other method delegates to,
 * and the package-private members keep callers inside this package.
 */
package com.welvitro.virtserver.db.properties;

import com.welvitro.virtserver.db.JdbiUtils;

import java.util.List;

import org.jdbi.v3.core.Jdbi;

public class StringPropertiesService {

    private StringPropertiesDAO propertiesDao;

    StringPropertiesService() {}

    void connect(String url, String user, String password) {
        Jdbi jdbi = JdbiUtils.createJdbi(url, user, password);
        propertiesDao = jdbi.onDemand(StringPropertiesDAO.class);
    }

    List<StringPropertiesEntry> listProperties() {
        return propertiesDao.getProperties();
    }

    long addProperty(String name, String value) {
        return propertiesDao.addProperty(name, value);
    }

    void updateProperty(String name, String value) {
        propertiesDao.updateProperty(name, value);
    }
}
