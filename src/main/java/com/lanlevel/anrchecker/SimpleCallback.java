/*
 * A callback that takes no arguments and returns nothing.
 */
package com.lanlevel.anrchecker;

public interface SimpleCallback {
    void invoke();
}
