// Stand-in for the persistence framework: the rows of a query or of an insert, grouped per table.
package com.adventnet.persistence;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class DataObject {
    final Map<String, List<Row>> tables = new LinkedHashMap<String, List<Row>>();

    public void addRow(Row row) {
        tables.computeIfAbsent(row.getTableName().toUpperCase(Locale.ROOT), t -> new ArrayList<Row>()).add(row);
    }

    public boolean isEmpty() {
        return tables.isEmpty();
    }

    public Row getFirstRow(String tableName) {
        List<Row> rows = tables.get(tableName.toUpperCase(Locale.ROOT));
        return rows == null ? null : rows.get(0);
    }

    public Iterator getRows(String tableName) {
        return tables.getOrDefault(tableName.toUpperCase(Locale.ROOT), new ArrayList<Row>()).iterator();
    }
}
