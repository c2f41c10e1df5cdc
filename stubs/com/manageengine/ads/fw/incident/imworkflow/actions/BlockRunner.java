// Stand-in for the orchestration engine's part of a run (the engine can't be had): creates a block
// by its class name, gives it the key=value arguments as input, runs it and prints its status and
// execution audit. It sets the system property server.home (the working folder when not given).
package com.manageengine.ads.fw.incident.imworkflow.actions;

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
