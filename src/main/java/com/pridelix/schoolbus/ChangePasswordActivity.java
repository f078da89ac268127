/*
 * Lets a user change the password. The screen reads the server address from the launching intent
 * and checks the three entered fields on the UI thread. Only when all checks pass does it send the
 * old and new password, with HttpUtils.mKey, through a background task. The task's boolean reply
 * picks a success or failure dialog. The activity's result starts as RESULT_OK and becomes
 * RESULT_CHANGE_PASSWORD_SUCCESS only when the user confirms the success dialog.
 */
package com.pridelix.schoolbus;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.pridelix.schoolbus.common.Contant;
import com.pridelix.schoolbus.utils.HttpUtils;

/**
 *  修改密码界面
 */


public class ChangePasswordActivity extends AppCompatActivity {

    private ImageView mBtnBack;

    private LinearLayout mBtnChange;

    private EditText mOldPwd;

    private EditText mNewPwd;

    private EditText mVerifyPwd;

    private String mServer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_password);

        // Passed into every request; if the launching intent lacks this extra, getStringExtra
        // yields null.
        mServer=getIntent().getStringExtra(Contant.CHANGE_PASSWORD_SERVER);

        mBtnBack = findViewById(R.id.change_password_back);
        mOldPwd = findViewById(R.id.change_password_old_et);
        mNewPwd = findViewById(R.id.change_password_new_et);
        mVerifyPwd = findViewById(R.id.change_password_verify_et);
        mBtnChange = findViewById(R.id.change_password_btn);

        // Set up front so leaving by the back button or system back still reports RESULT_OK to the
        // caller.
        setResult(Activity.RESULT_OK);

        mBtnBack.setOnClickListener(v->{ finish();});

        mBtnChange.setOnClickListener(v->{changePwd();});

    }

    /**
     * 修改密码
     */
    private void changePwd() {
        String oldPwd = mOldPwd.getText().toString();
        String newPwd = mNewPwd.getText().toString();
        String verifyPwd = mVerifyPwd.getText().toString();
        // Each failing check overwrites focusView, so focus goes to the last one; e.g. an empty
        // old password plus a 4-character new one focuses the new field.
        View focusView = null;
        boolean isFail = false;
        if (TextUtils.isEmpty(oldPwd)) {
            mOldPwd.setError(getString(R.string.error_null_password));
            focusView = mOldPwd;
            isFail = true;
        }
        if (TextUtils.isEmpty(newPwd)) {
            mNewPwd.setError(getString(R.string.error_null_password));
            focusView = mNewPwd;
            isFail = true;
        }
        // This runs even when newPwd is empty, so an empty new password ends up showing the
        // short-length message instead of the empty one. The match with verifyPwd is tested only
        // for a password of valid length.
        if(!isPasswordValid(newPwd)){
            mNewPwd.setError(getString(R.string.error_short_legth_password));
            focusView = mNewPwd;
            isFail =true;
        }else if(!newPwd.equals(verifyPwd)){
            mNewPwd.setError(getString(R.string.error_set_password_not_same));
            focusView = mNewPwd;
            isFail =true;
        }
        if (isFail) {
            // There was an error; focus the last field with an error.
            focusView.requestFocus();
        }else{
            // A new task is built each time, since an AsyncTask instance can be executed only
            // once.
            new ChangePaswwordAsyncTask(mServer,HttpUtils.mKey,oldPwd,newPwd).execute();
        }
    }

    /**
     * 验证密码是否合法
     */
    private boolean isPasswordValid(String password) {
        // Only the length is checked: "abc12" (5) fails, "abc123" (6) passes.
        int len = password.length();
        return len >= 6;
    }

    /**
     * An inner, non-static class, so onPostExecute can call the activity's dialog methods.
     */
    public class ChangePaswwordAsyncTask extends AsyncTask<Void,Void,Boolean>{

        private String server;
        private String key;
        private String oldpwd;
        private String newpwd;

        public ChangePaswwordAsyncTask(String server,String key,String oldpwd,String newpwd){
            this.server = server;
            this.key = key;
            this.oldpwd = oldpwd;
            this.newpwd = newpwd;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // Runs off the UI thread; the boolean from the network call decides which dialog
            // follows.
            return HttpUtils.getInstance().changePassword(server,key,oldpwd,newpwd);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            // onPostExecute runs on the UI thread, so showing a dialog here is allowed.
            if(result){
                showChangeSuccess();
            }else{
                showChangeFailed();
            }
        }
    }

    private void showChangeSuccess(){
        new AlertDialog.Builder(ChangePasswordActivity.this).setTitle(getString(R.string.prompt))
                .setMessage(getString(R.string.change_password_success))
                .setNegativeButton(getString(R.string.OK), (dialog, which) -> {
                    // Replaces the RESULT_OK set in onCreate, so the caller can tell a completed
                    // change from a plain exit.
                    setResult(Contant.RESULT_CHANGE_PASSWORD_SUCCESS);
                    ChangePasswordActivity.this.finish();
                }).show();
    }

    private void showChangeFailed(){
        new AlertDialog.Builder(ChangePasswordActivity.this).setTitle(getString(R.string.prompt))
                .setMessage(getString(R.string.change_password_failed))
                .setNegativeButton(getString(R.string.OK), (dialog, which) -> {
                    // The activity stays open with the entered text, so the user can try again.
                    dialog.dismiss();
                }).show();
    }



}
