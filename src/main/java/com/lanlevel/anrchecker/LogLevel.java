package com.lanlevel.anrchecker;

/**
 * A Debug logger writes both levels; a Production logger writes only Production messages.
 */
public enum LogLevel {
    /**
     * The tests show that the checker's int log level 0 selects Debug and any other value selects
     * Production.
     */
    Debug,
    Production
}
