/*
 * Gives activities one shared loading dialog. The no-argument show method passes default text to
 * the text-taking one, which opens a dialog only when none is showing, and the close method
 * dismisses it.
 */
package com.pridelix.schoolbus;

import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;

import com.pridelix.schoolbus.view.LoadingDialog;

public class BaseActivity extends AppCompatActivity{

    private LoadingDialog loadingDialog;

    /**
     * 显示加载动画，自定义提示文字为“加载中...”
     */
    public void showLoadingDialog() {
        showLoadingDialog("加载中...");
    }

    /**
     * 显示加载动画，自定义提示文字
     */
    public void showLoadingDialog(String loadingText) {
        if (TextUtils.isEmpty(loadingText)) {
            return;
        }
        // A dialog already on screen is kept, so repeated calls don't stack dialogs.
        if (loadingDialog == null || !loadingDialog.isShowing()) {
            loadingDialog = new LoadingDialog(this, loadingText);
            loadingDialog.show();
        }
    }

    /**
     * 关闭加载动画
     */
    public void closeLoadingDialog() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
            // Cleared so the next show call builds a fresh dialog.
            loadingDialog = null;
        }
    }
}
