/*
 * Five outcomes of one payment, each given the PayInfo paid for and a PayResult carrying codes and
 * trade numbers.
 */
package com.syverio.client.api.callback;

import com.syverio.client.api.entity.PayInfo;
import com.syverio.client.api.entity.PayResult;

/**
 * The game's pay result callback.
 */
public interface PayCallBack {

    void onPaySuccess(PayInfo info, PayResult result);

    void onPayFail(PayInfo info, PayResult result);

    void onPayCancel(PayInfo info, PayResult result);

    void onPayProgress(PayInfo info, PayResult result);

    void onPayOthers(PayInfo info, PayResult result);
}
