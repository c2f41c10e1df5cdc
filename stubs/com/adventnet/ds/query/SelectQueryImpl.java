// Stand-in for the persistence framework's query API: builds the SQL of a select with its joins and criteria.
package com.adventnet.ds.query;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SelectQueryImpl implements SelectQuery {
    private final Table table;
    private final List<Join> joins = new ArrayList<Join>();
    private final List<Column> columns = new ArrayList<Column>();
    private Criteria criteria;

    public SelectQueryImpl(Table table) {
        this.table = table;
    }

    public void addJoin(Join join) {
        joins.add(join);
    }

    public void addSelectColumn(Column column) {
        columns.add(column);
    }

    public void setCriteria(Criteria criteria) {
        this.criteria = criteria;
    }

    public String toSql() {
        List<String> selected = new ArrayList<String>();
        for (Column column : columns) {
            selected.add(column.toSql());
        }
        StringBuilder sql = new StringBuilder("SELECT ").append(selected.isEmpty() ? "*" : String.join(", ", selected))
                .append(" FROM ").append(table.getTableName());
        for (Join join : joins) {
            sql.append(join.toSql());
        }
        if (criteria != null) {
            sql.append(" WHERE ").append(criteria.toSql());
        }
        return sql.toString();
    }

    public List<Object> getValues() {
        return criteria == null ? Collections.emptyList() : criteria.getValues();
    }
}
