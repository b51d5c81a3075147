/*
 * Wraps a game's PayCallBack so that each payment outcome goes first to the game, then to
 * WhaleSDK, and for cancel, fail and success also to XGReporter. Each stage runs in its own try
 * block, so an exception from the game or from WhaleSDK is logged and the later stages still run.
 * On success, an XGPlayerOnPaySuccessEvent is posted on XGEventBus between the game callback and
 * WhaleSDK. The wrapped callback is set once, in the constructor.
 */
package com.syverio.client.inner.callback;

import com.fenredor.data.client.whalesdk.impl.WhaleSDK;
import com.syverio.client.api.callback.PayCallBack;
import com.syverio.client.api.entity.PayInfo;
import com.syverio.client.api.entity.PayResult;
import com.syverio.client.api.utils.XGLog;
import com.syverio.client.api.utils.XGWhaleUtils;
import com.syverio.client.inner.event.XGEventBus;
import com.syverio.client.inner.event.type.player.XGPlayerOnPaySuccessEvent;
import com.syverio.client.report.XGReporter;

public class PayCallBackWrapper implements PayCallBack {

    private static final String UNKOWN_EXCEPTION_MSG = "catch unexpected exception";

    /**
     * If this is null, each method throws a NullPointerException inside its first try block; it is
     * logged and the later steps still run.
     */
    private PayCallBack gameCallback = null;

    public PayCallBackWrapper(PayCallBack callback) {
        gameCallback = callback;
    }

    @Override
    public void onPayCancel(PayInfo info, PayResult result) {
        try {
            XGLog.i("pay canceled, begin to call game callback");
            gameCallback.onPayCancel(info, result);
        } catch (Exception e) {
            XGLog.e(UNKOWN_EXCEPTION_MSG, e);
        }
        try {
            // The PayInfo and PayResult are converted to WhaleSDK types, then the cancel is sent
            // again, keyed by game trade number and channel code. A null info or result throws
            // here and is logged.
            WhaleSDK.instance().onPayCancel(XGWhaleUtils.getWhalePayInfoFromXGPayInfo(info),
                    XGWhaleUtils.getWhalePayResultFromXGPayResult(result));
            WhaleSDK.instance().onBtPayOrderCancel(info.getGameTradeNo(), result.getChannelCode());
        } catch (Throwable e) {
            XGLog.w(UNKOWN_EXCEPTION_MSG, e);
        }
        // This call is outside any try, so an exception from the reporter reaches the caller of
        // this wrapper.
        XGReporter.reportPayCancelled(info, result);
    }

    @Override
    public void onPayFail(PayInfo info, PayResult result) {
        try {
            XGLog.i("pay failed, begin to call game callback");
            gameCallback.onPayFail(info, result);
        } catch (Exception e) {
            XGLog.e(UNKOWN_EXCEPTION_MSG, e);
        }

        try {
            WhaleSDK.instance().onPayFail(XGWhaleUtils.getWhalePayInfoFromXGPayInfo(info),
                    XGWhaleUtils.getWhalePayResultFromXGPayResult(result));
            WhaleSDK.instance().onBtPayFail(info.getGameTradeNo(), result.getChannelCode());
        } catch (Throwable e) {
            XGLog.w(UNKOWN_EXCEPTION_MSG, e);
        }
        XGReporter.reportPayFailed(info, result);
    }

    @Override
    public void onPayOthers(PayInfo info, PayResult result) {
        try {
            XGLog.i("pay result is unkown, begin to call game callback");
            gameCallback.onPayOthers(info, result);
        } catch (Exception e) {
            XGLog.e(UNKOWN_EXCEPTION_MSG, e);
        }
        // Unlike cancel, fail and success, an unknown result ends after WhaleSDK, with no
        // XGReporter call.
        try {
            WhaleSDK.instance().onPayOthers(XGWhaleUtils.getWhalePayInfoFromXGPayInfo(info),
                    XGWhaleUtils.getWhalePayResultFromXGPayResult(result));
            WhaleSDK.instance().onBtPayOther(info.getGameTradeNo(), result.getChannelCode());
        } catch (Throwable e) {
            XGLog.w(UNKOWN_EXCEPTION_MSG, e);
        }

    }

    @Override
    public void onPayProgress(PayInfo info, PayResult result) {
        try {
            XGLog.i("pay is progressing, begin to call game callback");
            gameCallback.onPayProgress(info, result);
        } catch (Throwable e) {
            XGLog.w(UNKOWN_EXCEPTION_MSG, e);
        }

        try {
            WhaleSDK.instance().onPayProgress(XGWhaleUtils.getWhalePayInfoFromXGPayInfo(info), XGWhaleUtils.getWhalePayResultFromXGPayResult(result));

        } catch (Throwable e) {
            XGLog.w(UNKOWN_EXCEPTION_MSG, e);
        }

    }

    @Override
    public void onPaySuccess(PayInfo info, PayResult result) {
        try {
            XGLog.i("pay success, begin to call game callback");
            gameCallback.onPaySuccess(info, result);
        } catch (Exception e) {
            XGLog.e(UNKOWN_EXCEPTION_MSG, e);
        }
        try {
            // This is posted after the game callback and in its own try block, so a bus failure
            // does not stop the WhaleSDK and reporter steps.
            XGEventBus.instance().post(new XGPlayerOnPaySuccessEvent(info, null));
        } catch (Exception e) {
            XGLog.e(UNKOWN_EXCEPTION_MSG, e);
        }

        try {
            WhaleSDK.instance().onPaySuccess(XGWhaleUtils.getWhalePayInfoFromXGPayInfo(info),
                    XGWhaleUtils.getWhalePayResultFromXGPayResult(result));
        } catch (Throwable e) {
            XGLog.w(UNKOWN_EXCEPTION_MSG, e);
        }
        XGReporter.reportPaySuccess(info, result);
    }

}
