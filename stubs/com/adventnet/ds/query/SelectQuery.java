// Stand-in for the persistence framework's query API: a select query.
package com.adventnet.ds.query;

import java.util.List;

public interface SelectQuery {
    void addJoin(Join join);

    void addSelectColumn(Column column);

    void setCriteria(Criteria criteria);

    String toSql();

    List<Object> getValues();
}
