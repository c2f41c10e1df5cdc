/*
 * Turns an LDAP distinguished name into its canonical form: the DC values joined by dots come
 * first, then the other values from outermost to innermost, all separated by slashes.
 */
package com.adventnet.sym.adsm.common.server.util;

import java.util.ArrayList;
import java.util.List;

/** Text forms of directory values. */
public class StrUtil {

    /** The canonical form of a DN: CN=Ann,OU=Sales,DC=corp,DC=example gives corp.example/Sales/Ann. */
    public static String getCanonicalFormDN(String dn) {
        List<String> domain = new ArrayList<String>();
        List<String> names = new ArrayList<String>();
        // Splitting only on commas without a preceding backslash keeps an escaped comma inside its
        // value.
        for (String rdn : dn.split("(?<!\\\\),")) {
            String[] typeValue = rdn.split("=", 2);
            String value = typeValue.length < 2 ? rdn : typeValue[1].replaceAll("\\\\(.)", "$1");
            if (typeValue[0].trim().equalsIgnoreCase("DC")) {
                domain.add(value);
            } else {
                names.add(0, value);
            }
        }
        names.add(0, String.join(".", domain));
        return String.join("/", names);
    }
}
