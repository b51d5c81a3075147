/*
 * Receives SDK results: String variants get JSON text such as the code/reason or error objects
 * BridgeActivity builds, while the no-argument variants signal events without data.
 */
package com.telvinex.gfsdk;

public interface GFCallbackObject {
    public void initSuccess();
    public void PurchaseSuccess(String json);
    public void PurchaseFailure(String json);
    public void LoginCallback(String json);
    public void LoginFailureCallback(String json);
    public void LogoutFailureCallback(String json);
    public void LogoutCallback();
    public void PrivacyCloseCallback();
    public void TermsCloseCallback();
    public void PurchaseCancel();
    public void BindingSuccess();
    public void BindingFailure(String json);
}
