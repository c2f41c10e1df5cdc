package com.adventnet.sym.adsm.common.server.model;

/** The class of the objects of a report tab, such as NTFS or share. */
public class ObjectClass {
    private final String objectClass;

    /**
     * The name is kept as given, null included.
     */
    public ObjectClass(String objectClass) {
        this.objectClass = objectClass;
    }

    public String getObjectClass() {
        return objectClass;
    }
}
