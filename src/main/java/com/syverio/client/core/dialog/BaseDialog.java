/*
 * Wraps a plain Dialog built from an inflated layout, for subclasses to fill in. setDialogView
 * must run before show or close, since it creates mDialog and contentView. It ends by calling the
 * overridable setWidthHeight, so subclasses can size the window.
 */
package com.syverio.client.core.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Configuration;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

public class BaseDialog {
    public Dialog mDialog;
    public View contentView;
    public Context context;

    /**
     * Makes the dialog non-cancelable, so the back key does not dismiss it; only close() or
     * subclass code does.
     */
    protected void setDialogView(Context context, int layoutId) {
        this.context = context;
        LayoutInflater inflater = LayoutInflater.from(context);
        this.contentView = inflater.inflate(layoutId, null);
        this.mDialog = new Dialog(context);
        // FEATURE_NO_TITLE has to be requested before setContentView.
        this.mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.mDialog.setContentView(this.contentView);
        this.mDialog.setCancelable(false);
        this.setWidthHeight(context);
    }

    protected void setWidthHeight(Context context) {
        WindowManager.LayoutParams lp = this.mDialog.getWindow().getAttributes();
        int orientation = context.getResources().getConfiguration().orientation;
        // Landscape gets a fixed 480dp width; portrait wraps its content. Other values keep the
        // default width.
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            lp.width = this.dp2px(context, 480.0F);
        } else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            lp.width = WindowManager.LayoutParams.WRAP_CONTENT;
        }

        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
    }

    /**
     * Rounds dp to pixels by adding 0.5 before truncating: 480dp at density 2.0 gives 960.5,
     * stored as 960; at density 1.5 it gives 720.
     */
    protected int dp2px(Context context, float dpValue) {
        float scale = context.getResources().getDisplayMetrics().density;
        return (int)(dpValue * scale + 0.5F);
    }

    /**
     * The isShowing check keeps repeated show or close calls from showing or dismissing twice.
     */
    public void show() {
        if (!this.mDialog.isShowing()) {
            this.mDialog.show();
        }

    }

    public void close() {
        if (this.mDialog.isShowing()) {
            this.mDialog.dismiss();
        }

    }
}
