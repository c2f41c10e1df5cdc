package com.adventnet.sym.adsm.common.webclient.reports;

/** The listener of a permission report, whose rows are the permission entries of the search index (ReportESUtil.getACERows). */
public class PermissionReportListener extends AbstractListener {

    /**
     * AbstractListener reads everything: the report's id and the report's on-click text.
     */
    public PermissionReportListener(Integer reportId) throws Exception {
        super(reportId);
    }
}
