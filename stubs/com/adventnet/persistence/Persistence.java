// Stand-in for the persistence framework: selects and inserts DataObjects over JDBC on the program's database.
package com.adventnet.persistence;

import com.adventnet.ds.query.SelectQuery;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Persistence {

    public DataObject get(SelectQuery query) throws SQLException {
        DataObject dataObject = new DataObject();
        Set<String> seen = new HashSet<String>();
        try (Connection con = CommonUtil.getConnection(); PreparedStatement ps = con.prepareStatement(query.toSql())) {
            List<Object> values = query.getValues();
            for (int i = 0; i < values.size(); i++) {
                ps.setObject(i + 1, values.get(i));
            }
            try (ResultSet rs = ps.executeQuery()) {
                ResultSetMetaData md = rs.getMetaData();
                while (rs.next()) {
                    Map<String, Row> rowPerTable = new java.util.LinkedHashMap<String, Row>();
                    for (int i = 1; i <= md.getColumnCount(); i++) {
                        Row row = rowPerTable.computeIfAbsent(md.getTableName(i), Row::new);
                        row.set(md.getColumnLabel(i), rs.getObject(i));
                    }
                    for (Row row : rowPerTable.values()) {
                        // a joined row repeats once per match of the other table: keep it once
                        if (seen.add(row.getTableName() + row.values)) {
                            dataObject.addRow(row);
                        }
                    }
                }
            }
        }
        return dataObject;
    }

    public DataObject add(DataObject dataObject) throws SQLException {
        try (Connection con = CommonUtil.getConnection()) {
            for (Map.Entry<String, List<Row>> table : dataObject.tables.entrySet()) {
                for (Row row : table.getValue()) {
                    List<String> columns = new ArrayList<String>(row.values.keySet());
                    String sql = "INSERT INTO " + table.getKey() + " (" + String.join(", ", columns) + ") VALUES ("
                            + String.join(", ", Collections.nCopies(columns.size(), "?")) + ")";
                    try (PreparedStatement ps = con.prepareStatement(sql)) {
                        for (int i = 0; i < columns.size(); i++) {
                            ps.setObject(i + 1, row.values.get(columns.get(i)));
                        }
                        ps.executeUpdate();
                    }
                }
            }
        }
        return dataObject;
    }
}
