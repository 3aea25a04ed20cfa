package com.welvitro.virtserver.db.dao.whereclause;

import java.util.Map;

/**
 * A where clause with named placeholders and the values bound to them, for @BindWhereClause.
 */
public interface WhereClause {

    String getPreparedString();

    Map<String, ?> getQueryParams();
}
