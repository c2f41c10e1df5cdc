package com.adventnet.sym.adsm.common.server.objects;

import com.adventnet.sym.adsm.common.server.model.ObjectClass;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;

import java.util.HashMap;
import java.util.List;

/** The object classes of the report tabs (table ADSMObjectClasses). */
public class DirectoryObjectAPI {
    private static final DirectoryObjectAPI INSTANCE = new DirectoryObjectAPI();

    public static DirectoryObjectAPI getInstance() {
        return INSTANCE;
    }

    /** The class of the tab's objects; null for an unknown tab. */
    public ObjectClass getObjectClass(Integer objectId) throws Exception {
        List<HashMap<String, Object>> rows = CommonUtil.executeQuery("SELECT OBJECT_CLASS FROM ADSMObjectClasses WHERE OBJECT_ID = ?", objectId);
        // If OBJECT_ID repeats, only the first row counts. A null OBJECT_CLASS gives an
        // ObjectClass holding null.
        return rows.isEmpty() ? null : new ObjectClass((String) rows.get(0).get("OBJECT_CLASS"));
    }
}
