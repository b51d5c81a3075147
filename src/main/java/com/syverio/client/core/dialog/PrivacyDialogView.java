/*
 * Shows the privacy policy from XGInfo's privacy URL in a WebView and makes the user agree or
 * quit. The layout, buttons and page load are set up in onCreate, so they exist only once the
 * dialog has been shown. A spinner overlay stays up until the page finishes without a main-frame
 * error. Such an error sets a flag that makes onPageFinished reload the same URL. Agreeing
 * dismisses the dialog and runs any listener given to setAgreeButtonListener. Disagreeing resets
 * the stored agreement time to 0 and finishes the activity.
 */
package com.syverio.client.core.dialog;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.syverio.client.core.utils.RUtil;
import com.syverio.client.api.utils.XGInfo;
import com.syverio.client.api.utils.XGLog;
import com.syverio.client.api.utils.XGSharePreferenceUtils;

public class PrivacyDialogView extends Dialog {

    private Context context;
    private WebView webView;
    private Button bt_agree;
    private Button bt_disagree;
    private RelativeLayout rl_progressbar;
    private ImageView img_loading;
    private boolean readComplete = true;
    /**
     * Set by a main-frame error before the first successful load, and cleared when onPageFinished
     * reloads.
     */
    private boolean loadWebError = false;
    /**
     * Set only after the first error-free finish; from then on, later errors no longer hide the
     * page.
     */
    private boolean loadSuccess = false;

    public PrivacyDialogView(Context context) {
        super(context);
        this.context = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setDialogView(context);
    }

    public void setDialogView(Context context) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(RUtil.getLayout(context, "syverio_privacy_dialog"));
        this.setCancelable(false);
        WindowManager.LayoutParams lp = this.getWindow().getAttributes();
        int orientation = context.getResources().getConfiguration().orientation;
        // Portrait uses a 380dp width and any other orientation 480dp; the height wraps the
        // content.
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            lp.width = this.dp2px(context, 380);
        } else {
            lp.width = this.dp2px(context, 480);
        }
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        setClickButton();
        setWebView();
    }

    /**
     * Installs the default handlers; setAgreeButtonListener later replaces the agree handler.
     */
    private void setClickButton() {
        bt_agree = (Button) findViewById(RUtil.getId(context, "bt_agree"));
        bt_agree.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        bt_disagree = (Button) findViewById(RUtil.getId(context, "bt_disagree"));
        bt_disagree.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Resets the stored agreement time to 0 before finishAffinity closes this activity
                // and those below it in the task that share its affinity.
                XGSharePreferenceUtils.getInstance(context).setLongValue("agreeXgPrivacyTime", 0L);
                ((Activity) context).finishAffinity();
            }
        });
    }

    private void setWebView() {
        webView = (WebView) findViewById(RUtil.getId(context, "wv_xg_privacy"));
        rl_progressbar = findViewById(RUtil.getId(context, "rl_progressbar"));
        // The overlay with the spinning image covers the page until onPageFinished sees a load
        // with no error.
        rl_progressbar.setVisibility(View.VISIBLE);
        img_loading = findViewById(RUtil.getId(context, "img_loading"));
        Animation animation = AnimationUtils.loadAnimation(context, RUtil.getResIdentifier(context, "loading_ratate", "anim"));
        LinearInterpolator interpolator = new LinearInterpolator();  //为了保持匀速旋转
        animation.setInterpolator(interpolator);
        img_loading.startAnimation(animation);//开始动画
        webView.setSaveEnabled(false);
        WebSettings settings = webView.getSettings();
        settings.setAllowFileAccess(true);//允许在WebView中访问文件
        settings.setAllowFileAccessFromFileURLs(false);
        settings.setAllowUniversalAccessFromFileURLs(false);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);//缩放至屏幕的大小
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setDisplayZoomControls(false);
        settings.setBuiltInZoomControls(false);
        settings.setSupportZoom(false);
        settings.setJavaScriptEnabled(true);//是否允许执行js

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                XGLog.i("onPageFinished");
                // 加载出错时重新加载当前页面
                if (loadWebError) {
                    // Cleared before reloading so the next finish can succeed; the retry repeats
                    // as long as the main frame keeps failing, and the overlay stays up meanwhile.
                    loadWebError = false;
                    webView.loadUrl(url);
                } else {
                    XGLog.i("onPageFinished,loadSuccess");
                    loadSuccess = true;
                    rl_progressbar.setVisibility(View.GONE);
                    webView.setVisibility(View.VISIBLE);
                }
            }

            @SuppressLint("NewApi")
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                XGLog.i("onReceivedError");
                // Only the page itself counts: errors in sub-resources, and any error after a
                // successful load, leave the page visible.
                if (!loadSuccess && request.isForMainFrame()) {
                    rl_progressbar.setVisibility(View.VISIBLE);
                    webView.setVisibility(View.INVISIBLE);
                    loadWebError = true;
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Every link the page navigates to opens in an outside viewer through ACTION_VIEW;
                // returning true keeps the WebView on the policy page.
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                Uri uri = Uri.parse(url);
                intent.setData(uri);
                context.startActivity(intent);
                return true;
            }
        });
        webView.loadUrl(XGInfo.getXGPrivacyUrl());
    }

    /**
     * Replaces the default agree handler, so it must run after onCreate has assigned bt_agree. The
     * dialog is dismissed first, and a null listener only dismisses.
     */
    public void setAgreeButtonListener(final View.OnClickListener listener) {
        bt_agree.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                if(listener!=null){
                    listener.onClick(v);
                }
            }
        });
    }

    /**
     * Same rounding as in BaseDialog: 380dp at density 3.0 gives 1140.5, stored as 1140.
     */
    private int dp2px(Context context, float dpValue) {
        float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }
}
