/*
 * Stand-in for the host agent's collector framework (com.ibm.jac), which can't be had here:
 * the plainest type that the collector's import needs.
 */
package com.ibm.jac;

public interface Collector {
}
