/*
 * Collects an activation code from the user and checks it through XGActivationCode. The layout has
 * an input panel and an error panel. A failed check hides the input and shows the server message,
 * the back button returns to input, and the exit button gives up. The final result goes to the
 * listener stored by the last requestXGActivationCode call: success after a good code, or failure
 * with an empty message on exit. So the dialog only reports anywhere after that call.
 */
package com.syverio.client.core.dialog;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.syverio.client.api.utils.StringUtil;
import com.syverio.client.core.activationcode.XGActivationCode;
import com.syverio.client.core.activationcode.XGVerifyActivationCodeListener;
import com.syverio.client.core.utils.RUtil;

public class XGActivationDialog extends BaseDialog implements View.OnClickListener {

    private String authInfo;
    private RelativeLayout rl_input;
    private EditText et_activation_input;
    private Button bt_active;
    private RelativeLayout rl_error_tips;
    private TextView tv_error_msg;
    private Button bt_back;
    private Button bt_exit;

    /**
     * authInfo is read only when the activate button is clicked, so assigning it after the views
     * are set up is enough.
     */
    public XGActivationDialog(Context context, String authInfo) {
        setDialogView(context, RUtil.getLayout(context, "syverio_activation_code_dialog"));
        this.authInfo = authInfo;
    }

    /**
     * The base call inflates the layout and creates mDialog before the views are looked up inside
     * contentView; this one listener handles all three buttons.
     */
    @Override
    protected void setDialogView(Context context, int layoutId) {
        super.setDialogView(context, layoutId);
        rl_input = contentView.findViewById(RUtil.getId(context, "rl_input"));
        et_activation_input = contentView.findViewById(RUtil.getId(context, "et_activation_input"));
        bt_active = contentView.findViewById(RUtil.getId(context, "bt_active"));
        rl_error_tips = contentView.findViewById(RUtil.getId(context, "rl_error_tips"));
        tv_error_msg = contentView.findViewById(RUtil.getId(context, "tv_error_msg"));
        bt_back = contentView.findViewById(RUtil.getId(context, "bt_back"));
        bt_exit = contentView.findViewById(RUtil.getId(context, "bt_exit"));
        bt_active.setOnClickListener(this);
        bt_back.setOnClickListener(this);
        bt_exit.setOnClickListener(this);
    }

    @Override
    protected void setWidthHeight(Context context) {
        WindowManager.LayoutParams lp = this.mDialog.getWindow().getAttributes();
        lp.width = WindowManager.LayoutParams.WRAP_CONTENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
    }

    @Override
    public void onClick(View v) {

        if (v.getId() == bt_active.getId()) {//激活按钮
            String activationCode = et_activation_input.getText().toString();
            // An empty code shows a toast and sends nothing, and the dialog stays on the input
            // panel.
            if (StringUtil.isEmpty(activationCode)) {
                Toast.makeText(context, RUtil.getString(context, "syverio_core_activation_empty_tip"), Toast.LENGTH_LONG).show();
                return;
            }
            XGActivationCode.getInstance().verifyXGActivationCode(context, authInfo, activationCode, new XGVerifyActivationCodeListener() {
                @Override
                public void verifyActivationCodeSuccess() {
                    // The dialog closes before the stored activation listener is told of success.
                    close();
                    XGActivationCode.getXgActivationCodeListener().ActivatedSuccess();
                }

                @Override
                public void verifyActivationCodeFail(final String msg) {
                    ((Activity) context).runOnUiThread(new Runnable() {
                        public void run() {
                            showVerifyActivationCodeFailMsg(msg);
                        }
                    });

                }
            });
        } else if (v.getId() == bt_back.getId()) {//返回按钮
            rl_input.setVisibility(View.VISIBLE);
            rl_error_tips.setVisibility(View.GONE);

        } else if (v.getId() == bt_exit.getId()) {//退出按钮
            // Closes the dialog and reports failure with an empty message to the stored listener.
            close();
            XGActivationCode.getXgActivationCodeListener().ActivatedFail("");
        }
    }

    /**
     * Swaps the panels so that only the error message and its back and exit buttons show.
     */
    private void showVerifyActivationCodeFailMsg(String msg) {
        tv_error_msg.setText(msg);
        rl_input.setVisibility(View.GONE);
        rl_error_tips.setVisibility(View.VISIBLE);
    }
}
