/*
 * Builds ES queries over the indices that match "ntfspermissions" and turns the hits into counts,
 * grouped report pages, ACE row lists, dashboard filter counts and a per-folder permission
 * listing. Almost every query starts from a GENERATION_ID match, ANDs in PERMISSION_TYPE, and then
 * adds an optional builder made from column search text, trustee filters or summary-filter flags,
 * so a filter must exist before the count or fetch that uses it. getReportGroupResultRows runs the
 * grouped path in order: it resolves the primary view columns from the database, counts, fetches
 * one page sorted by the primary value field, groups the rows by primary column, and then fills
 * multi-valued attributes keyed by object GUID. Paging state travels in a scrollProps JSON that is
 * handed to the retriever and read back after each search. Most methods print their exceptions and
 * return an empty or partial result instead of throwing.
 */
package com.adventnet.sym.adsm.common.webclient.reports;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.ObjectUVHCache;
import com.adventnet.sym.adsm.common.server.elasticsearch.ESQueryBuilder;
import com.adventnet.sym.adsm.common.server.elasticsearch.ESSearchRetriever;
import com.adventnet.sym.adsm.common.server.framework.EscapeUtil;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.layout.FcJSONUtility;
import com.adventnet.sym.adsm.common.server.model.ObjectClass;
import com.adventnet.sym.adsm.common.server.objects.DirectoryObjectAPI;
import com.adventnet.sym.adsm.common.server.reports.ReportAttributeHandler;
import com.adventnet.sym.adsm.common.server.reports.ReportHandler;
import com.adventnet.sym.adsm.common.server.reports.ReportsUtil;
import com.adventnet.sym.adsm.common.server.reports.SummaryViewHandler;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.ESUtil;
import com.adventnet.sym.adsm.common.server.util.LinkedAttributesUtil;
import com.adventnet.sym.adsm.common.server.util.ReportAttributesUtil;
import com.adventnet.sym.adsm.common.server.util.SidTableUtil;
import com.adventnet.sym.adsm.common.server.util.StrUtil;
import com.adventnet.sym.adsm.security.server.util.DateTimeUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds only static helpers. The one piece of shared mutable state is the public TABLE_KEY field;
 * apart from it, calls work on their arguments, and several of them fill the caller's JSON
 * objects, Hashtables and lists in place.
 */
public class ReportESUtil {

    private static Logger logger = Logger.getLogger("ReportLogger");
    /**
     * Default row key for grouped results. getReportGroupResultRows copies it into a local and
     * then swaps it by report id. It is public and not final, so a write from elsewhere changes
     * the default for every later call.
     */
    public static String TABLE_KEY = "OBJECT_GUID";

    /**
     * Checks whether the ntfspermissions index holds any document for the generation. Any failure
     * prints the error and returns false, including a null count that cannot be unboxed at the
     * comparison. False therefore means either no data or no answer.
     */
    public static boolean isResultAvailableForGenerationId(final Long generationId) {
        try {
            ESSearchRetriever esSearchRetriever = new ESSearchRetriever("ntfspermissions");
            ESQueryBuilder queryBuilder = new ESQueryBuilder("GENERATION_ID", generationId, Integer.valueOf(0));
            esSearchRetriever.setQuery(queryBuilder.getQueryBuilder());
            final Long count = esSearchRetriever.getResultCount();
            if (count <= 0) {
                return false;
            }
            return true;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return false;
    }

    /*
     * Gets the Primary View Column for an Report
     */
    public static JSONObject getPrimaryViewColumn(Integer reportId, final Long viewId, final Integer objectId) {
        // Joins the view-type row for reportId and viewId with the group-view config row for
        // objectId on REPORT_VIEW_ID. It then maps the config's PRIMARY_COLUMN and
        // PRIM_VALUE_COLUMN ids to index-field attribute properties under primaryUniqueColumn and
        // primaryValueColumn. When no row matches, or anything fails, the object stays empty.
        // Callers that then call getJSONObject on either key get a JSONException.
        JSONObject primColJSON = new JSONObject();

        try {
            SelectQuery sq = new SelectQueryImpl(Table.getTable("ADSMReprtRsltViewTypes"));

            final Join join = new Join(Table.getTable("ADSMReprtRsltViewTypes"),
                    Table.getTable("ADSMReportGroupViewConfig"),
                    new String[]{"REPORT_VIEW_ID"},
                    new String[]{"REPORT_VIEW_ID"}, 2);

            Criteria crit = new Criteria(Column.getColumn("ADSMReprtRsltViewTypes", "REPORT_VIEW_ID"),
                    viewId,
                    0);
            crit = crit.and(new Criteria(Column.getColumn("ADSMReprtRsltViewTypes", "REPORT_ID"),
                    reportId,
                    0));
            crit = crit.and(new Criteria(Column.getColumn("ADSMReportGroupViewConfig", "OBJECT_ID"),
                    objectId,
                    0));

            sq.addJoin(join);
            // Selects every column of both joined tables, because the config-table row is read
            // afterwards for its two primary-column ids.
            sq.addSelectColumn(Column.getColumn(null, "*"));
            sq.setCriteria(crit);
            final DataObject dataObj = CommonUtil.getCachedPersistence().get(sq);
            if (dataObj.isEmpty() == false) {
                // Only the first config row is used; if more than one matched, the others are
                // ignored.
                final Row row = dataObj.getFirstRow("ADSMReportGroupViewConfig");
                String attribId = (String) row.get("PRIMARY_COLUMN");
                // Both columns hold attribute ids as strings. In getGroupResultRows the unique
                // column identifies a group. The value column is the first sort key, the value
                // stored for the group, and the group key when the unique column is empty.
                final JSONObject primUniqueColJSON = ReportAttributeHandler.getIndexFieldAttributePropsJSON(attribId);
                attribId = (String) row.get("PRIM_VALUE_COLUMN");
                final JSONObject primValColJSON = ReportAttributeHandler.getIndexFieldAttributePropsJSON(attribId);
                primColJSON.put("primaryUniqueColumn", primUniqueColJSON);
                primColJSON.put("primaryValueColumn", primValColJSON);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return primColJSON;
    }

    /**
     * Combines per-column search text into one query. reqParams.searchText maps ATTRIB_COLUMN_NAME
     * to text, searchCriteriaType maps the same names to a criteria flag, and matchingCriteria
     * chooses how column queries are joined. Columns with RELATIONAL_TYPE 1 are skipped, and so
     * are columns with no text or empty text. The result is null when no column qualifies, so
     * callers test for null before ANDing it into another builder.
     */
    public static ESQueryBuilder getColumnSearchQueryBuilders(final JSONArray totalColumnList, final JSONObject reqParams) {
        ESQueryBuilder resultantQueryBuilder = null;
        try {
            // With no searchText no query is built at all; with no searchCriteriaType every column
            // uses the default flag.
            final JSONObject searchTextJson = (reqParams.has("searchText")) ? reqParams.getJSONObject("searchText") : null;
            final JSONObject searchCriteriaType = (reqParams.has("searchCriteriaType")) ? reqParams.getJSONObject("searchCriteriaType") : new JSONObject();
            // Defaults to AND. Any value other than a case-insensitive "AND" later becomes OR:
            // "and" gives AND, while "any" gives OR.
            final String matchingCriteria = reqParams.has("matchingCriteria") ? reqParams.getString("matchingCriteria") : "AND";

            if (searchTextJson != null && searchTextJson.length() > 0) {
                for (int i = 0; i < totalColumnList.length(); i++) {
                    JSONObject attributeProperties = (JSONObject) totalColumnList.get(i);
                    // The casts fix the expected types: ATTRIB_ID and RELATIONAL_TYPE must be
                    // Integer, and DATA_HANDLER_TYPE must be a Long. Any other type throws
                    // ClassCastException outside the inner catch. The outer catch then ends the
                    // loop, and the builder assembled so far is returned.
                    final Integer id = (Integer) attributeProperties.get("ATTRIB_ID");
                    final String table = (String) attributeProperties.get("TABLE_NAME");
                    final Integer relationalType = (Integer) attributeProperties.get("RELATIONAL_TYPE");
                    final Integer dataHandlerType = ((Long) attributeProperties.get("DATA_HANDLER_TYPE")).intValue();
                    final String attribColumnName = (String) attributeProperties.get("ATTRIB_COLUMN_NAME");
                    if (!relationalType.equals(new Integer(1)) && searchTextJson.has(attribColumnName)) {
                        final String fieldName = (String) attributeProperties.get("FIELD_NAME");
                        try {
                            final String searchText = searchTextJson.getString(attribColumnName);
                            // Uses the searchCriteriaType entry when it is present and not -1,
                            // otherwise 2. For example {"NAME":5} gives 5 for NAME, while a
                            // missing entry or an explicit -1 gives 2. optInt also returns -1 for
                            // a value it cannot read as a number, so such a value falls back to 2
                            // as well.
                            final Integer criteriaFlag = (searchCriteriaType.optInt(attribColumnName, -1) != -1) ? searchCriteriaType.getInt(attribColumnName) : 2;
                            if (searchText != null && !searchText.equalsIgnoreCase("")) {
                                ESQueryBuilder queryBuilder;
                                // For data handler type 6, a case-insensitive "true" or "false"
                                // becomes a lowercase exact match with flag 0, whatever flag was
                                // chosen. Any other text is searched as typed with the chosen
                                // flag.
                                if (dataHandlerType == 6) {
                                    if (searchText.equalsIgnoreCase("true")) {
                                        queryBuilder = new ESQueryBuilder(fieldName, "true", Integer.valueOf(0));
                                    } else if (searchText.equalsIgnoreCase("false")) {
                                        queryBuilder = new ESQueryBuilder(fieldName, "false", Integer.valueOf(0));
                                    } else {
                                        queryBuilder = new ESQueryBuilder(fieldName, searchText, criteriaFlag);
                                    }
                                } else if ((dataHandlerType == 7
                                        || dataHandlerType == 10) && criteriaFlag == 2) {
                                    // Path values are searched without backslash de-escaping
                                    queryBuilder = new ESQueryBuilder(fieldName, searchText, Integer.valueOf(0));
                                } else {
                                    // All other columns, and path columns whose flag is not 2,
                                    // have their backslash escapes undone by EscapeUtil before
                                    // querying; the field name is passed to it as well.
                                    queryBuilder = new ESQueryBuilder(fieldName, EscapeUtil.deEscapeBackslash(searchText, fieldName), criteriaFlag);
                                }
                                // The first qualifying column seeds the result, and each later one
                                // is folded in pairwise. Three columns under OR therefore become
                                // ((a OR b) OR c).
                                if (resultantQueryBuilder == null) {
                                    resultantQueryBuilder = queryBuilder;
                                } else {
                                    resultantQueryBuilder = ESQueryBuilder.getESQueryBuilder(resultantQueryBuilder, queryBuilder, matchingCriteria.equalsIgnoreCase("AND") ? "AND" : "OR");
                                }
                            }
                        } catch (final JSONException ex) {
                            // A JSONException while reading one column's entries skips only that
                            // column; the loop continues with the rest.
                            ex.printStackTrace();
                        }
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return resultantQueryBuilder;
    }

    /**
     * Builds the trustee filter from reqParams.rvcFilter.trusteeList, an array of objects whose
     * keys are trustee ids; the values are not read. For example [{"12":"a"},{"34":"b","56":"c"}]
     * yields ids 12, 34 and 56. With no trusteeList the result is null. A missing rvcFilter, a
     * non-numeric key or any other failure is printed and also returns null.
     */
    public static ESQueryBuilder getReportFilterQueryBuilders(final Integer reportId, final JSONObject reqParams) {
        ESQueryBuilder queryBuilder = null;
        try {
            final JSONObject rvcFilters = reqParams.getJSONObject("rvcFilter");
            if (rvcFilters.has("trusteeList")) {
                final JSONArray trusteeList = rvcFilters.getJSONArray("trusteeList");
                final ArrayList<Long> trusteeIds = new ArrayList<>();
                for (int i = 0; i < trusteeList.length(); i++) {
                    final JSONObject trustee = trusteeList.getJSONObject(i);
                    final Iterator it = trustee.keys();
                    while (it.hasNext()) {
                        final String key = (String) it.next();
                        final Long inputId = Long.valueOf(key);
                        trusteeIds.add(inputId);
                    }
                }
                // Only report 803 takes this branch. Every other report id matches INPUT_ID
                // against the trustee ids themselves. Both branches pass an array with flag 8, and
                // an empty trustee list still produces a builder, with an empty array.
                if (reportId.intValue() == 803) {
                    // Filter by the folder paths of the selected trustees
                    final ArrayList<String> folderPathList = ReportResultUtil.getResultantFolderPathList(trusteeIds);
                    final String[] paths = folderPathList.toArray(new String[folderPathList.size()]);
                    queryBuilder = new ESQueryBuilder("PATH", paths, Integer.valueOf(8));
                } else {
                    final Long[] trustees = trusteeIds.toArray(new Long[trusteeIds.size()]);
                    queryBuilder = new ESQueryBuilder("INPUT_ID", trustees, Integer.valueOf(8));
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return queryBuilder;
    }

    /**
     * Counts documents across the given indices for one generation and permission type, ANDed with
     * the optional extra query. getReportGroupResultRows passes the resolved object class as
     * permissionType. On failure the result is 0; otherwise the retriever's count is returned as
     * is.
     */
    public static Long getGroupResultCount(final String[] indices, final Long generationId, final String permissionType, ESQueryBuilder queryBuilder) {
        Long count = 0L;
        try {
            final ESSearchRetriever esSearchRetriever = new ESSearchRetriever(indices);
            ESQueryBuilder resultQueryBuilder = new ESQueryBuilder("GENERATION_ID", generationId, Integer.valueOf(0));
            resultQueryBuilder = ESQueryBuilder.getESQueryBuilder(resultQueryBuilder, new ESQueryBuilder("PERMISSION_TYPE", permissionType, Integer.valueOf(0)), "AND");
            if (queryBuilder != null) {
                resultQueryBuilder = ESQueryBuilder.getESQueryBuilder(resultQueryBuilder, queryBuilder, "AND");
            }
            esSearchRetriever.setQuery(resultQueryBuilder.getQueryBuilder());
            count = esSearchRetriever.getResultCount();
            logger.log(Level.FINE, "Count of result list from index for generationId " + generationId + " of type " + permissionType + " : " + count);

        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return count;
    }

    /**
     * Copies the non-relational attributes present in one hit into result, keyed by the attribute
     * id as a string. uIValueCases must line up with attributeList index by index, because entry i
     * of one is used with entry i of the other. getGroupResultRows builds both from the same array
     * through ListenerUtil.fillUIValueCases. A null attributeList writes nothing, and a failure on
     * one attribute skips only that attribute.
     */
    public static void fillResult(final Map resultMap, final JSONObject result, final JSONArray attributeList, final AdventNetResourceBundle rb, final Long loginId, final ArrayList<Integer> uIValueCases) {
        if (attributeList != null) {
            for (int i = 0; i < attributeList.length(); i++) {
                try {
                    final JSONObject attributeProperties = (JSONObject) attributeList.get(i);
                    final Integer relationalType = (Integer) attributeProperties.get("RELATIONAL_TYPE");
                    if (relationalType.intValue() != 1) {
                        final String columnName = (String) attributeProperties.get("ATTRIB_COLUMN_NAME");
                        final String fieldName = (String) attributeProperties.get("FIELD_NAME");
                        final Integer attributeId = (Integer) attributeProperties.get("ATTRIB_ID");
                        // Only fields with a non-null value in the hit are written, so an absent
                        // field leaves no key at all rather than a null entry.
                        if (resultMap.get(fieldName) != null) {
                            final Object obj = resultMap.get(fieldName);
                            result.put(Integer.toString(attributeId), obj);
                            // The raw value written just above is replaced under the same key, so
                            // the stored value is what ListenerUtil returns for this attribute's
                            // UI case, login and bundle.
                            result.put(Integer.toString(attributeId), ListenerUtil.getUICustomizedValues(obj, uIValueCases.get(i), loginId, rb));
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    /**
     * Fetches one page of hits for a generation and permission type, sorted by the primary value
     * field and then by the chosen sort field, and groups them by primary column. It returns
     * resultRowMap, primaryColumnList in first-seen order, primaryColumnValues, guidVsTableKey,
     * count and the scrollProps read back after the search. It also fills the caller's
     * multipleValuesSids and uniqueIdList in place. Failures inside are printed, and whatever was
     * built so far is still returned.
     */
    public static JSONObject getGroupResultRows(final String[] indices, final Long generationId, final String permissionType, ESQueryBuilder queryBuilder, final JSONArray attributeList, final JSONObject sortAttributeProp, final boolean ascending, final int startIndex, final int numOfObjects, final JSONObject multipleValuesSids, final boolean isRelationTypeExists, final String tableKey, final Integer reportId, final Long loginId, final JSONObject primaryColumn, final Boolean primaryColumnSortOrder, JSONObject scrollProps, final ArrayList<Long>uniqueIdList) throws JSONException {
        final JSONObject resultJSON = new JSONObject();
        final JSONObject resultRowMap = new JSONObject();
        final JSONArray primColList = new JSONArray();
        final JSONObject primColIdVsValue = new JSONObject();
        Hashtable guidVsTableKey = new Hashtable();
        Integer count = 0;
        try {
            // primaryColumn must hold both sub-objects with FIELD_NAME, as getPrimaryViewColumn
            // returns on success. Otherwise the method goes straight to returning empty groups.
            final JSONObject primUniqueCol = primaryColumn.getJSONObject("primaryUniqueColumn");
            final JSONObject primValueCol = primaryColumn.getJSONObject("primaryValueColumn");
            final String primUniqueFieldName = primUniqueCol.getString("FIELD_NAME");
            final String primValueFieldName = primValueCol.getString("FIELD_NAME");

            final String sortFieldName = (String) sortAttributeProp.get("FIELD_NAME");
            // The report's ONCLICK_TEXT names extra attributes. These are filled into each row
            // like the columns, and fillOnClickProp then turns them into click properties.
            // optJSONArray gives null when there is no onClickJSON array, and fillResult accepts
            // that.
            final Row reportRow = ReportHandler.getReportDetailsRow(reportId);
            final String onClickText = (String) reportRow.get("ONCLICK_TEXT");
            final JSONObject onClickTextJSON = ReportResultUtil.getOnClickTextAttribsJSON(onClickText);
            final JSONArray onClickTextAttribJSON = onClickTextJSON.optJSONArray("onClickJSON");

            // The page fetches in this class (here, getACERows and getFolderReportResult) pass
            // true as a second constructor argument, while the count queries use the one-argument
            // form.
            final ESSearchRetriever esSearchRetriever = new ESSearchRetriever(indices, true);
            ESQueryBuilder resultQueryBuilder = new ESQueryBuilder("GENERATION_ID", generationId, Integer.valueOf(0));
            resultQueryBuilder = ESQueryBuilder.getESQueryBuilder(resultQueryBuilder, new ESQueryBuilder("PERMISSION_TYPE", permissionType, Integer.valueOf(0)), "AND");
            if (queryBuilder != null) {
                resultQueryBuilder = ESQueryBuilder.getESQueryBuilder(resultQueryBuilder, queryBuilder, "AND");
            }
            esSearchRetriever.setQuery(resultQueryBuilder.getQueryBuilder());
            // Sorting by the primary value field first keeps each group's rows adjacent on the
            // page, ordered by the requested field inside the group. setRange takes the page start
            // and size, and setSearchAfterObjs hands in the state from the previous page.
            esSearchRetriever.setRange(startIndex, numOfObjects);
            esSearchRetriever.addSortField(primValueFieldName, primaryColumnSortOrder);
            esSearchRetriever.addSortField(sortFieldName, ascending);
            esSearchRetriever.setSearchAfterObjs(scrollProps);
            final ArrayList<Map<String, Object>> resultList = esSearchRetriever.searchAndRetrieveAsList();
            // The retriever's search-after state replaces the parameter and is returned under
            // scrollProps, so the client can send it back for the next page.
            scrollProps = esSearchRetriever.getSearchAfter();

            final AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(loginId);
            final ArrayList<Integer> uIValueCases = new ArrayList<>();
            final ArrayList<Integer> onClickUIValueCases = new ArrayList<>();
            // Builds two aligned case lists, one per visible column and one per on-click
            // attribute. Each is indexed like its own attribute array, as fillResult requires.
            ListenerUtil.fillUIValueCases(attributeList, reportId, uIValueCases);
            ListenerUtil.fillUIValueCases(onClickTextAttribJSON, reportId, onClickUIValueCases);

            // domainList is handed to fillOnClickProp for every row.
            final ArrayList domainList = ListenerUtil.getDomainList(generationId);
            String selectedDomain = null;
            if (domainList.size() > 0) {
                selectedDomain = (String) domainList.get(0);
            }

            for (int i = 0; i < resultList.size(); i++) {
                final Map<String, Object> resultMap = resultList.get(i);
                final JSONObject result = new JSONObject();
                // Every hit must carry the unique primary field as a String; a missing one makes
                // the equals call below throw, and the outer catch then returns the groups built
                // so far.
                String primaryColId = (String) resultMap.get(primUniqueFieldName);
                final String primaryColValue = (String) resultMap.get(primValueFieldName);
                fillResult(resultMap, result, attributeList, rb, loginId, uIValueCases);
                fillResult(resultMap, result, onClickTextAttribJSON, rb, loginId, onClickUIValueCases);
                ReportResultUtil.fillOnClickProp(onClickTextAttribJSON, result, domainList);

                // keyVal.toString() is called when isRelationTypeExists is true or when the hit
                // has an OBJECT_GUID. In those cases the hit must contain the table key field; a
                // missing one throws and ends the loop through the outer catch.
                final Object keyVal = resultMap.get(tableKey);
                if (keyVal != null) {
                    result.put(tableKey, keyVal);
                }
                // Gives each row key an empty holder in multipleValuesSids. getMultipleValues
                // later looks these holders up by the same key string and adds per-attribute value
                // lists to them.
                if (isRelationTypeExists) {
                    multipleValuesSids.put(keyVal.toString(), new JSONObject());
                }
                JSONArray resultRows = null;
                if (primaryColId.equals("")) {
                    // Empty primary column: group the row under its value column instead
                    primaryColId = primaryColValue;
                }

                // A new group is registered in first-seen order together with its value, and later
                // rows with the same id only append to it. For example, hits with ids A, B, A give
                // primaryColumnList [A, B], and A's array holds the first and third rows.
                if (resultRowMap.has(primaryColId)) {
                    resultRows = resultRowMap.getJSONArray(primaryColId);
                } else {
                    resultRows = new JSONArray();
                    resultRowMap.put(primaryColId, resultRows);
                    primColList.put(primaryColId);
                    primColIdVsValue.put(primaryColId, primaryColValue);
                }
                resultRows.put(result);

                // guidVsTableKey collects the distinct table-key strings of each object GUID's
                // rows. Two rows for GUID g with keys 7 and 9 give g -> ["7","9"], and a repeat of
                // 7 is not added again. getMultipleValues uses this map to route relational values
                // back to every row of that object.
                final String objectGuid = (String) resultMap.get("OBJECT_GUID");
                if (objectGuid != null) {
                    if (guidVsTableKey.get(objectGuid) != null) {
                        final ArrayList keyVals = (ArrayList) guidVsTableKey.get(objectGuid);
                        if (!keyVals.contains(keyVal.toString())) {
                            keyVals.add(keyVal.toString());
                        }
                        guidVsTableKey.put(objectGuid, keyVals);
                    } else {
                        final ArrayList keyVals = new ArrayList();
                        keyVals.add(keyVal.toString());
                        guidVsTableKey.put(objectGuid, keyVals);
                    }
                    // Each GUID's group UVH id from ObjectUVHCache is added to the caller's
                    // uniqueIdList once; null ids are skipped. For report 957,
                    // getReportGroupResultRows passes this list to LinkedAttributesUtil.
                    final Long uvhId = ObjectUVHCache.getInstance().getGroupUVH(objectGuid); 
                    if(uvhId != null && !uniqueIdList.contains(uvhId)){
                        uniqueIdList.add(uvhId);
                    }
                }

            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        // These puts run after the catch, so partial content is still returned after a failure.
        // The Hashtable is stored as a JSON object, and the caller turns it back into a Hashtable
        // with FcJSONUtility.JSONObjectToHash.
        resultJSON.put("resultRowMap", resultRowMap);
        resultJSON.put("primaryColumnList", primColList);
        resultJSON.put("primaryColumnValues", primColIdVsValue);
        resultJSON.put("count", count);
        resultJSON.put("guidVsTableKey", guidVsTableKey);
        resultJSON.put("scrollProps", scrollProps);
        return resultJSON;
    }

    /**
     * Fills multi-valued values for relational columns into multipleValuesSids. For each distinct
     * TABLE_NAME among attributes whose RELATIONAL_TYPE is not 0, except the memberOf tables and
     * ADSMGroupMembers, it selects the rows whose OBJECT_GUID is a key of guidVsTablekey, ANDed
     * with criteria when one is given. Each row's column values are then appended under every
     * table-key value mapped from that row's GUID.
     */
    public static void getMultipleValues(final JSONArray attributeList, final JSONObject multipleValuesSids, final String tableKey, Criteria criteria, final Hashtable guidVsTablekey) {
        try {
            // checkList makes sure each table is queried only once, even when several attributes
            // come from it. ReportResultUtil.getTableAttributes gathers all of that table's
            // attributes, and they are handled in that single pass.
            final ArrayList checkList = new ArrayList();
            for (int i = 0; i < attributeList.length(); i++) {
                final JSONObject attributeProp = attributeList.getJSONObject(i);
                final Integer relationalType = (Integer) attributeProp.get("RELATIONAL_TYPE");
                if (!relationalType.equals(new Integer(0))) {
                    final String tableName = attributeProp.getString("TABLE_NAME");
                    final String columnName = attributeProp.getString("ATTRIB_COLUMN_NAME");
                    final Integer attributeId = (Integer) attributeProp.get("ATTRIB_ID");
                    if (!checkList.contains(tableName) && !LinkedAttributesUtil.MEMBEROF_TABLES.contains(tableName) && !tableName.equalsIgnoreCase("ADSMGroupMembers")) {
                        final ArrayList tableValues = ReportResultUtil.getTableAttributes(attributeList, tableName);
                        final SelectQuery sq = new SelectQueryImpl(new Table(tableName));
                        // The GUID array is rebuilt from the Hashtable keys for each table, so
                        // every table is queried with the same GUID set.
                        final Object[] guids = new Object[guidVsTablekey.size()];
                        int j = 0;
                        final Enumeration e = guidVsTablekey.keys();
                        while (e.hasMoreElements()) {
                            guids[j] = e.nextElement();
                            j++;
                        }
                        Criteria crit = null;
                        // A caller-supplied criteria is ANDed with the GUID match.
                        // getReportGroupResultRows passes null, so only the GUID match applies
                        // there.
                        if (criteria == null) {
                            crit = new Criteria(Column.getColumn(tableName, "OBJECT_GUID"), guids, 8);
                        } else {
                            crit = criteria.and(new Criteria(Column.getColumn(tableName, "OBJECT_GUID"), guids, 8));
                        }

                        sq.setCriteria(crit);
                        sq.addSelectColumn(Column.getColumn(tableName, "*"));

                        final DataObject dataObj = CommonUtil.getPersistence().get(sq);
                        if (dataObj.isEmpty() == false) {
                            final Iterator it = dataObj.getRows(tableName);
                            while (it.hasNext()) {
                                final Row r = (Row) it.next();
                                final String s = (String) r.get("OBJECT_GUID");
                                // The row's GUID selects its list of table-key values, and the row
                                // is applied to each of them. Every such key must already have a
                                // holder in multipleValuesSids, as getGroupResultRows creates when
                                // relation types exist. A missing holder makes getJSONObject
                                // throw, and the outer catch ends the whole fill.
                                final ArrayList uniqueKeyVals = (ArrayList) guidVsTablekey.get(s);
                                for (int l = 0; l < uniqueKeyVals.size(); l++) {
                                    final JSONObject attributeIds = multipleValuesSids.getJSONObject(String.valueOf(uniqueKeyVals.get(l)));
                                    for (int k = 0; k < tableValues.size(); k++) {
                                        final Properties props = (Properties) tableValues.get(k);
                                        final String attribIdStr = Integer.toString((Integer) props.get("ATTRIB_ID"));
                                        // Starts from a fresh holder with no more-link, an empty
                                        // list and an empty string. If this key already has values
                                        // for the attribute, appending continues on the existing
                                        // holder instead.
                                        JSONObject values = new JSONObject();
                                        values.put("isMoreLinkExists", false);
                                        values.put("valuesList", new JSONArray());
                                        values.put("valuesStr", "");
                                        if (attributeIds.has(attribIdStr)) {
                                            values = attributeIds.getJSONObject(attribIdStr);
                                        }
                                        // Null or empty column values are skipped and do not count
                                        // toward the five-value display limit.
                                        String value = (String) r.get((String) props.get("COLUMN_NAME"));
                                        if (value == null || value.equalsIgnoreCase("")) {
                                            continue;
                                        }
                                        // Values of attribute 2031 are rewritten by
                                        // StrUtil.getCanonicalFormDN before they are stored.
                                        if (attribIdStr.equalsIgnoreCase("2031")) {
                                            value = StrUtil.getCanonicalFormDN(value);
                                        }
                                        final JSONArray valuesList = values.getJSONArray("valuesList");
                                        // Only the first five values go into the "; "-joined
                                        // valuesStr. From the sixth value on, isMoreLinkExists
                                        // becomes true and valuesStr stays fixed, but every value
                                        // is still appended to valuesList. For example, values a
                                        // to f give valuesStr "a; b; c; d; e", a six-item list and
                                        // isMoreLinkExists true.
                                        if (valuesList.length() < 5) {
                                            String valuesStr = values.getString("valuesStr");
                                            if (valuesStr.equalsIgnoreCase("")) {
                                                valuesStr = value;
                                            } else {
                                                valuesStr = valuesStr + "; " + value;
                                            }
                                            values.put("valuesStr", valuesStr);
                                        } else {
                                            values.put("isMoreLinkExists", true);
                                        }
                                        valuesList.put(value);
                                        values.put("valuesList", valuesList);
                                        // The holder records TABLE_NAME, the GUID, and the
                                        // ATTRIB_COLUMN_NAME of the attribute that triggered this
                                        // table's query. It is then put back under the attribute
                                        // id string.
                                        values.put("TABLE_NAME", tableName);
                                        values.put("COLUMN_NAME", columnName);
                                        values.put("OBJECT_GUID", s);
                                        attributeIds.put(attribIdStr, values);
                                    }
                                }
                            }
                        }
                        checkList.add(tableName);
                    }
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Entry point for a grouped report page. It resolves the tab's object class and the view's
     * primary columns, builds the combined filter, and picks the row key for the report. It then
     * counts, and for a non-zero count fetches the grouped page and the multi-valued data.
     * uniqueColumn and count are set once those steps are reached. resultRows, primaryColumnList,
     * primaryColumnValues, multipleValuesSids and scrollProps are added only for a non-zero count.
     * Failures leave whatever was already set.
     */
    public static JSONObject getReportGroupResultRows(final Long loginId, final Integer reportId, final Long generationId, final JSONObject reqParams, final HttpServletRequest request) {
        JSONObject resultTable = new JSONObject();
        try {
            String objectClass = null;
            final Row reportRow = ReportHandler.getReportDetailsRow(reportId);
            // reqParams.tabId must be an Integer object id; get throws when it is missing, and the
            // still-empty result is returned. The object class becomes the PERMISSION_TYPE that is
            // searched. "NTFS" in any case is mapped to "folder", and other classes are used as
            // returned.
            final Integer objectId = (Integer) reqParams.get("tabId");
            if (objectId != null) {
                final ObjectClass objClass = DirectoryObjectAPI.getInstance().getObjectClass(objectId);
                objectClass = objClass.getObjectClass();
            }
            if (objectClass.equalsIgnoreCase("NTFS")) {
                objectClass = "folder";
            }
            final Long viewId = Long.parseLong(reqParams.get("viewId").toString());
            // viewId may be any JSON value whose text parses as a long. When the view has no
            // primary-column config, the empty object from getPrimaryViewColumn makes the next
            // getJSONObject throw, and the method returns an empty result.
            final JSONObject primaryColumn = getPrimaryViewColumn(reportId, viewId, objectId);
            final JSONObject primUniqueCol = primaryColumn.getJSONObject("primaryUniqueColumn");
            final JSONObject primValueCol = primaryColumn.getJSONObject("primaryValueColumn");
            final JSONArray primColArray = new JSONArray();
            primColArray.put(primUniqueCol);
            primColArray.put(primValueCol);

            JSONArray attributeList = reqParams.getJSONArray("columns");
            final JSONObject pageNavigateData = reqParams.getJSONObject("pageNavigateData");
            boolean isRelationTypeExists = false;
            Hashtable<String,ArrayList<JSONObject>>linkedAttributes = new Hashtable<>();
            // The column scan does two things. Columns whose LDAP name is member, memberOf or
            // directReports (compared ignoring case) are grouped by that name for
            // LinkedAttributesUtil. Any column with RELATIONAL_TYPE 1 turns on per-row holders in
            // multipleValuesSids.
            for (int i = 0; i < attributeList.length(); i++) {
                final JSONObject attributeProp = (JSONObject) attributeList.get(i);
                final String tableName = (String) attributeProp.get("TABLE_NAME");
                final String ldapName = (String) attributeProp.get("ATTRIB_LDAP_NAME");
                final Integer relationalType = (Integer) attributeProp.get("RELATIONAL_TYPE");

                if ("member".equalsIgnoreCase(ldapName) || "memberOf".equalsIgnoreCase(ldapName) || "directReports".equalsIgnoreCase(ldapName)) {
                    ArrayList<JSONObject> attribList = linkedAttributes.get(ldapName);
                    if(attribList == null){
                        attribList = new ArrayList<JSONObject>();
                        linkedAttributes.put(ldapName,attribList);
                    }
                    attribList.add(attributeProp);                    
                }
                if (relationalType.equals(new Integer(1))) {
                    isRelationTypeExists = true;
                }
            }

            ESQueryBuilder queryBuilder = null;
            // Filters are ANDed in a fixed order: column search, then trustee filter, then summary
            // filter. Each is optional, and the first one present seeds queryBuilder.
            final ESQueryBuilder colSearchQueryBuilder = getColumnSearchQueryBuilders(attributeList, reqParams);
            if (colSearchQueryBuilder != null) {
                queryBuilder = colSearchQueryBuilder;
            }
            if (reqParams.has("rvcFilter") && reqParams.getJSONObject("rvcFilter").length() != 0) {
                // generationId is written into the caller's reqParams before the trustee filter is
                // built, so the request object carries it from here on.
                reqParams.put("generationId", generationId);
                final ESQueryBuilder reportFilterQueryBuilder = getReportFilterQueryBuilders(reportId, reqParams);
                if (reportFilterQueryBuilder != null) {
                    if (queryBuilder != null) {
                        queryBuilder = ESQueryBuilder.getESQueryBuilder(queryBuilder, reportFilterQueryBuilder, "AND");
                    } else {
                        queryBuilder = reportFilterQueryBuilder;
                    }
                }
            }
            // A summary filter applies only when FILTER_ID is present and positive.
            // SummaryViewHandler turns its FILTER_CRITERIA_ID into a flag id, which is matched
            // against CRITERIA_FLAG with the same LOGICAL_AND_EQUAL construction as
            // getFilterCriteriaCount. FILTER_CRITERIA_ID may be absent, in which case null is
            // passed on.
            if (reqParams.has("summaryFilter")) {
                final JSONObject summaryFilter = reqParams.getJSONObject("summaryFilter");
                Long filterId = null;
                Long filterCriId = null;
                if (summaryFilter.has("FILTER_ID")) {
                    filterId = summaryFilter.getLong("FILTER_ID");
                }
                if (summaryFilter.has("FILTER_CRITERIA_ID")) {
                    filterCriId = summaryFilter.getLong("FILTER_CRITERIA_ID");
                }
                if (filterId != null && filterId > 0) {
                    final Long criteriaFlagId = SummaryViewHandler.getFilterCriteriaFlagId(filterCriId);
                    final Map<String, Object> params = new HashMap<>();
                    params.put("FIELD_NAME", "CRITERIA_FLAG");
                    params.put("FILTER_VALUE", criteriaFlagId);
                    final ArrayList args = new ArrayList();
                    args.add("doc[params.FIELD_NAME].value");
                    args.add("params.FILTER_VALUE");
                    args.add("params.FILTER_VALUE");
                    final ESQueryBuilder filterQueryBuilder = new ESQueryBuilder("LOGICAL_AND_EQUAL", args, params);
                    if (queryBuilder != null) {
                        queryBuilder = ESQueryBuilder.getESQueryBuilder(queryBuilder, filterQueryBuilder, "AND");
                    } else {
                        queryBuilder = filterQueryBuilder;
                    }
                }
            }
            // The row key depends on the report. Ids 44–50, 53 and 55–57 use OBJECT_ID, 801 uses
            // SHARE_ID and 951 uses UNIQUE_ID. All others, 957 included, use OBJECT_GUID. For
            // example, report 47 keys rows by OBJECT_ID, and report 100 by OBJECT_GUID.
            String RESULT_TABLE_KEY = TABLE_KEY;
            if ((reportId >= 55 && reportId <= 57) 
                    || (reportId >= 44 && reportId <= 50)
                    || reportId == 53) {
                RESULT_TABLE_KEY = "OBJECT_ID";
            } else if (reportId == 801) {
                RESULT_TABLE_KEY = "SHARE_ID";
            } else if (reportId == 951) {
                RESULT_TABLE_KEY = "UNIQUE_ID";
            } else if (reportId == 957) {
                RESULT_TABLE_KEY = "OBJECT_GUID";
            }
            resultTable.put("uniqueColumn", RESULT_TABLE_KEY);
            // When no matching index exists, the result holds only uniqueColumn and a count of 0.
            final HashSet<String> indicesList = ESUtil.getExistingIndices("ntfspermissions");
            if (indicesList == null || indicesList.isEmpty()) {
                resultTable.put("count", 0L);
                return resultTable;
            }
            final String[] indices = indicesList.toArray(new String[indicesList.size()]);
            final Long count = getGroupResultCount(indices, generationId, objectClass, queryBuilder);
            resultTable.put("count", count);
            // Rows are fetched only for a non-zero count; for 0 the result holds only uniqueColumn
            // and count.
            if (count != null && count.intValue() != 0) {
                // The sort column is resolved in three steps: reqParams.sortAttribId first;
                // otherwise the report default, chosen while excluding the primary unique column;
                // and the default again if the chosen id is not among the requested columns. The
                // final id is written back into reqParams.
                final ArrayList<Integer> excludeAttribForSort = new ArrayList<>();
                excludeAttribForSort.add(primUniqueCol.getInt("ATTRIB_ID"));
                Integer sortAttributeId = reqParams.optInt("sortAttribId", -1);
                if (sortAttributeId.equals(new Integer(-1))) {
                    sortAttributeId = ReportAttributesUtil.getDefaultSortingProp(reportId, attributeList, excludeAttribForSort);
                }
                JSONObject sortAttributeProp = ListenerUtil.getAttributeProp(sortAttributeId, attributeList);
                if (sortAttributeProp == null) {
                    sortAttributeId = ReportAttributesUtil.getDefaultSortingProp(reportId, attributeList, excludeAttribForSort);
                    sortAttributeProp = ListenerUtil.getAttributeProp(sortAttributeId, attributeList);
                }
                reqParams.put("sortAttribId", sortAttributeId);
                // A client-supplied scrollProps is reused as the same object. It gets "count" set
                // to the total, for example 42, before the fetch.
                JSONObject scrollProps = new JSONObject();
                if (reqParams.has("scrollProps")) {
                    scrollProps = reqParams.getJSONObject("scrollProps");
                }
                scrollProps.put("count", count.intValue());
                final JSONObject multipleValuesSids = new JSONObject();
                ArrayList<Long>uniqueIdList = new ArrayList<>();
                // startIndex and range are cast to Integer, so they must arrive as JSON ints;
                // sortingOrder and primaryColumnSortOrder are read with getBoolean. A failure here
                // leaves only uniqueColumn and count in the result.
                final JSONObject result = getGroupResultRows(indices, generationId, objectClass, queryBuilder, attributeList, sortAttributeProp, reqParams.getBoolean("sortingOrder"), (Integer) pageNavigateData.get("startIndex"), (Integer) pageNavigateData.get("range"), multipleValuesSids, isRelationTypeExists, RESULT_TABLE_KEY, reportId, loginId, primaryColumn, reqParams.getBoolean("primaryColumnSortOrder"), scrollProps, uniqueIdList);
                
                JSONObject resultRowMap = result.has("resultRowMap") ? result.getJSONObject("resultRowMap") : new JSONObject();
                // guidVsTableKey comes back as a JSON object and is turned into a Hashtable again
                // for the value fill.
                final Hashtable guidVsTableKey = result.has("guidVsTableKey") ? FcJSONUtility.JSONObjectToHash(result.getJSONObject("guidVsTableKey")) : new Hashtable();
                
                // Report 957 with at least one GUID uses this class's getMultipleValues over
                // guidVsTableKey. When member, memberOf or directReports columns were requested,
                // it also calls LinkedAttributesUtil with the collected UVH ids. Other reports,
                // and 957 with no GUIDs, go to ReportResultUtil.getMultipleValues.
                if(reportId == 957 && !guidVsTableKey.isEmpty()){
                    getMultipleValues(attributeList, multipleValuesSids, RESULT_TABLE_KEY, null, guidVsTableKey);
                    if(!linkedAttributes.isEmpty()){
                        LinkedAttributesUtil.getValuesForNTFSReport(loginId, guidVsTableKey, linkedAttributes, multipleValuesSids, uniqueIdList, true);
                    }
                }else{
                    ReportResultUtil.getMultipleValues(attributeList, multipleValuesSids, RESULT_TABLE_KEY, null);
                }
                
                resultTable.put("resultRows", resultRowMap);
                resultTable.put("primaryColumnList", result.has("primaryColumnList") ? result.getJSONArray("primaryColumnList") : new JSONArray());
                resultTable.put("primaryColumnValues", result.has("primaryColumnValues") ? result.getJSONObject("primaryColumnValues") : new JSONObject());
                resultTable.put("multipleValuesSids", multipleValuesSids);
                resultTable.put("scrollProps", result.has("scrollProps") ? result.getJSONObject("scrollProps") : new JSONObject());
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return resultTable;
    }

    /**
     * Counts documents for a generation and permission type whose CRITERIA_FLAG passes the
     * LOGICAL_AND_EQUAL test against filterFlagId, ANDed with the optional extra query. The three
     * args are script expressions: the document's CRITERIA_FLAG value, and then the filter value
     * twice, all reached through params. The result is 0 on failure.
     */
    public static Long getFilterCriteriaCount(final String[] indices, final Long generationId, final String permissionType, final ESQueryBuilder queryBuilder, final Long filterFlagId) {
        Long count = 0L;
        try {

            final Map<String, Object> params = new HashMap<>();
            params.put("FIELD_NAME", "CRITERIA_FLAG");
            params.put("FILTER_VALUE", filterFlagId);
            final ArrayList args = new ArrayList();
            args.add("doc[params.FIELD_NAME].value");
            args.add("params.FILTER_VALUE");
            args.add("params.FILTER_VALUE");

            final ESQueryBuilder filterQueryBuilder = new ESQueryBuilder("LOGICAL_AND_EQUAL", args, params);

            final ESSearchRetriever esSearchRetriever = new ESSearchRetriever(indices);
            ESQueryBuilder resultQueryBuilder = new ESQueryBuilder("GENERATION_ID", generationId, Integer.valueOf(0));
            resultQueryBuilder = ESQueryBuilder.getESQueryBuilder(resultQueryBuilder, new ESQueryBuilder("PERMISSION_TYPE", permissionType, Integer.valueOf(0)), "AND");
            if (queryBuilder != null) {
                resultQueryBuilder = ESQueryBuilder.getESQueryBuilder(resultQueryBuilder, queryBuilder, "AND");
            }
            resultQueryBuilder = ESQueryBuilder.getESQueryBuilder(resultQueryBuilder, filterQueryBuilder, "AND");
            esSearchRetriever.setQuery(resultQueryBuilder.getQueryBuilder());
            count = esSearchRetriever.getResultCount();

        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return count;
    }

    /**
     * Computes the summary dashboard. For each tab in the report's summary filters it resolves the
     * permission type, builds the trustee filter when one is given, and stores a COUNT in every
     * filter object. The filters array from SummaryViewHandler is changed in place and returned;
     * any failure returns a new empty array instead.
     */
    public static JSONArray getSummaryDashBoardDetails(final JSONObject reqParam, final AdventNetResourceBundle rb) {
        try {
            final Integer reportId = reqParam.getInt("reportId");
            final Long generationId = reqParam.getLong("generationId");

            final HashSet<String> indicesList = ESUtil.getExistingIndices("ntfspermissions");
            final String[] indices = indicesList.toArray(new String[indicesList.size()]);
            final JSONArray filtersArray = SummaryViewHandler.getSummaryFilters(reportId, rb);
            for (int i = 0; i < filtersArray.length(); i++) {
                final JSONObject tabVsFilter = filtersArray.getJSONObject(i);
                final Integer tabId = tabVsFilter.getInt("TAB_ID");
                // tabId is written into the caller's reqParam on each pass, so after the loop it
                // holds the last tab's id.
                reqParam.put("tabId",tabId);
                final ObjectClass objClass = DirectoryObjectAPI.getInstance().getObjectClass(tabId);
                String objectClass = objClass.getObjectClass();
                // Here "NTFS" maps to "folder" and every other class maps to "share".
                // getReportGroupResultRows, by contrast, keeps non-NTFS classes as returned.
                if(objectClass.equalsIgnoreCase("NTFS")){
                    objectClass = "folder";
                }else{
                    objectClass = "share";
                }
                ESQueryBuilder queryBuilder = null;
                // The trustee filter depends only on reportId and reqParam, so every tab gets an
                // equal one.
                if (reqParam.has("rvcFilter") && reqParam.getJSONObject("rvcFilter").length() != 0) {
                    final ESQueryBuilder reportFilterQueryBuilder = getReportFilterQueryBuilders(reportId, reqParam);
                    if (reportFilterQueryBuilder != null) {
                        queryBuilder = reportFilterQueryBuilder;
                    }
                }
                // Each filter object needs numeric FILTER_ID and FILTER_CRITERIA_ID; if getLong
                // throws, the whole method returns an empty array. The criteria id is mapped to a
                // flag value, and the count under that flag becomes COUNT.
                final JSONArray filterObjs = tabVsFilter.getJSONArray("FILTER");
                for (int j = 0; j < filterObjs.length(); j++) {
                    final JSONObject filterObj = filterObjs.getJSONObject(j);
                    final Long filterId = filterObj.getLong("FILTER_ID");
                    final Long filterCriId = filterObj.getLong("FILTER_CRITERIA_ID");
                    final Long filterCriterFlagValue = SummaryViewHandler.getFilterCriteriaFlagId(filterCriId);
                    filterObj.put("COUNT", getFilterCriteriaCount(indices, generationId, objectClass, queryBuilder, filterCriterFlagValue));
                }
            }
            logger.log(Level.FINE, "Filter count of Permissions : " + filtersArray.toString());
            return filtersArray;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return new JSONArray();
    }

    /**
     * Adapter for Properties-based column lists. It reads searchText, searchCriteriaType and
     * matchingCriteria with the same defaults as the JSONArray overload and delegates with no
     * column renaming.
     */
    public static ESQueryBuilder getColumnSearchQueryBuilders(final ArrayList totalColumnList, final JSONObject reqParams) {
        ESQueryBuilder resultantQueryBuilder = null;
        try {
            final JSONObject searchTextJson = (reqParams.has("searchText")) ? reqParams.getJSONObject("searchText") : null;
            final JSONObject searchCriteriaType = (reqParams.has("searchCriteriaType")) ? reqParams.getJSONObject("searchCriteriaType") : new JSONObject();
            final String matchingCriteria = reqParams.has("matchingCriteria") ? reqParams.getString("matchingCriteria") : "AND";

            resultantQueryBuilder = getColumnSearchQueryBuilders(totalColumnList, searchTextJson, searchCriteriaType, matchingCriteria, null);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return resultantQueryBuilder;
    }

    /**
     * Follows the same rules as the JSONArray overload, but the columns are Properties.
     * colRelplaceProp can rename the key looked up in searchTextJson and searchCriteriaType, while
     * the query still targets the column's own FIELD_NAME.
     */
    public static ESQueryBuilder getColumnSearchQueryBuilders(final ArrayList totalColumnList, final JSONObject searchTextJson, final JSONObject searchCriteriaType, final String matchingCriteria, final Properties colRelplaceProp) {
        ESQueryBuilder resultantQueryBuilder = null;
        try {
            if (searchTextJson != null && searchTextJson.length() > 0) {
                for (int i = 0; i < totalColumnList.size(); i++) {
                    Properties attributeProperties = (Properties) totalColumnList.get(i);
                    final Integer id = (Integer) attributeProperties.get("ATTRIB_ID");
                    final String table = (String) attributeProperties.get("TABLE_NAME");
                    final Integer relationalType = (Integer) attributeProperties.get("RELATIONAL_TYPE");
                    String attribColumnName = (String) attributeProperties.get("ATTRIB_COLUMN_NAME");
                    final Integer dataHandlerType = ((Long) attributeProperties.get("DATA_HANDLER_TYPE")).intValue();
                    // With the mapping INPUT_DN -> PATH, for example, an INPUT_DN column reads
                    // searchTextJson["PATH"] and searches the INPUT_DN column's FIELD_NAME with
                    // that text.
                    if (colRelplaceProp != null && colRelplaceProp.containsKey(attribColumnName)) {
                        attribColumnName = colRelplaceProp.get(attribColumnName).toString();
                    }
                    if (!relationalType.equals(new Integer(1)) && searchTextJson.has(attribColumnName)) {
                        final String fieldName = (String) attributeProperties.get("FIELD_NAME");
                        try {
                            final String searchText = searchTextJson.getString(attribColumnName);
                            final Integer criteriaFlag = (searchCriteriaType.optInt(attribColumnName, -1) != -1) ? searchCriteriaType.getInt(attribColumnName) : 2;
                            if (searchText != null && !searchText.equalsIgnoreCase("")) {
                                ESQueryBuilder queryBuilder;
                                if (dataHandlerType == 6) {
                                    if (searchText.equalsIgnoreCase("true")) {
                                        queryBuilder = new ESQueryBuilder(fieldName, "true", Integer.valueOf(0));
                                    } else if (searchText.equalsIgnoreCase("false")) {
                                        queryBuilder = new ESQueryBuilder(fieldName, "false", Integer.valueOf(0));
                                    } else {
                                        queryBuilder = new ESQueryBuilder(fieldName, searchText, criteriaFlag);
                                    }
                                } else if ((dataHandlerType == 7 || dataHandlerType == 10) && criteriaFlag == 2) {
                                    // Path values are searched without backslash de-escaping
                                    queryBuilder = new ESQueryBuilder(fieldName, searchText, Integer.valueOf(0));
                                } else {
                                    queryBuilder = new ESQueryBuilder(fieldName, EscapeUtil.deEscapeBackslash(searchText, fieldName), criteriaFlag);
                                }
                                if (resultantQueryBuilder == null) {
                                    resultantQueryBuilder = queryBuilder;
                                } else {
                                    resultantQueryBuilder = ESQueryBuilder.getESQueryBuilder(resultantQueryBuilder, queryBuilder, matchingCriteria.equalsIgnoreCase("AND") ? "AND" : "OR");
                                }
                            }
                        } catch (final JSONException ex) {
                            ex.printStackTrace();
                        }
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return resultantQueryBuilder;
    }

    /**
     * Properties-based variant used for ACE rows. It writes UI-customized values keyed by the
     * Integer attribute id and skips columns with RELATIONAL_TYPE 1 and the NTFS_PERMISSION
     * column. It passes only the attribute id and the value to ListenerUtil.getUICustomizedValues.
     */
    public static void fillResult(Map resultMap, Hashtable result, ArrayList attributeList) {
        // The null check sits in the loop condition, so a null list writes nothing.
        for (int i = 0; attributeList != null && i < attributeList.size(); i++) {
            try {
                Properties attributeProperties = (Properties) attributeList.get(i);
                final Integer relationalType = (Integer) attributeProperties.get("RELATIONAL_TYPE");
                if (!relationalType.equals(new Integer(1))) {
                    final String columnName = attributeProperties.getProperty("ATTRIB_COLUMN_NAME");
                    final String fieldName = attributeProperties.getProperty("FIELD_NAME");
                    if (columnName.equalsIgnoreCase("NTFS_PERMISSION")) {
                        continue;
                    }
                    final Integer attributeId = (Integer) attributeProperties.get("ATTRIB_ID");
                    if (resultMap.get(fieldName) != null) {
                        final Object obj = resultMap.get(fieldName);
                        result.put(attributeId, ListenerUtil.getUICustomizedValues(attributeId, obj));
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Counts ACE documents in the ntfspermissions index for a generation and permission type plus
     * the optional query. The count is narrowed to int with intValue, and a failure gives 0.
     */
    public static Integer getACERowsCount(final Long generationId, final String permissionType, ESQueryBuilder queryBuilder) {
        Integer count = 0;
        try {
            final ESSearchRetriever esSearchRetriever = new ESSearchRetriever("ntfspermissions", true);
            ESQueryBuilder resultQueryBuilder = new ESQueryBuilder("GENERATION_ID", generationId, Integer.valueOf(0));
            resultQueryBuilder = ESQueryBuilder.getESQueryBuilder(resultQueryBuilder, new ESQueryBuilder("PERMISSION_TYPE", permissionType, Integer.valueOf(0)), "AND");
            if (queryBuilder != null) {
                resultQueryBuilder = ESQueryBuilder.getESQueryBuilder(resultQueryBuilder, queryBuilder, "AND");
            }
            esSearchRetriever.setQuery(resultQueryBuilder.getQueryBuilder());
            count = (esSearchRetriever.getResultCount()).intValue();

        } catch (Exception e) {
            e.printStackTrace();
        }
        return count;
    }

    /**
     * Fetches one page of ACE hits as Hashtables keyed by Integer attribute id, plus the table key
     * and, for report 957, OBJECT_GUID. Before searching, it rewrites RELATIONAL_TYPE in the
     * caller's attribute Properties, and those changes remain after the call. For report 957 it
     * then fills member values into multipleValuesSids. It returns null if the search fails before
     * the list is created.
     */
    public static ArrayList getACERows(final AbstractListener listener, final Long generationId, final String permissionType, final ArrayList attributeList, final Properties attributeProp, final boolean ascending, final int startIndex, final int numOfObjects, final Hashtable multipleValuesSids, ESQueryBuilder queryBuilder, final String tableKey, JSONObject scrollProps) {
        ArrayList list = null;
        try {
            boolean relationalTypePresent = false;
            for (int i = 0; i < attributeList.size(); i++) {
                Properties attributeProperties = (Properties) attributeList.get(i);
                final Integer relationalType = (Integer) attributeProperties.get("RELATIONAL_TYPE");
                final String ldapName = (String) attributeProperties.get("ATTRIB_LDAP_NAME");
                // A relational member column marks that per-row member holders are needed. Any
                // other column with no TABLE_NAME, or with RELATIONAL_TYPE 1, is set to 0 so
                // fillResult reads it as a plain field. For example, a memberOf column of type 1
                // becomes type 0 and is read directly from the hit.
                if (relationalType.equals(new Integer(1)) && ldapName.equalsIgnoreCase("member")) {
                    relationalTypePresent = true;
                } else {
                    final String table = attributeProperties.getProperty("TABLE_NAME");
                    if (table == null || relationalType.equals(new Integer(1))) {
                        attributeProperties.put("RELATIONAL_TYPE", new Integer(0));
                    }
                }
            }
            // listener.onClickText supplies the extra attributes fetched with each row;
            // fillOnClickText later formats them into the row.
            final ArrayList onClickTextAttributeList = ReportResultUtil.getOnClickTextAttributes(listener.onClickText);

            final ESSearchRetriever esSearchRetriever = new ESSearchRetriever("ntfspermissions", true);
            ESQueryBuilder resultQueryBuilder = new ESQueryBuilder("GENERATION_ID", generationId, Integer.valueOf(0));
            resultQueryBuilder = ESQueryBuilder.getESQueryBuilder(resultQueryBuilder, new ESQueryBuilder("PERMISSION_TYPE", permissionType, Integer.valueOf(0)), "AND");
            if (queryBuilder != null) {
                resultQueryBuilder = ESQueryBuilder.getESQueryBuilder(resultQueryBuilder, queryBuilder, "AND");
            }
            esSearchRetriever.setQuery(resultQueryBuilder.getQueryBuilder());
            // A sort field is added only when a sort attribute with a FIELD_NAME is given;
            // otherwise no sort field is set.
            if (attributeProp != null && attributeProp.getProperty("FIELD_NAME") != null) {
                esSearchRetriever.addSortField(attributeProp.getProperty("FIELD_NAME"), ascending);
            }
            esSearchRetriever.setRange(startIndex, numOfObjects);
            esSearchRetriever.setSearchAfterObjs(scrollProps);
            final ArrayList<Map<String, Object>> resultList = esSearchRetriever.searchAndRetrieveAsList();
            scrollProps = esSearchRetriever.getSearchAfter();
            list = new ArrayList();
            for (int i = 0; i < resultList.size(); i++) {
                final Map<String, Object> resultMap = resultList.get(i);
                final Hashtable resultTable = new Hashtable();
                fillResult(resultMap, resultTable, attributeList);
                fillResult(resultMap, resultTable, onClickTextAttributeList);
                if (resultMap.get(tableKey) != null) {
                    resultTable.put(tableKey, resultMap.get(tableKey));
                }
                // For report 957 the hit's OBJECT_GUID is copied into each row, so hits must carry
                // it, because Hashtable.put rejects a null value. When a member column exists, the
                // GUID also keys an empty Hashtable in multipleValuesSids for the member fill
                // below.
                if (listener.reportId.intValue() == 957) {
                    final Object objGuid = resultMap.get("OBJECT_GUID");
                    resultTable.put("OBJECT_GUID", objGuid);
                    if (relationalTypePresent) {
                        multipleValuesSids.put(objGuid, new Hashtable());
                    }
                }

                ReportResultUtil.fillOnClickText(listener.onClickText, resultTable);
                list.add(resultTable);
            }
        } catch (final Exception e) {
            e.printStackTrace();
        }
        // This block sits after the try, so it also runs when the search failed. It collects the
        // member columns, and ReportHandler fills their values into multipleValuesSids keyed by
        // OBJECT_GUID. The map is then passed to ReportResultUtil.getCustomizedMultipleValues.
        if (listener.reportId.intValue() == 957) {
            final ArrayList attribList = new ArrayList();
            for (int i = 0; i < attributeList.size(); i++) {
                Properties attributeProperties = (Properties) attributeList.get(i);
                final String ldap = (String) attributeProperties.get("ATTRIB_LDAP_NAME");
                if (ldap.equalsIgnoreCase("member")) {
                    attribList.add(attributeProperties);
                }
            }
            ReportHandler.getMultipleValues(attribList, multipleValuesSids, "OBJECT_GUID", null);
            ReportResultUtil.getCustomizedMultipleValues(multipleValuesSids);
        }
        return list;
    }

    /**
     * Builds, but does not run, a grouped retriever that buckets one input's hits by the primary
     * value column and, when it differs, by the primary unique column. Trustee-based reports match
     * PATH against the folder paths resolved for inputId; others match INPUT_ID exactly. Buckets
     * are sorted ascending by the value column, and getPrimaryColumValues is the method that runs
     * the retriever.
     */
    public static ESSearchRetriever getPrimaryColumRetriever(final String indexPattern, final Long generationId, final String permissionType, final Long inputId, ESQueryBuilder queryBuilder, final JSONObject primaryColumn, final boolean primaryColumnSortOrder, final boolean isTrusteeBasedReport) throws Exception {
        final String primUniqueCol = primaryColumn.getJSONObject("primaryUniqueColumn").getString("FIELD_NAME");
        final String primValueCol = primaryColumn.getJSONObject("primaryValueColumn").getString("FIELD_NAME");
        final List<String> groupByCols = new ArrayList<>();
        groupByCols.add(primValueCol);
        // Value column first: unique U and value V give [V, U]. When the two names are equal
        // ignoring case, only [V] is used.
        if (!primUniqueCol.equalsIgnoreCase(primValueCol)) {
            groupByCols.add(primUniqueCol);
        }
        final ESSearchRetriever esSearchRetriever = new ESSearchRetriever(indexPattern);
        ESQueryBuilder resultQueryBuilder = new ESQueryBuilder("GENERATION_ID", generationId, Integer.valueOf(0));
        resultQueryBuilder = ESQueryBuilder.getESQueryBuilder(resultQueryBuilder, new ESQueryBuilder("PERMISSION_TYPE", permissionType, Integer.valueOf(0)), "AND");
        if (isTrusteeBasedReport) {
            // Filter by the folder paths of the trustee
            final ArrayList<Long> trusteeIds = new ArrayList();
            trusteeIds.add(inputId);
            final ArrayList<String> folderPathList = ReportResultUtil.getResultantFolderPathList(trusteeIds);
            final String[] paths = folderPathList.toArray(new String[folderPathList.size()]);
            resultQueryBuilder = ESQueryBuilder.getESQueryBuilder(resultQueryBuilder, new ESQueryBuilder("PATH", paths, Integer.valueOf(8)), "AND");
        } else {
            resultQueryBuilder = ESQueryBuilder.getESQueryBuilder(resultQueryBuilder, new ESQueryBuilder("INPUT_ID", inputId, Integer.valueOf(0)), "AND");
        }
        if (queryBuilder != null) {
            resultQueryBuilder = ESQueryBuilder.getESQueryBuilder(resultQueryBuilder, queryBuilder, "AND");
        }
        esSearchRetriever.setQuery(resultQueryBuilder.getQueryBuilder());
        esSearchRetriever.addSortField(primValueCol, true);
        esSearchRetriever.setGroupByColumns(groupByCols);

        return esSearchRetriever;
    }

    /**
     * Runs a grouped retriever. Per primary unique value it records the value column in
     * primaryColumnValues and the bucket COUNT in primColVsACESCount. primaryColumns keeps the
     * distinct unique values in bucket order. When two buckets share a unique value, the first
     * bucket's value text is kept, but the later count replaces the earlier one. For example,
     * buckets (A,"x",3) and (A,"y",2) give "x" and 2. Failures leave whatever was already filled.
     */
    public static void getPrimaryColumValues(final ESSearchRetriever esSearchRetriever, final JSONObject primaryColumn, final ArrayList primaryColumns, final Hashtable primaryColumnValues, final Hashtable primColVsACESCount) {
        try {
            final String primUniqueCol = primaryColumn.getJSONObject("primaryUniqueColumn").getString("FIELD_NAME");
            final String primValueCol = primaryColumn.getJSONObject("primaryValueColumn").getString("FIELD_NAME");
            final ArrayList<Map<String, Object>> resultList = esSearchRetriever.searchAndRetrieveGroupByResult();
            Map<String, Object> primaryColValues = new HashMap<>();
            for (int i = 0; i < resultList.size(); i++) {
                final Map<String, Object> bucket = resultList.get(i);
                primaryColValues = (Map<String, Object>) bucket.get("COLUMN_VALUES");
                final Long aceCount = (Long) bucket.get("COUNT");
                final String primCol = (String) primaryColValues.get(primUniqueCol);
                final String primColVal = (String) primaryColValues.get(primValueCol);
                if (!primaryColumns.contains(primCol)) {
                    primaryColumns.add(primCol);
                    primaryColumnValues.put(primCol, primColVal);
                }
                primColVsACESCount.put(primCol, aceCount.intValue());
            }
        } catch (final Exception ex) {
            ex.printStackTrace();
        }

    }

    /**
     * Builds, without running, a retriever for one input's rows within the given primary groups.
     * It uses the same generation, permission-type and trustee/input filters as
     * getPrimaryColumRetriever, plus the optional query and a match of primUniqueCol against
     * uniqueColList, sorted by sortFieldName. uniqueColList must not be empty. One entry gives an
     * exact match with flag 0, more give an array match with flag 8, and an empty list makes
     * get(0) throw out of the method.
     */
    public static ESSearchRetriever getSubReportESRetriever(final String indexPattern, final Long generationId, final String permissionType, final Long inputId, final String primUniqueCol, final ArrayList uniqueColList, final ESQueryBuilder queryBuilder, final String sortFieldName, final boolean sortOrder, final boolean isTrusteeBasedReport) throws Exception {
        final ESSearchRetriever esSearchRetriever = new ESSearchRetriever(indexPattern);
        ESQueryBuilder resultQueryBuilder = new ESQueryBuilder("GENERATION_ID", generationId, Integer.valueOf(0));
        resultQueryBuilder = ESQueryBuilder.getESQueryBuilder(resultQueryBuilder, new ESQueryBuilder("PERMISSION_TYPE", permissionType, Integer.valueOf(0)), "AND");
        if (isTrusteeBasedReport) {
            // Filter by the folder paths of the trustee
            final ArrayList<Long> trusteeIds = new ArrayList();
            trusteeIds.add(inputId);
            final ArrayList<String> folderPathList = ReportResultUtil.getResultantFolderPathList(trusteeIds);
            final String[] paths = folderPathList.toArray(new String[folderPathList.size()]);
            resultQueryBuilder = ESQueryBuilder.getESQueryBuilder(resultQueryBuilder, new ESQueryBuilder("PATH", paths, Integer.valueOf(8)), "AND");
        } else {
            resultQueryBuilder = ESQueryBuilder.getESQueryBuilder(resultQueryBuilder, new ESQueryBuilder("INPUT_ID", inputId, Integer.valueOf(0)), "AND");
        }
        if (queryBuilder != null) {
            resultQueryBuilder = ESQueryBuilder.getESQueryBuilder(resultQueryBuilder, queryBuilder, "AND");
        }
        if (uniqueColList.size() > 1) {
            final String[] uniqueCols = new String[uniqueColList.size()];
            uniqueColList.toArray(uniqueCols);
            resultQueryBuilder = ESQueryBuilder.getESQueryBuilder(resultQueryBuilder, new ESQueryBuilder(primUniqueCol, uniqueCols, Integer.valueOf(8)), "AND");
        } else {
            resultQueryBuilder = ESQueryBuilder.getESQueryBuilder(resultQueryBuilder, new ESQueryBuilder(primUniqueCol, (String) uniqueColList.get(0), Integer.valueOf(0)), "AND");
        }
        esSearchRetriever.setQuery(resultQueryBuilder.getQueryBuilder());
        esSearchRetriever.addSortField(sortFieldName, sortOrder);
        return esSearchRetriever;
    }

    /**
     * Counts documents of one generation whose OBJECT_GUID is in guidList, ANDed with the optional
     * extra query; the result is 0 on failure.
     */
    public static Long getResultCount(final String[] indices, final Long generationId, ESQueryBuilder queryBuilder, final ArrayList guidList) {
        Long count = 0L;
        try {
            final ESSearchRetriever esSearchRetriever = new ESSearchRetriever(indices);
            ESQueryBuilder resultQueryBuilder = new ESQueryBuilder("GENERATION_ID", generationId, Integer.valueOf(0));
            resultQueryBuilder = ESQueryBuilder.getESQueryBuilder(resultQueryBuilder, new ESQueryBuilder("OBJECT_GUID", guidList.toArray(), Integer.valueOf(8)), "AND");
            if (queryBuilder != null) {
                resultQueryBuilder = ESQueryBuilder.getESQueryBuilder(resultQueryBuilder, queryBuilder, "AND");
            }
            esSearchRetriever.setQuery(resultQueryBuilder.getQueryBuilder());
            count = esSearchRetriever.getResultCount();
        } catch (final Exception ex) {
            ex.printStackTrace();
        }
        return count;
    }

    /**
     * Builds the permission listing for one folder GUID. It finds the generation, then counts and
     * pages the documents whose OBJECT_GUID is the folder's or the Everyone SID's GUID. It returns
     * them with totalCount, generatedTime, scrollProps and keyVsHierarchyValue. With no index it
     * returns totalCount 0 and an empty list; with no generation it returns only an empty list.
     * For isExport it ignores pageNavigateData, leaving startIndex -1 and range 0 for setRange.
     */
    public static Properties getFolderReportResult(final String guid, final String domainName, final Long loginId, final AdventNetResourceBundle rb, final JSONObject tablePropObj, final boolean isExport) {
        final Properties resultProp = new Properties();
        try {
            int startIndex = -1;
            int range = 0;
            Boolean ascending = true;
            String sortColumnName = "INPUT_DN";

            JSONObject searchObj = new JSONObject();
            JSONObject scrollProps = new JSONObject();
            JSONObject pageNavigation = new JSONObject();
            Long generationId = -1L;

            final HashSet<String> indicesList = ESUtil.getExistingIndices("ntfspermissions");
            if (indicesList == null || indicesList.isEmpty()) {
                // Without an index the result is a count of 0 and an empty "list".
                resultProp.put("totalCount", 0L);
                resultProp.put("list", new ArrayList());
                return resultProp;
            }

            if (tablePropObj.has("generationId")) {
                // A supplied generationId is cast to int and then widened, so it must be stored as
                // an Integer. A Long makes the cast throw, and the still-empty Properties is
                // returned. Without one, the most recent generation of the folder-permission
                // report for this login and domain is looked up.
                generationId = (long) (int) tablePropObj.get("generationId");
            } else {
                generationId = ReportHandler.getRecentlyGeneratedId(ReportsUtil.PERMISSION_FOR_FOLDER_REPORT_ID, loginId, domainName, ReportHandler.ADEXPLORER_OBJECT_GENERATION, 1L);
            }
            if (generationId == null || generationId.longValue() == -1L) {
                resultProp.put("list", new ArrayList());
                return resultProp;
            }

            // A requested sort column of PATH is ignored and INPUT_DN is kept; any other name
            // replaces the default. ascending must be stored as a Boolean.
            if (tablePropObj.has("columnName") && !tablePropObj.get("columnName").toString().equals("PATH")) {
                sortColumnName = tablePropObj.get("columnName").toString();
            }

            if (tablePropObj.has("ascending")) {
                ascending = (Boolean) tablePropObj.get("ascending");
            }
            if (tablePropObj.has("searchProp")) {
                searchObj = (JSONObject) tablePropObj.get("searchProp");
            }
            if (tablePropObj.has("pageNavigateData") && !isExport) {
                pageNavigation = (JSONObject) tablePropObj.get("pageNavigateData");
                startIndex = pageNavigation.getInt("startIndex");
                range = pageNavigation.getInt("range");
            }

            final String[] indices = indicesList.toArray(new String[indicesList.size()]);
            // Merges all column lists of the fileServerPermission explorer view, filtered by
            // skipFSMAttribLists. The merged list is used to resolve the sort attribute and to
            // build the column search, so the sort name must match one of its columns for
            // FIELD_NAME to be read.
            final Hashtable hash = ReportAttributeHandler.getInstance().getADExplorerViewAttributes("fileServerPermission");
            final ArrayList colList = new ArrayList();

            final Enumeration e = hash.keys();
            while (e.hasMoreElements()) {
                final Integer key = (Integer) e.nextElement();
                colList.addAll((ArrayList) hash.get(key));
            }
            ReportAttributeHandler.skipFSMAttribLists(colList);
            final Properties sortAttributeProp = ReportAttributesUtil.getAttributeProp(sortColumnName, colList);
            final String sortFieldName = (String) sortAttributeProp.get("FIELD_NAME");

            final Properties colReplaceProp = new Properties();
            //"INPUT_DN" column should be queried using PATH
            colReplaceProp.put("INPUT_DN", "PATH");
            // The folder's unique id from ObjectUVHCache is passed to the access-hierarchy lookup
            // together with guidVsAccessHierarchyMap and guidList. At this point guidList holds
            // only the folder GUID.
            final Long uvhId = ObjectUVHCache.getInstance().getUniqueId(guid);
            final ArrayList guidList = new ArrayList();
            guidList.add(guid);
            final Hashtable<String, ArrayList<ArrayList<String>>> guidVsAccessHierarchyMap = new Hashtable();
            LinkedAttributesUtil.getAccessHierarchyValues(uvhId, guidVsAccessHierarchyMap, guidList);
            //Getting permission entry using resource sid for everyone
            final String everyOneGuid = SidTableUtil.getGUIDFromSID("S-1-1-0", domainName);
            if (everyOneGuid != null) {
                guidList.add(everyOneGuid);
                final ArrayList innerlist = new ArrayList();
                innerlist.add(rb.getString("admp.workflow.assigningrule.everyone"));
                final ArrayList list = new ArrayList();
                list.add(innerlist);
                guidVsAccessHierarchyMap.put(everyOneGuid, list);
            }
            // Search text comes from searchProp with no criteria types and AND joining. Through
            // the INPUT_DN to PATH mapping, a PATH key in searchProp filters the INPUT_DN field.
            final ESQueryBuilder colSearchQueryBuilder = getColumnSearchQueryBuilders(colList, searchObj, new JSONObject(), "AND", colReplaceProp);
            // totalCount is stored before the generation details are read, so a later failure on
            // CREATION_TIME still leaves the count in the result. generatedTime uses the login's
            // date format.
            final Long count = getResultCount(indices, generationId, colSearchQueryBuilder, guidList);
            resultProp.put("totalCount", count);
            final Row row = ReportHandler.getGeneratedReportDetails(generationId, loginId);
            final Long time = (Long) row.get("CREATION_TIME");
            resultProp.put("generatedTime", DateTimeUtil.getDateFormat(loginId).format(new Date(time)));

            // Rows are fetched only for a non-zero count. The GUID and search filters are rebuilt
            // exactly as for the count, so the page and totalCount agree.
            if (count != null && count != 0) {
                final ESSearchRetriever esSearchRetriever = new ESSearchRetriever(indices, true);
                ESQueryBuilder resultQueryBuilder = new ESQueryBuilder("GENERATION_ID", generationId, Integer.valueOf(0));
                resultQueryBuilder = ESQueryBuilder.getESQueryBuilder(resultQueryBuilder, new ESQueryBuilder("OBJECT_GUID", guidList.toArray(), Integer.valueOf(8)), "AND");
                if (colSearchQueryBuilder != null) {
                    resultQueryBuilder = ESQueryBuilder.getESQueryBuilder(resultQueryBuilder, colSearchQueryBuilder, "AND");
                }
                if (tablePropObj.has("scrollProps")) {
                    scrollProps = (JSONObject) tablePropObj.get("scrollProps");
                }
                // scrollProps, taken from tablePropObj when given, gets the total count before it
                // is handed to the retriever. It is replaced by the retriever's search-after state
                // afterwards.
                scrollProps.put("count", count.intValue());
                esSearchRetriever.setQuery(resultQueryBuilder.getQueryBuilder());
                esSearchRetriever.setRange(startIndex, range);
                esSearchRetriever.addSortField(sortFieldName, ascending);
                esSearchRetriever.setSearchAfterObjs(scrollProps);
                final ArrayList<Map<String, Object>> resultList = esSearchRetriever.searchAndRetrieveAsList();
                scrollProps = esSearchRetriever.getSearchAfter();
                // list holds the hit maps as the retriever returns them; no attribute formatting
                // is applied here, unlike the fillResult calls in the other row paths.
                resultProp.put("list", resultList);
                resultProp.put("keyVsHierarchyValue", guidVsAccessHierarchyMap);
                resultProp.put("scrollProps", scrollProps);
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return resultProp;
    }
}
