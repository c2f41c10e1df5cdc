/*
 * Runs the time delay block through BlockRunner with a single timeDelay input given in seconds.
 * One test times the call by the wall clock and expects success, audit status 2 and the seconds
 * echoed back in the props. The other expects a value that is not a number to fail with audit
 * status 3 and a message that names that value.
 */
package com.adventnet.sym.adsm.common.webclient.automation.orchestration.actions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.manageengine.ads.fw.incident.imworkflow.actions.BlockRunner;

import java.util.HashMap;
import java.util.Properties;

import org.json.JSONObject;
import org.junit.Test;

public class IMTimeDelayHandlerTest {

    private JSONObject run(String timeDelay, Properties status) throws Exception {
        HashMap<String, String> input = new HashMap<String, String>();
        input.put("timeDelay", timeDelay);
        return BlockRunner.run(IMTimeDelayHandler.class.getName(), input, status).getExecutionAudit().get(0);
    }

    @Test
    public void waitsTheGivenSecondsThenSucceeds() throws Exception {
        Properties status = new Properties();
        long start = System.currentTimeMillis();
        JSONObject audit = run("1", status);
        // Only a lower bound of 1000 ms for a delay of 1 is checked; there is no upper limit on
        // how long the wait may take.
        assertTrue(System.currentTimeMillis() - start >= 1000);
        assertEquals("true", status.get("status"));
        assertEquals(2, audit.getInt("status"));
        assertEquals("Time delay completed successfully.", audit.getString("message"));
        assertEquals("1", audit.getJSONObject("props").get("ads.workflow.template.time_delay.seconds"));
    }

    @Test
    public void notANumberFails() throws Exception {
        Properties status = new Properties();
        JSONObject audit = run("abc", status);
        assertEquals("false", status.get("status"));
        assertEquals(3, audit.getInt("status"));
        assertTrue(audit.getString("message").contains("abc"));
    }
}
