package com.adventnet.sym.adsm.common.server;

import com.adventnet.sym.adsm.common.server.util.CommonUtil;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;

/** The unique ids of the stored directory objects (ADSMObjectUniqueIds), by OBJECT_GUID. */
public class ObjectUVHCache {
    /**
     * Built once when the class loads. It holds no state, so every call goes to the database.
     */
    private static final ObjectUVHCache INSTANCE = new ObjectUVHCache();

    public static ObjectUVHCache getInstance() {
        return INSTANCE;
    }

    /** The object's unique id; null when it has none. */
    public Long getUniqueId(String guid) throws SQLException {
        return uniqueId("SELECT UNIQUE_ID FROM ADSMObjectUniqueIds WHERE OBJECT_GUID = ?", guid);
    }

    /** The unique id of the group with this GUID; null when the object is not a stored group. */
    public Long getGroupUVH(String guid) throws SQLException {
        // OBJECT_TYPE 2 limits the match to the group rows of ADSMDirectoryObjects. An object of
        // any other type gives null.
        return uniqueId("SELECT u.UNIQUE_ID FROM ADSMObjectUniqueIds u JOIN ADSMDirectoryObjects o ON o.OBJECT_GUID = u.OBJECT_GUID"
                + " WHERE u.OBJECT_GUID = ? AND o.OBJECT_TYPE = 2", guid);
    }

    private static Long uniqueId(String sql, String guid) throws SQLException {
        List<HashMap<String, Object>> rows = CommonUtil.executeQuery(sql, guid);
        // When several rows match, only the first counts. The cast expects UNIQUE_ID to come back
        // as a Long.
        return rows.isEmpty() ? null : (Long) rows.get(0).get("UNIQUE_ID");
    }
}
