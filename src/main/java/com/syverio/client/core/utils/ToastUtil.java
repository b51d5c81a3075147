/*
 * Shows short toasts and a one-button, non-cancelable tip dialog. The dialog's title and button
 * text come from string resources looked up by name through RUtil, and its layout and three views
 * are found the same way. A click on the button dismisses the dialog first and then runs the
 * caller's listener.
 */
package com.syverio.client.core.utils;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

public class ToastUtil {

	private static Toast toast;
    
    public static void showToast(Context context, String text){
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }
	
    /**
     * The button gets an empty listener, so a click only dismisses the dialog.
     */
    public static void showToastDialog(Context context,String content){
        String title = context.getString(RUtil.getString(context, "syverio_core_tips"));
        String button = context.getString(RUtil.getString(context, "syverio_core_confirm"));
        ToastDialog dialog = new ToastDialog(context);
        dialog.setRightBtnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                
            }
        });
        dialog.show(title, content, button, false);
    }
    
    /**
     * listener must not be null, because the wrapped click handler calls it after dismissing.
     */
    public static void showToastDialog(Context context,String content, final View.OnClickListener listener) {
        String title = context.getString(RUtil.getString(context, "syverio_core_tips"));
        String button = context.getString(RUtil.getString(context, "syverio_core_confirm"));
        ToastDialog dialog = new ToastDialog(context);
        dialog.setRightBtnClickListener(listener);
        dialog.show(title, content, button, false);
    }
    
    static class ToastDialog {

        private Dialog dialog;

        private TextView title;
        private TextView content;
        private TextView rightButton;

        public ToastDialog(Context context) {
            // The layout is inflated without a parent, so it is attached only through
            // setContentView below.
            View rootLay = LayoutInflater.from(context).inflate(
                    RUtil.getLayout(context, "syverio_core_tips_dialog"), null);

            title = (TextView) rootLay.findViewById(RUtil.getId(context, "syverio_actionbar_title"));
            content = (TextView) rootLay.findViewById(RUtil.getId(context, "dialog_content"));
            rightButton = (TextView) rootLay.findViewById(RUtil
                    .getId(context, "dialog_rightBtn"));

            dialog = new Dialog(context);
            // Android requires window features to be requested before content is set, so this call
            // must stay ahead of setContentView.
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(rootLay);
            // Touches outside the dialog never close it; together with setCancelable(false) in
            // show, only the button does.
            dialog.setCanceledOnTouchOutside(false);
        }

        public void setRightBtnClickListener(final View.OnClickListener listener) {
            rightButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // The dialog closes before the listener runs, so the listener always sees it
                    // already dismissed.
                    dismiss();
                    listener.onClick(v);
                }
            });
        }

        /**
         * This overload always makes the dialog non-cancelable, so the back key cannot close it,
         * and the single button shows rightBtnLable.
         */
        public void show(String title, String content, 
                String leftBtnLable, String rightBtnLable) {
            this.title.setText(title);
            this.content.setText(content);
            this.rightButton.setText(rightBtnLable);
            dialog.setCancelable(false);
            // A dialog already on screen is dismissed and shown again with the new texts.
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
            dialog.show();
        }

        public void show(String title, String content,
                String btnLabel, boolean cancelable) {
            this.title.setText(title);
            this.content.setText(content);
            this.rightButton.setText(btnLabel);
            dialog.setCancelable(cancelable);
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
            dialog.show();
        }
        
        public void dismiss() {
            dialog.dismiss();
        }
    }
}
