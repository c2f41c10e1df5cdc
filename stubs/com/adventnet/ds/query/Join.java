// Stand-in for the persistence framework's query API: a join between two tables on pairs of columns.
// Join type 2 is an inner join, 1 a left join.
package com.adventnet.ds.query;

public class Join {
    private final String sql;

    public Join(Table baseTable, Table referenceTable, String[] baseColumns, String[] referenceColumns, int joinType) {
        StringBuilder on = new StringBuilder();
        for (int i = 0; i < baseColumns.length; i++) {
            on.append(i == 0 ? "" : " AND ").append(baseTable.getTableName()).append('.').append(baseColumns[i])
                    .append(" = ").append(referenceTable.getTableName()).append('.').append(referenceColumns[i]);
        }
        this.sql = (joinType == 2 ? " INNER JOIN " : " LEFT JOIN ") + referenceTable.getTableName() + " ON " + on;
    }

    String toSql() {
        return sql;
    }
}
