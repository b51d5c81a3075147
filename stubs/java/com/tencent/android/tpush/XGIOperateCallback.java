// Stand-in for the push service's client library (com.tencent.android.tpush), which is not served:
// the callback of an asynchronous library operation.
package com.tencent.android.tpush;

public interface XGIOperateCallback {

    void onSuccess(Object data, int flag);

    void onFail(Object data, int errCode, String msg);
}
