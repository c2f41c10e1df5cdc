package com.adventnet.sym.adsm.common.server.util;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;

/** The stored domains (table ADSMDomainConfig). */
public class DomainUtil {

    /** The columns of the domain whose column named by key holds value; empty when there is none. */
    public static Properties getDomainDetails(String value, String key) throws Exception {
        Properties props = new Properties();
        // When several domains match, only the first row returned is used.
        List<HashMap<String, Object>> rows = CommonUtil.executeQuery("SELECT * FROM ADSMDomainConfig WHERE " + key + " = ?", value);
        if (!rows.isEmpty()) {
            rows.get(0).forEach((column, columnValue) -> {
                // Null columns are skipped because Properties cannot hold a null value, so a
                // missing key means null or unknown.
                if (columnValue != null) {
                    props.put(column, columnValue);
                }
            });
        }
        return props;
    }

    /** A connection to the domain's controller (DC_NAME, DC_PORT), bound with its account (USER_NAME, PASSWORD). */
    public static DirContext getDirContext(Properties domain) throws NamingException {
        Hashtable<String, Object> env = new Hashtable<String, Object>();
        env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
        env.put(Context.PROVIDER_URL, "ldap://" + domain.get("DC_NAME") + ":" + domain.get("DC_PORT"));
        env.put(Context.SECURITY_AUTHENTICATION, "simple");
        env.put(Context.SECURITY_PRINCIPAL, domain.get("USER_NAME"));
        env.put(Context.SECURITY_CREDENTIALS, domain.get("PASSWORD"));
        // The bind is made when the context is created, so a wrong account or an unreachable
        // controller throws NamingException here.
        return new InitialDirContext(env);
    }

    /**
     * One shared instance; the class holds no instance fields, so every call reads the table
     * afresh.
     */
    private static final DomainUtil CACHE_MGR = new DomainUtil();

    public static DomainUtil getDomainCacheMgr() {
        return CACHE_MGR;
    }

    /** The named columns of a domain that it has values for. */
    public Properties getSelectedProps(String domainName, String[] columns) throws Exception {
        // Every column of the domain is read first, then only the columns asked for that have
        // values are kept.
        Properties all = getDomainDetails(domainName, "DOMAIN_NAME");
        Properties props = new Properties();
        for (String column : columns) {
            if (all.containsKey(column)) {
                props.put(column, all.get(column));
            }
        }
        return props;
    }

    /** The default domain, else the first by name; null when none is stored. */
    public static String getDefaultDomain() throws Exception {
        // IS_DEFAULT DESC puts the default domain first, and ties fall to name order.
        List<HashMap<String, Object>> rows = CommonUtil.executeQuery("SELECT DOMAIN_NAME FROM ADSMDomainConfig ORDER BY IS_DEFAULT DESC, DOMAIN_NAME LIMIT 1");
        return rows.isEmpty() ? null : (String) rows.get(0).get("DOMAIN_NAME");
    }
}
