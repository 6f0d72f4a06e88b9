/*
 * Stand-in for the host agent's collector framework (com.ibm.jac), which can't be had here:
 * the exception that a framework utility throws when it fails.
 */
package com.ibm.jac;

public class LocalizedException extends Exception {

    public LocalizedException(String message) {
	super(message);
    }
}
