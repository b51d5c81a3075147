/*
 * Receives the final pass or fail result of an activation-code check.
 */
package com.syverio.client.core.activationcode;

public interface XGActivationCodeListener {
	void ActivatedSuccess();
	void ActivatedFail(String msg);
}
