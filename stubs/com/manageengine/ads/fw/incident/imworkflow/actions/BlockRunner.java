// Stand-in for the orchestration engine's part of a run (the engine can't be had): creates a block
// by its class name, gives it the key=value arguments as input, runs it and prints its status and
// execution audit. It sets the system property server.home (the working folder when not given).
// Like the host program, it lets the background queue run what a block queued.
package com.manageengine.ads.fw.incident.imworkflow.actions;

import com.adventnet.sym.adsm.common.server.delayedtask.BGTaskUtil;

import java.util.HashMap;
import java.util.Properties;

public class BlockRunner {

    public static void main(String[] args) throws Exception {
        HashMap<String, String> input = new HashMap<String, String>();
        for (int i = 1; i < args.length; i++) {
            int eq = args[i].indexOf('=');
            input.put(args[i].substring(0, eq), args[i].substring(eq + 1));
        }
        Properties status = new Properties();
        IMBlockAction block = run(args[0], input, status);
        System.out.println("status: " + status);
        System.out.println("execution audit: " + block.getExecutionAudit());
        BGTaskUtil.waitForQueuedTasks();
        System.exit(0);
    }

    public static IMBlockAction run(String className, HashMap input, Properties status) throws Exception {
        if (System.getProperty("server.home") == null) {
            System.setProperty("server.home", System.getProperty("user.dir"));
        }
        IMBlockAction block = (IMBlockAction) Class.forName(className).getDeclaredConstructor().newInstance();
        block.execute(input, status);
        return block;
    }
}
