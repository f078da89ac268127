/*
 * Lets the user set a new password twice, checks it on the device, then sends it on a background
 * task together with the server, mCcode, phone and auth code read from the launching Intent.
 * onCreate reads those extras and routes both buttons to onClick. resetPassword validates the
 * input and starts ResetPasswordAsyncTask, whose onPostExecute turns the integer status into a
 * dialog through showResetResult. mAsyncTask is the shared guard: it is non-null only while a
 * request is running, cleared when the result arrives, and cancelled in onDestroy.
 */
package com.pridelix.schoolbus;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.pridelix.schoolbus.common.Contant;
import com.pridelix.schoolbus.utils.HttpUtils;

public class SetPassWordActivity extends AppCompatActivity implements View.OnClickListener{

    private ImageView mBtnBack;

    private EditText mEtNewPassword;
    private EditText mEtVerifyPassword;

    private LinearLayout mBtnReset;

    /**
     * While non-null, resetPassword returns at once, so repeated taps cannot start a second
     * request.
     */
    private ResetPasswordAsyncTask mAsyncTask = null;

    private String mServer;
    private String mAuthCode;
    private String mCcode;
    private String mPhone;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_set_pass_word);

        Intent intent = getIntent();
        // getStringExtra returns null for any extra the caller left out, and these values go to
        // the request without further checks.
        mServer = intent.getStringExtra(Contant.FORGET_PASSWORD_SERVER);
        mAuthCode = intent.getStringExtra(Contant.RESET_PASSWORD_AUTH_CODE);
        mCcode = intent.getStringExtra(Contant.RESET_PASSWORD_CCODE);
        mPhone = intent.getStringExtra(Contant.RESET_PASSWORD_PHONE);

        mBtnBack = findViewById(R.id.reset_password_back);
        mBtnReset = findViewById(R.id.reset_password_btn);
        mEtNewPassword = findViewById(R.id.reset_password_et);
        mEtVerifyPassword = findViewById(R.id.reset_password_reInput_et);

        mBtnBack.setOnClickListener(this);
        mBtnReset.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.reset_password_back:{
                // RESULT_OK marks a plain exit, so the caller can tell it apart from the success
                // code set in showResetResult.
                setResult(RESULT_OK);
                finish();
            }
            break;

            case R.id.reset_password_btn:{
                resetPassword();
            }
            break;

            default:break;
        }
    }

    private void resetPassword(){
        if (mAsyncTask != null){
            return;
        }

        String newPassword = mEtNewPassword.getText().toString();
        String verifyPassword = mEtVerifyPassword.getText().toString();

        boolean resetSuccess = true;
        EditText focusView = null;

        // Checks run in order and stop at the first failure, and every error is shown on the first
        // field, mismatch included. Example: "abc12" fails on length (5 < 6), while "abcdef"
        // against "abcdeg" fails as a mismatch.
        if (TextUtils.isEmpty(newPassword)){
            mEtNewPassword.setError(getString(R.string.error_null_password));
            focusView = mEtNewPassword;
            resetSuccess = false;
        }else if (!isPasswordValid(newPassword)){
            mEtNewPassword.setError(getString(R.string.error_short_legth_password));
            focusView = mEtNewPassword;
            resetSuccess = false;
        }else if (!newPassword.equals(verifyPassword)){
            mEtNewPassword.setError(getString(R.string.error_set_password_not_same));
            focusView = mEtNewPassword;
            resetSuccess = false;
        }

        if (!resetSuccess){
            // focusView is set in every branch that clears resetSuccess, so it is non-null here.
            focusView.requestFocus();
        }else {
            mAsyncTask = new ResetPasswordAsyncTask(mServer, mCcode, mAuthCode, mPhone, newPassword);
            mAsyncTask.execute();
        }
    }

    private boolean isPasswordValid(String password) {
        // Only the length is checked: six characters pass and five fail.
        return password.length() >= 6;
    }

    private class ResetPasswordAsyncTask extends AsyncTask<Void, Void, Integer>{

        private String server;
        private String ccode;
        private String authCode;
        private String phone;
        private String newPwd;

        public ResetPasswordAsyncTask(String server, String ccode, String authCode, String phone, String newPwd){
            this.server = server;
            this.ccode = ccode;
            this.authCode = authCode;
            this.phone = phone;
            this.newPwd = newPwd;
        }

        @Override
        protected Integer doInBackground(Void... params) {
            // Runs off the main thread. The argument order differs from the constructor: phone
            // comes before newPwd and authCode comes last.
            return HttpUtils.getInstance().resetPassword(server, ccode, phone, newPwd, authCode);
        }

        @Override
        protected void onPostExecute(Integer integer) {
            super.onPostExecute(integer);

            // Cleared before the result is shown, so the user can retry after a failure.
            mAsyncTask = null;

            // Any status not listed falls to default, which shows nothing and leaves the screen as
            // it is.
            switch (integer){
                case Contant.UNKNOWN_ERROR:{
                    showResetResult(getString(R.string.unknown_error), false);
                }
                break;

                case Contant.RESET_SUCCESS:{
                    showResetResult(getString(R.string.code_set_password_success), true);
                }
                break;

                case Contant.RESET_AUTHCODE_ERROR:{
                    showResetResult(getString(R.string.code_invalid), false);
                }
                break;

                case Contant.RESET_NO_USER:{
                    showResetResult(getString(R.string.user_is_not_here), false);
                }
                break;

                default:break;
            }
        }
    }

    /**
     * Only isSetSuccess closes the screen, with result code 3. Otherwise only the dialog closes,
     * leaving the input so the user can retry.
     */
    private void showResetResult(String message, final boolean isSetSuccess){
        AlertDialog.Builder alert = new AlertDialog.Builder(SetPassWordActivity.this);
        alert.setTitle(getString(R.string.prompt))
            .setMessage(message)
            .setNegativeButton(getString(R.string.OK),
                (dialogInterface, i) -> {
                    if (isSetSuccess) {
                        setResult(Contant.RESULT_RESET_PASSWORD_SUCCESS);
                        finish();
                    } else {
                        dialogInterface.dismiss();
                    }
                })
            .show();
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        switch (keyCode){
            // The hardware back key is handled on key up and gives the same result as the back
            // arrow.
            case KeyEvent.KEYCODE_BACK:{
                setResult(RESULT_OK);
                finish();
                return true;
            }

            default:return super.onKeyUp(keyCode, event);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A reset still running must not show its dialog on the destroyed screen.
        if (mAsyncTask != null){
            // After cancel, AsyncTask calls onCancelled instead of onPostExecute, so no result
            // dialog follows.
            mAsyncTask.cancel(true);
        }
    }
}
