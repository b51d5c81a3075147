package com.syverio.client.core.activationcode;

/**
 * Result of exchanging a typed activation code.
 */
public interface XGVerifyActivationCodeListener {
	void verifyActivationCodeSuccess();
	/**
	 * A failure carries only a message, with no code.
	 */
	void verifyActivationCodeFail(String msg);
}
