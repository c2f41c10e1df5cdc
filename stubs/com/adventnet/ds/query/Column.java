// Stand-in for the persistence framework's query API: a column of a table; "*" selects every column.
package com.adventnet.ds.query;

public class Column {
    private final String tableName;
    private final String columnName;

    private Column(String tableName, String columnName) {
        this.tableName = tableName;
        this.columnName = columnName;
    }

    public static Column getColumn(String tableName, String columnName) {
        return new Column(tableName, columnName);
    }

    String toSql() {
        return tableName == null ? columnName : tableName + "." + columnName;
    }
}
