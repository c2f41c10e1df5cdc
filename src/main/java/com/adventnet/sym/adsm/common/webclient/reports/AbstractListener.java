package com.adventnet.sym.adsm.common.webclient.reports;

import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.reports.ReportHandler;

/** A report's listener: the report it lists rows of, and that report's on-click text. */
public abstract class AbstractListener {
    public Integer reportId;
    public String onClickText;

    protected AbstractListener(Integer reportId) throws Exception {
        this.reportId = reportId;
        Row report = ReportHandler.getReportDetailsRow(reportId);
        // A report with no details row leaves onClickText null, which the on-click helpers treat
        // as naming no attributes.
        this.onClickText = report == null ? null : (String) report.get("ONCLICK_TEXT");
    }
}
