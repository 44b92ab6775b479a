/*
 * Stages of the one device-data collection that all getAllData callers share.
 */
package com.belrolin.analytics;

public enum UserDataStatus {
	None,
	InitializationInProgress,
	Initialized
}
