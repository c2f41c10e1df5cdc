// Stand-in for the persistence framework's query API: a WHERE condition with its values as parameters.
// Comparators: 0 equal, 8 one of an array of values.
package com.adventnet.ds.query;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class Criteria {
    private final String sql;
    private final List<Object> values;

    public Criteria(Column column, Object value, int comparator) {
        if (comparator == 8) {
            Object[] array = (Object[]) value;
            this.sql = column.toSql() + " IN (" + String.join(",", Collections.nCopies(Math.max(array.length, 1), "?")) + ")";
            this.values = array.length == 0 ? Arrays.asList((Object) null) : Arrays.asList(array);
        } else if (comparator == 0) {
            this.sql = column.toSql() + " = ?";
            this.values = Collections.singletonList(value);
        } else {
            throw new IllegalArgumentException("comparator " + comparator);
        }
    }

    private Criteria(String sql, List<Object> values) {
        this.sql = sql;
        this.values = values;
    }

    public Criteria and(Criteria other) {
        return join(" AND ", other);
    }

    public Criteria or(Criteria other) {
        return join(" OR ", other);
    }

    private Criteria join(String operator, Criteria other) {
        List<Object> all = new ArrayList<Object>(values);
        all.addAll(other.values);
        return new Criteria("(" + sql + operator + other.sql + ")", all);
    }

    String toSql() {
        return sql;
    }

    List<Object> getValues() {
        return values;
    }
}
