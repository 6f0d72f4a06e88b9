/*
 * Stand-in for the host agent's collector framework (com.ibm.jac), which can't be had here:
 * one table of collected rows, or one error message in place of the tables.
 */
package com.ibm.jac;

import java.util.Vector;

public class Message {

    final String tableName;

    /** The error key, or null for a table. */
    String key;

    /** The error text, beginning with its key. */
    String text;

    private final Vector dataVector = new Vector();

    public Message(String tableName) {
	this.tableName = tableName;
    }

    /** Row 0 is the header of column names, then one Object[] a row. */
    public Vector getDataVector() {
	return dataVector;
    }
}
