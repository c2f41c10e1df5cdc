package com.adventnet.sym.adsm.common.server.workflow;

import com.adventnet.sym.adsm.common.server.util.CommonUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/** Requests (WFRequest), and the SQL pieces that the workflow classes share. */
public class WorkFlowUtil {

    /** Deletes the requests that the requester raised in the given modes. */
    public static void deleteRequests(Long requesterId, Long[] modes) throws Exception {
        // requesterId goes in first because its ? comes before the IN list; marks then appends the
        // modes after it.
        List<Object> params = new ArrayList<Object>(Collections.singletonList(requesterId));
        CommonUtil.executeUpdate("DELETE FROM WFRequest WHERE REQUESTER_ID = ? AND REQUEST_MODE IN " + marks(Arrays.asList(modes), params), params.toArray());
    }

    /** "(?, ?, ...)" for an IN of the values, which join params in order. */
    public static String marks(Collection<?> values, List<Object> params) {
        params.addAll(values);
        // Adds the values to params in iteration order and returns one ? per value. For example,
        // [4, 7] appends 4 and 7 and returns "(?, ?)". An empty collection adds nothing and
        // returns "()".
        return "(" + String.join(", ", Collections.nCopies(values.size(), "?")) + ")";
    }

    /** The values of one column of a query, as longs. */
    public static ArrayList<Long> ids(String column, String sql, Object... params) throws Exception {
        ArrayList<Long> ids = new ArrayList<Long>();
        for (HashMap<String, Object> row : CommonUtil.executeQuery(sql, params)) {
            // The column must hold a number. A null value throws NullPointerException.
            ids.add(((Number) row.get(column)).longValue());
        }
        return ids;
    }
}
