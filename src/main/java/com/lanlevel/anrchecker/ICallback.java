package com.lanlevel.anrchecker;

/**
 * Implemented by the game; receives the stack trace of a possible or false ANR.
 */
public interface ICallback {
    /**
     * When it comes through CallbackProxy, it runs on the creating thread's Looper if that thread
     * has one.
     */
    void OnCallback(String stackTrace);
}
