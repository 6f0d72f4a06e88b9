/*
 * Stand-in for the host agent (com.ibm.jac), which can't be had here: it plays the host's part,
 * creating the named collector, handing in NAME=value parameters, calling executeV2() and
 * printing the returned tables, values separated by tabs.
 *
 *   java -cp target/classes com.ibm.jac.CollectorRunner unix.any.SecurityKeysV1 [NAME=value ...]
 *
 * Exit status: 0 for the tables, 1 for an error message in their place, 2 when it refuses to run.
 */
package com.ibm.jac;

import java.io.PrintStream;
import java.util.Arrays;
import java.util.Vector;

public class CollectorRunner {

    public static void main(String[] args) throws Exception {
	System.exit(run(args, System.out));
    }

    public static int run(String[] args, PrintStream out) throws Exception {
	if (args.length == 0) {
	    System.err.println("usage: CollectorRunner COLLECTOR_CLASS [NAME=value ...]");
	    return 2;
	}
	CollectorV2 collector = (CollectorV2) Class.forName(args[0]).getDeclaredConstructor().newInstance();
	Vector names = collector.getParameters();
	String os = System.getProperty("os.name").toUpperCase();
	if (!Arrays.asList(collector.getCompatibleOS()).contains(os)) {
	    return refuse(collector, "The collector does not run on " + os + ".");
	}
	for (int i = 1; i < args.length; i++) {
	    int eq = args[i].indexOf('=');
	    if (eq < 0 || !names.contains(args[i].substring(0, eq))) {
		return refuse(collector, "Unknown parameter: " + args[i]);
	    }
	    String name = args[i].substring(0, eq);
	    Vector values = (Vector) collector.parameterValues.get(name);
	    if (values == null) {
		values = new Vector();
		collector.parameterValues.put(name, values);
	    }
	    values.add(args[i].substring(eq + 1));
	}

	Message[] messages = collector.executeV2();
	for (int i = 0; i < messages.length; i++) {
	    if (messages[i].key != null) {
		out.println(messages[i].text);
		return 1;
	    }
	    out.println(messages[i].tableName);
	    Vector rows = messages[i].getDataVector();
	    for (int r = 0; r < rows.size(); r++) {
		Object[] row = (Object[]) rows.get(r);
		StringBuilder line = new StringBuilder();
		for (int c = 0; c < row.length; c++) {
		    line.append(c == 0 ? "" : "\t").append(row[c] == null ? "" : row[c]);
		}
		out.println(line);
	    }
	}
	return 0;
    }

    private static int refuse(CollectorV2 collector, String reason) {
	System.err.println(reason);
	System.err.println(collector.getDescription());
	System.err.println("Parameters: " + collector.getParameters());
	return 2;
    }
}
