/*
 * Stand-in for the host agent's collector framework (com.ibm.jac), which can't be had here:
 * the base class of a collector, with the members that the collector calls. The host's part,
 * handing in parameters and storing the tables, is played by CollectorRunner.
 */
package com.ibm.jac;

import java.text.MessageFormat;
import java.util.Hashtable;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.Vector;

public abstract class CollectorV2 {

    /** Parameter name mapped to the Vector of values that the host hands in. */
    final Hashtable parameterValues = new Hashtable();

    public abstract String[] getCompatibleOS();

    public abstract int getReleaseNumber();

    public abstract String getDescription();

    public abstract Vector getParameters();

    public abstract CollectorTable[] getTables();

    public abstract Message[] executeV2();

    /** Returns a copy of the values handed in for the parameter, empty when none. */
    public Vector getParameterValues(String name) {
	Vector values = (Vector) parameterValues.get(name);
	return values == null ? new Vector() : new Vector(values);
    }

    /** Trace of a method's entry: the stand-in keeps no trace. */
    public void entry(Object caller, String method) {
    }

    /** Trace of a method's exit: the stand-in keeps no trace. */
    public void exit(Object caller, String method) {
    }

    public void stackTrace(Throwable t, Object caller, String method) {
	System.err.println(caller.getClass().getName() + "." + method + ":");
	t.printStackTrace();
    }

    public void logMessage(String key, String catalog, String defaultText) {
	logMessage(key, catalog, defaultText, null);
    }

    /** Prints the message's line to standard error. */
    public void logMessage(String key, String catalog, String defaultText, Object[] args) {
	System.err.println(format(key, catalog, defaultText, args));
    }

    public Message errorMessage(String key, String catalog, String defaultText, Object[] args) {
	Message error = new Message(null);
	error.key = key;
	error.text = format(key, catalog, defaultText, args);
	return error;
    }

    /**
     * The key's text in the catalog, a ResourceBundle of that name; where either is missing,
     * the key, a space and the default text. The args fill it.
     */
    private static String format(String key, String catalog, String defaultText, Object[] args) {
	String text;
	try {
	    text = ResourceBundle.getBundle(catalog).getString(key);
	} catch (MissingResourceException e) {
	    text = key + " " + defaultText;
	}
	return args == null ? text : MessageFormat.format(text, args);
    }

    public static class CollectorTable {

	private final Vector columns = new Vector();

	/** The stand-in keeps no table name: the collector's Messages carry it. */
	public CollectorTable(String tableName) {
	}

	public void addColumn(Column column) {
	    columns.add(column);
	}

	public Vector getColumns() {
	    return columns;
	}

	public static class Column {

	    private final String name;

	    /** The stand-in keeps the name alone: nothing here reads the type or size. */
	    public Column(String name, int sqlType, int size) {
		this.name = name;
	    }

	    public String getName() {
		return name;
	    }
	}
    }
}
