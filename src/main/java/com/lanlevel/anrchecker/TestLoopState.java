package com.lanlevel.anrchecker;

/**
 * StopCalled lasts from stop() until the running cycle ends, when the loop becomes Stopped.
 */
public enum TestLoopState {
    Stopped,
    Running,
    /**
     * Not Running, so TestAnrGenerator releases the main thread as soon as stop() sets this.
     */
    StopCalled
}
