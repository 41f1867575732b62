/*
 * Shows a string resource in a dialog that acts as a toast and closes itself after a delay.
 * makeText has the nested Builder inflate the layout, set the text and adjust the window flags. It
 * then calls show(int), which displays the dialog and posts a cancel to a Handler. That Handler is
 * created on the calling thread, so the dialog must be shown from a thread with a Looper, normally
 * the main thread.
 */
package com.quamemex.screencap.customview;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.quamemex.screencap.R;

/**
 * 自定义的 Dialog 当作图像提示框
 */
public class CustomToast extends Dialog {
    /**
     *
     * @param context 应用程序context
     * @param resId 字符串资源id
     * @param delay 显示时延，单位：秒
     */
    public static void makeText(Context context, int resId, int delay) {
        // A null context shows nothing. The text comes from resId inside createToast, and delay is
        // in seconds, so 5 keeps the toast up for 5000 ms.
        if (context != null) {
            Builder builder = new Builder(context).setMessage(context.getResources().getString(resId));
            CustomToast dialog = builder.createToast(context, resId);
            dialog.show(delay);
        }
    }

    public CustomToast(Context context) {
        super(context);
    }

    public CustomToast(Context context, int themeResId){
        super(context, themeResId);
    }
    protected CustomToast(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener){
        super(context, cancelable, cancelListener);
    }

    @Override
    public void show(){
        super.show();
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                CustomToast.this.cancel();
            }
        }, 3000);
    }

    public void show(int delay){
        super.show();
        // Seconds are turned into milliseconds, so a delay of 2 posts the cancel 2000 ms later. A
        // delay of 0 cancels as soon as the message queue reaches the task.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                CustomToast.this.cancel();
            }
        }, delay * 1000);
    }

    public static class Builder {
        private String message;
        private Context context;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setMessage(String message) {
            this.message = message;
            return this;
        }

        private CustomToast createToast(Context context, int resId) {
            LayoutInflater inflater = LayoutInflater.from(context);
            View layout = inflater.inflate(R.layout.custom_toast_layout, null);
            TextView msgText = layout.findViewById(R.id.custom_toast_text);
            msgText.setText(resId);

            CustomToast toastDialog = new CustomToast(context, R.style.CustomToastStyle);
            toastDialog.setContentView(layout);
            // Back presses and outside taps do not close the dialog, so the cancel posted by show
            // is what removes it.
            toastDialog.setCancelable(false);
            toastDialog.setCanceledOnTouchOutside(false);

            /* let touches outside the CustomToast pass through to the windows behind */
            Window window = toastDialog.getWindow();
            if (window != null) {
                window.setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                        WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
                // Touches outside the dialog are also reported to it as ACTION_OUTSIDE events,
                // while they still reach the windows behind.
                window.setFlags(WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,
                        WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH);
            }

            return toastDialog;
        }
    }
}
