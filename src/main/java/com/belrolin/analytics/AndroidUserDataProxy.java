package com.belrolin.analytics;

/**
 * Implemented by the game, which reads the public fields of the UserData it receives.
 */
public interface AndroidUserDataProxy {
	/**
	 * UserData.SendUserData passes itself here, so the game gets that same object.
	 */
	void OnUserDataReceived(UserData userData);
}
