/*
 * Runs a registration screen: the user enters a phone number, password and auth code, picks a
 * country code on another screen and can fill the server field by scanning a QR code. Sending a
 * code starts a countdown thread and an AsyncTask. The task resolves a web address from the
 * balance info at Contant.SERVER_IP, checks whether the phone may register, then requests the
 * code. Registering runs a second AsyncTask that resolves the same address and submits all fields;
 * on success the entered data goes back to the calling screen as a result. The countdown thread
 * and the UI thread share mTime and isOnTime. Each task field is cleared in onPostExecute so that
 * the next request can start.
 */
package com.pridelix.schoolbus;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pridelix.schoolbus.common.Contant;
import com.pridelix.schoolbus.entity.BalanceIfonEntity;
import com.pridelix.schoolbus.utils.HttpUtils;

import java.net.SocketTimeoutException;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Acts as its own click listener and as the text watcher for all four input fields, so
 * afterTextChanged runs again after an edit in any of them.
 */
public class RegisterActivity extends BaseActivity implements View.OnClickListener, TextWatcher {
    private ImageView mBtnBack;
    private ImageView mBtnCountryCode;
    private ImageView mBtnQRCode;
    private LinearLayout mBtnSendCode;
    private LinearLayout mBtnRegister;

    private TextView mTvSendCode;
    private TextView mTvCountryCode;
    private TextView mTvRegister;
    private EditText mEtPhone;
    private EditText mEtPassword;
    private EditText mEtServer;
    private EditText mEtSendCode;

    /**
     * Held so that a new auth code request can cancel the previous one; onPostExecute sets it back
     * to null.
     */
    private GetAuthCodeAsyncTask mGetAuthCodeAsyncTask;
    /**
     * Non-null while a registration is in flight; register() returns early in that case, so a
     * second tap cannot submit twice.
     */
    private RegisterAsyncTask mRegisterAsyncTask;

    /**
     * Volatile because the countdown thread reads it while the UI thread decrements and resets it;
     * the auth code task sets it to -1 to end a countdown early.
     */
    private volatile int mTime = Contant.CODE_TIMEOUT;
    /**
     * True while a countdown thread runs. The thread loops on it and clears it itself, and
     * onDestroy clears it to stop the loop.
     */
    private volatile boolean isOnTime = false;
    /**
     * Kept with its leading plus, e.g. "+86", and sent unchanged to the auth code and register
     * calls.
     */
    private String mCountryCode = "+86";
    private Location location; // 位置信息
    private LocationManager mLocationManager;// 定位信息管理器

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
        // Must be set before checkEnableLocation, which reads it.
        mLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        initView();
        checkEnableLocation();
    }

    // 获取可用位置服务
    private String getProvider(LocationManager locationManager) {
        // Passing true keeps only enabled providers, so the checks below pick the network provider
        // first, then GPS, and give null when neither is on.
        List<String> providers = locationManager.getProviders(true); // 获取所有可用的位置提供器
        if (providers.contains(LocationManager.NETWORK_PROVIDER)) {
            return LocationManager.NETWORK_PROVIDER;
        } else if (providers.contains(LocationManager.GPS_PROVIDER)) {
            return LocationManager.GPS_PROVIDER;
        } else {
            return null;
        }
    }

    // 检查定位权限并获取最后已知位置
    private void checkEnableLocation() {
        // Without the permission this only asks; the answer arrives in onRequestPermissionsResult,
        // which calls this method again after a grant.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // 权限还没有授予，申请权限
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, Contant.REQUEST_PERMISSION_LOCATION);
        } else {
            // 权限已经被授予
            Log.e("lake", "checkEnableLocation: 开启定位服务");
            // With no enabled provider, location keeps its previous value, which is null on the
            // first run.
            if (getProvider(mLocationManager) == null) {
                return;
            }
            // Returns only the cached fix and may be null when the provider has none; no updates
            // are requested.
            location = mLocationManager.getLastKnownLocation(getProvider(mLocationManager));
            Log.e("lake", "checkEnableLocation: location=" + location);
        }
    }

    /**
     * Binds every view field that the click, result and watcher callbacks use later.
     */
    private void initView() {

        mBtnBack = findViewById(R.id.register_back);
        mBtnCountryCode = findViewById(R.id.register_country);
        mBtnSendCode = findViewById(R.id.register_sendCode);
        mBtnRegister = findViewById(R.id.register_btn_register);

        mTvSendCode = findViewById(R.id.tv_send_code);
        mTvCountryCode = findViewById(R.id.register_country_code_tv);
        mEtPhone = findViewById(R.id.register_phone_et);
        mEtPassword = findViewById(R.id.register_password_et);
        mEtServer = findViewById(R.id.register_server_et);
        mEtSendCode = findViewById(R.id.register_sendCode_et);
        mTvRegister = findViewById(R.id.register_btn_register_tv);
        mBtnQRCode = findViewById(R.id.register_qr_code_btn);


        mBtnRegister.setOnClickListener(this);
        mBtnSendCode.setOnClickListener(this);
        mBtnCountryCode.setOnClickListener(this);
        mBtnBack.setOnClickListener(this);
        // All four fields share this watcher, so the register button state is recomputed after any
        // edit.
        mEtPhone.addTextChangedListener(this);
        mEtPassword.addTextChangedListener(this);
        mEtServer.addTextChangedListener(this);
        mEtSendCode.addTextChangedListener(this);
        mBtnQRCode.setOnClickListener(this);

        // Starts disabled because the fields start empty; afterTextChanged enables it once they
        // are filled.
        mBtnRegister.setEnabled(false);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.register_back:
                finish();
                break;

            case R.id.register_sendCode:
                getAuthCode();
                break;

            case R.id.register_country:
                // The request code comes back in onActivityResult, where the chosen country is
                // read.
                intentToOtherPager(this, CountryCodeActivity.class, Contant.PAGER_COUNTRY_CODE);
                break;

            case R.id.register_qr_code_btn:
                // When the permission is missing, the scanner opens from
                // onRequestPermissionsResult after a grant instead of here.
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, Contant.REQUEST_PERMISSION_CAMERA);
                } else {
                    intentToOtherPager(this, CaptureActivity.class, Contant.PAGER_QR_DECODE);
                }
                break;

            case R.id.register_btn_register:
                register();
                break;

            default:
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case Contant.PAGER_COUNTRY_CODE:
                if (resultCode == Contant.RESULT_COUNTRY_CODE) {
                    // Both extras are read below so that the label and mCountryCode agree, e.g.
                    // name "China" with code "86" gives the label "China +86" and mCountryCode
                    // "+86".
                    if (data == null) return;
                    mTvCountryCode.setText(data.getStringExtra(Contant.COUNTRY_NAME) + " +" + data.getStringExtra(Contant.COUNTRY_CODE));
                    mCountryCode = "+" + data.getStringExtra(Contant.COUNTRY_CODE);
                }
                break;

            case Contant.PAGER_QR_DECODE:
                if (resultCode == Contant.RESULT_QR_CODE) {
                    String text = data.getStringExtra(Contant.QR_CODE);
                    // The scanned text replaces whatever the server field held.
                    mEtServer.setText(text);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        // The server field is not part of isAllInputInfo, so only phone, password and code decide
        // the color and the enabled state.
        mTvRegister.setTextColor((isAllInputInfo()) ? getResources().getColor(R.color.login_button_normal) : getResources().getColor(R.color.colorGrayDark));
        mBtnRegister.setEnabled(isAllInputInfo());
    }

    private boolean isAllInputInfo() {
        // A field counts as filled only if it has non-whitespace text, so "   " keeps the button
        // disabled.
        return (!mEtPhone.getText().toString().trim().equals("")
                && !mEtPassword.getText().toString().trim().equals("")
                && !mEtSendCode.getText().toString().trim().equals("")
                && !mEtPhone.getText().toString().trim().equals(null)
                && !mEtPassword.getText().toString().trim().equals(null)
                && !mEtSendCode.getText().toString().trim().equals(null));
    }

    private void intentToOtherPager(Context context, Class<?> cls, int i) {
        Intent intent = new Intent();
        intent.setClass(context, cls);
        // Request code i lets onActivityResult tell which screen returned.
        startActivityForResult(intent, i);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case Contant.REQUEST_PERMISSION_CAMERA:
                // An empty grantResults array, which the platform delivers when the request is
                // interrupted, is handled as a denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    intentToOtherPager(this, CaptureActivity.class, Contant.PAGER_QR_DECODE);
                } else {
                    Toast.makeText(getApplicationContext(), getString(R.string.register_camera_no_permission), Toast.LENGTH_SHORT).show();
                }
                break;

            case Contant.REQUEST_PERMISSION_LOCATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Retries the lookup now that the permission is held.
                    checkEnableLocation();
                } else {
                    Toast.makeText(getApplicationContext(), getString(R.string.map_location_no_permission), Toast.LENGTH_SHORT).show();
                }
                break;

            default:
                break;
        }
    }

    /**
     * The isOnTime guard keeps at most one countdown thread running. Each tick sleeps about one
     * second, then the label is set and mTime is decremented on the UI thread. Values 60 down to 0
     * are shown, and once mTime is below zero the thread exits and the UI thread, after the ticks
     * already posted, resets it to 60. That makes roughly 61 seconds in total.
     */
    private void TimeCountDown() {
        if (isOnTime) return;
        isOnTime = true;
        // Stays disabled for the whole countdown, so no second code request can start until the
        // reset below runs.
        mBtnSendCode.setEnabled(false);
        new Thread(() -> {
            while (isOnTime) {
                if (mTime >= 0) {
                    try {
                        Thread.sleep(1000);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Label update and decrement run together on the UI thread, so the shown
                    // number and mTime change in the same step.
                    runOnUiThread(() -> {
                        mTvSendCode.setText(String.valueOf(mTime));
                        mTime--;
                    });
                } else {
                    isOnTime = false;
                    runOnUiThread(() -> {
                        mTime = Contant.CODE_TIMEOUT;
                        // The only place the send button is enabled again once a countdown has
                        // started.
                        mBtnSendCode.setEnabled(true);
                        mTvSendCode.setText(getString(R.string.register_send_code));
                    });
                }
            }
        }).start();
    }

    private void getAuthCode(){
        // Cancelling the earlier task stops its onPostExecute from reporting after the new request
        // starts, since a cancelled AsyncTask gets onCancelled instead.
        if (mGetAuthCodeAsyncTask != null) {
            mGetAuthCodeAsyncTask.cancel(true);
            mGetAuthCodeAsyncTask = null;
        }

        String phone = mEtPhone.getText().toString();

        View focusView = null;
        boolean cancel = false;

        // The address that is checked and sent comes from Contant.SERVER_IP, while its errors are
        // shown on the server field.
        String server = Contant.SERVER_IP;

        // Checks run server first, then phone, and each failure overwrites focusView, so focus
        // lands on the last failing field; when both fail, that is the phone field.
        if (TextUtils.isEmpty(server)) {
            mEtServer.setError(getString(R.string.error_null_server));
            focusView = mEtServer;
            cancel = true;
        }
        else if (!isServerValid(server)) {
            mEtServer.setError(getString(R.string.error_invalid_server));
            focusView = mEtServer;
            cancel = true;
        }

        if (TextUtils.isEmpty(phone)) {
            mEtPhone.setError(getString(R.string.error_null_username));
            focusView = mEtPhone;
            cancel = true;
        }

        if (cancel) {
            // There was an error; don't attempt get phone and focus the last
            // form field with an error.
            focusView.requestFocus();
        } else {
            // Start the countdown and kick off a background task to
            // request the auth code.
            TimeCountDown();
            // The countdown starts before the request so the send button is disabled at once; a
            // failed request ends it early through mTime in onPostExecute.
            mGetAuthCodeAsyncTask = new GetAuthCodeAsyncTask(phone,server);
            mGetAuthCodeAsyncTask.execute();
        }
    }

    /**
     * Returns the code response, the marker string "registered" or "nosafe", or null on any
     * failure.
     */
    private class GetAuthCodeAsyncTask extends AsyncTask<Void, Void, String> {

        private final String phone;
        private final String server;
        private String webip = "";


        public GetAuthCodeAsyncTask(String phone, String server) {
            this.phone = phone;
            this.server = server;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(Void... params) {
            //获取控制中心ip
            String serverIp = server.contains(":") ? server : server + ":7264";
            try {
                BalanceIfonEntity balanceIfon = HttpUtils.getInstance().getBalanceInfo(serverIp);
                if (balanceIfon != null && balanceIfon.getWebclient() != null) {
                    if (TextUtils.isEmpty(balanceIfon.getWebclient().getIp()) || balanceIfon.getWebclient().getIp().equals("0.0.0.0")) {
                        if (server.contains(":")) {
                            // The substring keeps the host and its colon, so only the port is
                            // swapped.
                            webip = server.substring(0, server.indexOf(":") + 1) + String.valueOf(balanceIfon.getWebclient().getPort());
                        } else {
                            webip = server + ":" + String.valueOf(balanceIfon.getWebclient().getPort());
                        }
                    } else {
                        webip = balanceIfon.getWebclient().getIp() + ":" + String.valueOf(balanceIfon.getWebclient().getPort());
                    }
                } else {
                    webip = server;
                    if (!webip.contains(":")) {
                        webip = webip + ":" + "12056";
                    } else {
                        webip = server.substring(0, server.indexOf(":") + 1) + "12056";
                    }
                }

                // result[0] picks the outcome: 1 lets the code be requested, 2 and 3 map to the
                // marker strings checked in onPostExecute, and any other value yields null.
                int[] result = HttpUtils.getInstance().verifyRegisterInfo(webip, mCountryCode, phone, "");
                if (result[0] == 1) {
                    return HttpUtils.getInstance().getAuthCode(webip, mCountryCode, phone);
                } else if (result[0] == 2) {
                    return "registered";
                } else if (result[0] == 3) {
                    return "nosafe";
                } else {
                    return null;
                }

            } catch (SocketTimeoutException e) {
                e.printStackTrace();
                // Every failure, timeout or otherwise, ends as null, which onPostExecute reports
                // as a code error.
                return null;
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // Cleared first so that getAuthCode finds no task to cancel next time.
            mGetAuthCodeAsyncTask = null;
            // An empty response is handled the same as null.
            if (result == null || result.equals("")) {
                mEtSendCode.setError(getString(R.string.error_register_code));
                mEtSendCode.requestFocus();
                if (isOnTime){
                    // A value below zero makes the countdown thread take its reset branch at its
                    // next check, so the send button comes back within about one tick instead of
                    // after the full timeout.
                    mTime = -1;
                }

            } else if (result.equals("registered")) {
                mEtPhone.setError(getString(R.string.register_has_phone_error));
                mEtPhone.requestFocus();
                if (isOnTime){
                    mTime = -1;
                }
            } else if (result.equals("nosafe")){
                if (isOnTime){
                    mTime = -1;
                }
                mEtPhone.setError(getString(R.string.register_no_phone_error));
                mEtPhone.requestFocus();
            }
        }
    }

    private void register() {
        if (mRegisterAsyncTask != null) return;

        String countryCode = mCountryCode;
        String phone = mEtPhone.getText().toString();
        String password = mEtPassword.getText().toString();
        String authCode = mEtSendCode.getText().toString();


        View focusView = null;
        boolean cancel = false;

        // As in getAuthCode, Contant.SERVER_IP is validated. Checks run server, phone, password,
        // then auth code, and focus goes to the last failing field, e.g. an empty code plus a
        // five-character password focuses the code field.
        String server = Contant.SERVER_IP;

        if (TextUtils.isEmpty(server)) {
            mEtServer.setError(getString(R.string.error_null_server));
            focusView = mEtServer;
            cancel = true;
        }
        else if (!isServerValid(server)) {
            mEtServer.setError(getString(R.string.error_invalid_server));
            focusView = mEtServer;
            cancel = true;
        }

        if (TextUtils.isEmpty(phone)) {
            mEtPhone.setError(getString(R.string.error_null_username));
            focusView = mEtPhone;
            cancel = true;
        }

        if (TextUtils.isEmpty(password)) {
            mEtPassword.setError(getString(R.string.error_null_password));
            focusView = mEtPassword;
            cancel = true;
        }
        else if (!isPasswordValid(password)) {
            mEtPassword.setError(getString(R.string.error_short_legth_password));
            focusView = mEtPassword;
            cancel = true;
        }

        if (TextUtils.isEmpty(authCode)) {
            mEtSendCode.setError(getString(R.string.error_null_arthcode));
            focusView = mEtSendCode;
            cancel = true;
        }

        if (cancel) {
            // There was an error; don't attempt registration and focus the last
            // form field with an error.
            focusView.requestFocus();
        } else {
            // Kick off a background task to perform the registration attempt.
            mRegisterAsyncTask = new RegisterAsyncTask(phone, server, countryCode, password, authCode);
            mRegisterAsyncTask.execute();
        }
    }

    /**
     * Resolves the web address the same way as GetAuthCodeAsyncTask, then submits the registration
     * and returns the server's integer code.
     */
    private class RegisterAsyncTask extends AsyncTask<Void, Void, Integer> {

        private final String phone;
        private final String server;
        private final String ccode;
        private final String password;
        private final String authCode;
        private String webip = "";

        public RegisterAsyncTask(String phone, String server, String ccode, String password, String authCode) {

            this.phone = phone;
            this.server = server;
            this.ccode = ccode;
            this.password = password;
            this.authCode = authCode;
        }

        @Override
        protected Integer doInBackground(Void... params) {
            //获取控制中心ip
            String serverIp = server.contains(":") ? server : server + ":7264";
            try {
                BalanceIfonEntity balanceIfon = HttpUtils.getInstance().getBalanceInfo(serverIp);
                if (balanceIfon != null && balanceIfon.getWebclient() != null) {
                    if (TextUtils.isEmpty(balanceIfon.getWebclient().getIp()) || balanceIfon.getWebclient().getIp().equals("0.0.0.0")) {
                        if (server.contains(":")) {
                            webip = server.substring(0, server.indexOf(":") + 1) + String.valueOf(balanceIfon.getWebclient().getPort());
                        } else {
                            webip = server + ":" + String.valueOf(balanceIfon.getWebclient().getPort());
                        }
                    } else {
                        webip = balanceIfon.getWebclient().getIp() + ":" + String.valueOf(balanceIfon.getWebclient().getPort());
                    }
                } else {
                    webip = server;
                    if (!webip.contains(":")) {
                        webip = webip + ":" + "12056";
                    } else {
                        webip = server.substring(0, server.indexOf(":") + 1) + "12056";
                    }
                }
                // Returns whatever code userRegister gives; onPostExecute maps the known codes to
                // dialogs or field errors.
                return HttpUtils.getInstance().userRegister(webip, ccode, phone, password, authCode);

            } catch (SocketTimeoutException e) {
                // Only a socket timeout is caught here; it becomes -1 and goes through the same
                // switch as the server codes.
                e.printStackTrace();
                return -1;
            }
        }

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);
            // Cleared before the switch, so register() accepts a new attempt whatever the outcome.
            mRegisterAsyncTask = null;
            // A code that matches no case leaves the screen unchanged.
            switch (result) {
                case Contant.UNKNOWN_ERROR:
                    showRegisterFailed();
                    break;

                case Contant.REGISTER_SUCCESS:
                    showRegisterSuccess();
                    break;

                case Contant.REGISTER_AUTHCODE_ERROR:
                    mEtSendCode.setError(getString(R.string.register_authcode_error));
                    mEtSendCode.requestFocus();
                    break;

                case Contant.REGISTER_NO_PHONE:
                    mEtPhone.setError(getString(R.string.register_no_phone_error));
                    mEtPhone.requestFocus();
                    break;

                case Contant.REGISTER_HAS_PHONE:
                    mEtPhone.setError(getString(R.string.register_has_phone_error));
                    mEtPhone.requestFocus();
                    break;
            }
        }
    }

    /**
     * Counts raw characters without trimming, e.g. "abc12" fails with length 5 and "abc123"
     * passes.
     */
    private boolean isPasswordValid(String password) {
        return password.length() >= 6;
    }

    private boolean isServerValid(String serverAddress) {
        // With a colon, host and port are checked separately and both must match; the split uses
        // the first colon. Without a colon the whole string must be a bare IPv4 address.
        if (serverAddress.contains(":")) {
            Pattern ipPattern = Pattern.compile("^(1\\d{2}|2[0-4]\\d|25[0-5]|[1-9]\\d|[1-9])\\.(1\\d{2}|2[0-4]\\d|25[0-5]|[1-9]\\d|\\d)\\.(1\\d{2}|2[0-4]\\d|25[0-5]|[1-9]\\d|\\d)\\.(1\\d{2}|2[0-4]\\d|25[0-5]|[1-9]\\d|\\d)$");
            Matcher ipMatcher = ipPattern.matcher(serverAddress.substring(0, serverAddress.indexOf(":")));
            Log.e("lake", "isServerValid: " + serverAddress.substring(0, serverAddress.indexOf(":")));

            boolean ipAddress = ipMatcher.find();
            Log.e("lake", "isServerValid:ipAddress=" + ipAddress);

            // Accepts one to four digits with no leading zero, e.g. "8080"; a five-digit port must
            // fit the per-digit ranges of the last alternative.
            Pattern portPattern = Pattern.compile("^[1-9]$|(^[1-9][0-9]$)|(^[1-9][0-9][0-9]$)|(^[1-9][0-9][0-9][0-9]$)|(^[1-6][0-5][0-5][0-3][0-5]$)");
            Matcher portMatcher = portPattern.matcher(serverAddress.substring(serverAddress.indexOf(":") + 1, serverAddress.length()));
            Log.e("lake", "isServerValid: " + serverAddress.substring(serverAddress.indexOf(":") + 1, serverAddress.length()));

            boolean portAddress = portMatcher.find();
            Log.e("lake", "isServerValid:portAddress=" + portAddress);
            // Both matches are already computed, so the non-short-circuit & only combines them:
            // valid only when host and port both match.
            return ipAddress & portAddress;
        }

        Pattern p = Pattern.compile("^(1\\d{2}|2[0-4]\\d|25[0-5]|[1-9]\\d|[1-9])\\.(1\\d{2}|2[0-4]\\d|25[0-5]|[1-9]\\d|\\d)\\.(1\\d{2}|2[0-4]\\d|25[0-5]|[1-9]\\d|\\d)\\.(1\\d{2}|2[0-4]\\d|25[0-5]|[1-9]\\d|\\d)$");
        Matcher m = p.matcher(serverAddress);
        return m.find();
    }

    /**
     * Only the OK button finishes the screen, passing country code, server, phone and password
     * back with Contant.RESULT_REGISTER so that the caller receives them.
     */
    private void showRegisterSuccess() {
        new AlertDialog.Builder(this).setTitle(getString(R.string.prompt))
                .setMessage(getString(R.string.register_register_success))
                .setNegativeButton(getString(R.string.OK), (dialog, id) -> {
                    Intent intent = new Intent();
                    intent.putExtra(Contant.REGISTER_COUNTRY_CODE, mCountryCode);
                    intent.putExtra(Contant.REGISTER_SERVER_ADDRESS, Contant.SERVER_IP);
                    intent.putExtra(Contant.REGISTER_PHONE, mEtPhone.getText().toString());
                    intent.putExtra(Contant.REGISTER_PASSWORD, mEtPassword.getText().toString());
                    setResult(Contant.RESULT_REGISTER, intent);
                    finish();
                }).show();
    }

    /**
     * Leaves the form as filled, so the user can correct it and tap register again.
     */
    private void showRegisterFailed() {
        new AlertDialog.Builder(this).setTitle(getString(R.string.prompt))
                .setMessage(getString(R.string.register_register_fail))
                .setNegativeButton(getString(R.string.OK), (dialog, id) -> dialog.dismiss()).show();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Lets the countdown thread leave its loop at its next check, so it stops updating this
        // screen's views.
        isOnTime = false;
        // A registration still running must not show its dialog on the destroyed screen.
        if (mRegisterAsyncTask != null) {
            mRegisterAsyncTask.cancel(true);
        }
    }
}
