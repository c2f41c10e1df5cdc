package com.adventnet.sym.adsm.common.server.reports;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.LinkedAttributesUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/** The reports (ADSMReportDetails) and their generations (ADSMGeneratedReports). */
public class ReportHandler {

    private static final Logger LOGGER = Logger.getLogger("ReportLogger");

    /** The generation type of the reports that the directory explorer generates for one object. */
    public static final int ADEXPLORER_OBJECT_GENERATION = 3;

    /** The report's row; null for an unknown report. */
    public static Row getReportDetailsRow(Integer reportId) throws Exception {
        return firstRow("ADSMReportDetails", new Criteria(Column.getColumn("ADSMReportDetails", "REPORT_ID"), reportId, 0));
    }

    /** The latest generation of the report for the technician and domain, of this type and status; -1 when there is none. */
    public static Long getRecentlyGeneratedId(Integer reportId, Long loginId, String domainName, int generationType, Long status) throws Exception {
        // Ties on CREATION_TIME go to the higher GENERATION_ID, so the same row is always picked.
        // LIMIT 1 keeps only the latest.
        List<HashMap<String, Object>> rows = CommonUtil.executeQuery("SELECT GENERATION_ID FROM ADSMGeneratedReports WHERE REPORT_ID = ? AND LOGIN_ID = ?"
                + " AND DOMAIN_NAME = ? AND GENERATION_TYPE = ? AND STATUS = ? ORDER BY CREATION_TIME DESC, GENERATION_ID DESC LIMIT 1",
                reportId, loginId, domainName, generationType, status);
        // -1 rather than null when there is none. The cast expects the column to read as a Long.
        return rows.isEmpty() ? -1L : (Long) rows.get(0).get("GENERATION_ID");
    }

    /** The generation's row for the technician; null when there is none. */
    public static Row getGeneratedReportDetails(Long generationId, Long loginId) throws Exception {
        // Matching on the login too means another technician's generation reads as absent.
        return firstRow("ADSMGeneratedReports", new Criteria(Column.getColumn("ADSMGeneratedReports", "GENERATION_ID"), generationId, 0)
                .and(new Criteria(Column.getColumn("ADSMGeneratedReports", "LOGIN_ID"), loginId, 0)));
    }

    /**
     * Puts the values of linked attributes (member, memberOf, directReports) of the objects whose
     * tableKey column holds a key of multipleValuesSids into that key's Hashtable, under the
     * attribute id, as lists of names (the criteria is not used: the keys select the objects).
     */
    public static void getMultipleValues(ArrayList attributeList, Hashtable multipleValuesSids, String tableKey, Criteria criteria) {
        for (Object attribute : attributeList) {
            Properties attributeProps = (Properties) attribute;
            try {
                // One lookup per attribute covers all the keys at once.
                Map<String, ArrayList<String>> values = LinkedAttributesUtil.getLinkedValues(attributeProps.getProperty("ATTRIB_LDAP_NAME"), tableKey,
                        multipleValuesSids.keySet().toArray(), false);
                // A value already under the same attribute id in a key's Hashtable is replaced.
                for (Map.Entry<String, ArrayList<String>> objectValues : values.entrySet()) {
                    ((Hashtable) multipleValuesSids.get(objectValues.getKey())).put(attributeProps.get("ATTRIB_ID"), objectValues.getValue());
                }
            } catch (Exception ex) {
                // A failure skips only this attribute. The other attributes still fill, and values
                // put before the failure stay.
                LOGGER.log(Level.WARNING, "values of " + attributeProps.get("ATTRIB_LDAP_NAME") + " could not be read", ex);
            }
        }
    }

    /**
     * Selects all columns of the rows that meet the criteria and returns the first of them.
     */
    private static Row firstRow(String table, Criteria criteria) throws Exception {
        SelectQuery query = new SelectQueryImpl(Table.getTable(table));
        query.addSelectColumn(Column.getColumn(table, "*"));
        query.setCriteria(criteria);
        return CommonUtil.getPersistence().get(query).getFirstRow(table);
    }
}
