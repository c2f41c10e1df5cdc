package com.adventnet.sym.adsm.common.server.automation.constants;

/** How a request was raised (WFRequest.REQUEST_MODE). */
public class AutomationConstants {
    /**
     * These are stored values of REQUEST_MODE, so changing one changes what stored rows mean.
     */
    public static final Long REQUEST_MANUAL_MODE = 1L;
    public static final Long REQUEST_SSP_API_MODE = 2L;
    public static final Long REQUEST_REST_API_MODE = 3L;
}
