/*
 * Runs the forgotten-password screen. The user enters a phone number and requests a verification
 * code from the server named in the launching intent, then submits the code. Once the server
 * accepts the code, the reset screen opens, and its success result closes this screen too. The
 * country code beside the phone field starts at +86 and can be replaced from the device's last
 * known location by a geocoding task, or by the country picker screen. Each server call runs in an
 * inner AsyncTask whose field also serves as an in-flight flag, cleared in onPostExecute, and a
 * background thread runs a countdown that disables the send-code button meanwhile.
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
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pridelix.schoolbus.asynctask.GoogleGeocodingAsyncTask;
import com.pridelix.schoolbus.common.Contant;
import com.pridelix.schoolbus.utils.HttpUtils;

import java.net.SocketTimeoutException;
import java.util.List;

/**
 *
 * 忘记密码的Activity
 */
public class ForgetPassWordActivity extends BaseActivity implements View.OnClickListener {

	private LocationManager mLocationManager;
	private Location location;
	private static final String TAG = "ForgetPassWordActivity";
	private String mServer;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_forget_pass_word);
		// The location manager must be set here, because checkEnableLocation at the end of
		// onCreate reads it.
		mLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		// Kept as passed; a default port is appended per request when it has no colon.
		mServer = getIntent().getStringExtra(Contant.FORGET_PASSWORD_SERVER);
		mEtPhone = findViewById(R.id.forget_passwrod_phone_et);
		mBtnBack = findViewById(R.id.forget_password_back);
		mBtnNext = findViewById(R.id.forget_password__btn_next);
		mBtnSendCode = findViewById(R.id.forget_password_sendCode);
		mEtCode = findViewById(R.id.forget_password_sendCode_et);
		mTvCountryCode = findViewById(R.id.forget_password_tv_country_code);
		mTvSendCode = findViewById(R.id.forget_password_tv_send_code);
		// Shows the default code until the geocoding task or the country picker replaces it.
		mTvCountryCode.setText(mCountryCode);
		mBtnSendCode.setOnClickListener(this);
		mTvCountryCode.setOnClickListener(this);
		mBtnBack.setOnClickListener(this);
		mBtnNext.setOnClickListener(this);
        checkEnableLocation();
	}

    /**
     * getProviders(true) lists only enabled providers, so this returns network if enabled, else
     * GPS, else null.
     */
    private String getProvider(LocationManager locationManager){
        //返回当前已启用的位置提供者的名称列表，优先使用网络定位，其次GPS
        List<String> providers = locationManager.getProviders(true);
        if(providers.contains(LocationManager.NETWORK_PROVIDER)){
            return LocationManager.NETWORK_PROVIDER;
        }else if(providers.contains(LocationManager.GPS_PROVIDER)){
            return LocationManager.GPS_PROVIDER;
        }else{
            return null;
        }
    }

    private void checkEnableLocation(){
        //判断是否拥有定位权限，没有则申请
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, Contant.REQUEST_PERMISSION_LOCATION);
        } else {
            Log.e("lake", "checkEnableLocation: 开启定位服务");
            // With neither provider enabled, no lookup runs and the default country code stays.
            if(getProvider(mLocationManager) == null){
                return;
            }
            // getLastKnownLocation gives null when the provider has no cached fix; the value is
            // passed on as is.
            location = mLocationManager.getLastKnownLocation(getProvider(mLocationManager));
            Log.e("lake", "checkEnableLocation: location=" + location);
            // The task gets the country-code view and the location, and runs on the app's shared
            // executor rather than AsyncTask's default serial one.
            new GoogleGeocodingAsyncTask(mTvCountryCode,location, this,false).executeOnExecutor(MyApplication.getMultiExecutorService());

        }
    }

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		switch (requestCode) {
			case Contant.REQUEST_PERMISSION_LOCATION: {
				// On grant, checkEnableLocation runs again and now takes its lookup branch; on
				// denial the default country code stays.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					/* 如果拥有该权限，就去异步请求地理信息，并填充国家区号 */
                    checkEnableLocation();
				} else {

				/* 如果权限被拒绝，就提示用户 */
					Toast.makeText(this, getString(R.string.map_location_no_permission), Toast.LENGTH_SHORT).show();
				}
			}
		}
	}
	private EditText mEtPhone;
	private TextView mTvCountryCode;
	private ImageView mBtnBack;
	private LinearLayout mBtnNext;
	private LinearLayout mBtnSendCode;
	private EditText mEtCode;

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.forget_password_back:
				this.finish();
				break;
			case R.id.forget_password_sendCode:
				getAuthCode();
				break;
			case R.id.forget_password_tv_country_code:
				// The picked code comes back in onActivityResult under PAGER_COUNTRY_CODE.
				intentToOtherPager(this, CountryCodeActivity.class, Contant.PAGER_COUNTRY_CODE);
				break;
			case R.id.forget_password__btn_next:
				verifyCodeAndPhone();
				break;
		}
	}

	/**
	 * 跳转至另一个界面，其中参数requestcode表示请求码，用这个请求码，以后可以通过请求码返回一个界面，并接受数据
	 */
	private void intentToOtherPager(Context currentContext, Class<?> otherClass, int requestCode) {
		Intent intent = new Intent();
		intent.setClass(currentContext, otherClass);
		startActivityForResult(intent, requestCode);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
			case Contant.PAGER_COUNTRY_CODE:
				if (resultCode == Contant.RESULT_COUNTRY_CODE) {
					if(data == null) return;
					// The picker returns the code without a plus sign, so a returned "44" is shown
					// as "+44"; the requests read this view's text, not mCountryCode.
					mTvCountryCode.setText("+" + data.getStringExtra(Contant.COUNTRY_CODE));
					mCountryCode = "+" + data.getStringExtra(Contant.COUNTRY_CODE);
				}
				break;
			case Contant.PAGER_RESET_PASSWORD:
				if (resultCode == Contant.RESULT_RESET_PASSWORD_SUCCESS) {
					// When the reset screen reports success, this screen closes as well, so going
					// back does not land here.
					finish();
				}
				break;
		}
	}

	/**
	 * 获取验证码的逻辑
	 */
	private void getAuthCode() {
		// A tap while a request is in flight does nothing; the field is cleared again in
		// onPostExecute.
		if (mGetAuthCodeAsyncTask != null) return;
		// Read from the view, so it carries the "+" prefix and reflects the geocoding result or
		// the picker.
		String ccode = mTvCountryCode.getText().toString();
		String phone = mEtPhone.getText().toString();
		boolean cancel = false;
		View focusView = null;
		String server = mServer;
		/* 检查参数合法性 */
		if (TextUtils.isEmpty(phone)) {
			mEtPhone.setError(getString(R.string.error_null_username));
			focusView = mEtPhone;
			cancel = true;
		}
		if (cancel) {
			focusView.requestFocus();
		} else {
			/* 开启重试计时 */
			TimeCountDown();
			/* 未指定端口时使用默认端口7264 */
			if (!server.contains(":")) server += ":" + 7264;
			// The countdown has already started here, so the button stays disabled for the full
			// timeout even if the request fails; a server value such as "host" becomes
			// "host:7264", while any value containing a colon is left as is.
			mGetAuthCodeAsyncTask = new GetAuthCodeAsyncTask(ccode, phone, server);
			mGetAuthCodeAsyncTask.execute();
		}
	}

	/**
	 * Checks the number's registration status with the server and, only when that status allows
	 * it, asks the server to send a code.
	 */
	private class GetAuthCodeAsyncTask extends AsyncTask<Void, Void, String> {

		private final String ccode;
		private final String phone;
		private final String server;

		public GetAuthCodeAsyncTask(String ccode, String phone, String server) {
			this.ccode = ccode;
			this.phone = phone;
			this.server = server;
		}

		@Override
		protected String doInBackground(Void... params) {
			String s = "";
			try {
				// The first element picks the outcome: 1 gives the marker "unregoster", 2 requests
				// the code, 3 gives "nosafe", and any other value gives null.
				int[] res = HttpUtils.getInstance().verifyRegisterInfo(server, ccode, phone, "");
				if (res[0] == 1) {
					s = "unregoster";
				} else if (res[0] == 2) {
					s = HttpUtils.getInstance().getAuthCode(server, ccode, phone);
				} else if (res[0] == 3) {
					s = "nosafe";
				} else {
					s = null;
				}
				Log.e(TAG, "the s is : " + s);
			} catch (SocketTimeoutException e) {
				e.printStackTrace();
			}
			return s;
		}

		@Override
		protected void onPostExecute(String s) {
			super.onPostExecute(s);
			// The in-flight guard is cleared first, so the user can retry after any outcome.
			mGetAuthCodeAsyncTask = null;
			// Any other non-empty string, such as the reply from getAuthCode, needs no UI change,
			// since the user now types the code.
			if (s == null || s.equals("")) {
				mEtCode.setError(getString(R.string.error_register_code));
				mEtCode.requestFocus();
			} else if (s.equals("unregoster")) {
				mEtPhone.setError(getString(R.string.register_has_no_phone_error));
				mEtPhone.requestFocus();
			} else if (s.equals("nosafe")) {
				mEtPhone.setError(getString(R.string.register_no_phone_error));
				mEtPhone.requestFocus();
			}
		}
	}

	/**
	 * 验证验证码和手机号的逻辑
	 */
	private void verifyCodeAndPhone() {
		// Only one verification request may be pending at a time.
		if (verfiyCodeAndPhoneAsyncTask != null) return;
		String ccode = mTvCountryCode.getText().toString();
		String phone = mEtPhone.getText().toString();
		String authCode = this.mEtCode.getText().toString();
		boolean cancel = false;
		View focusView = null;
		String server = mServer;
		/* 检查参数合法性 */
		if (TextUtils.isEmpty(phone)) {
			mEtPhone.setError(getString(R.string.error_null_username));
			focusView = mEtPhone;
			cancel = true;
		}
		// Both checks always run, so both fields can show errors at once; focus ends on the code
		// field because it is checked last.
		if (TextUtils.isEmpty(authCode)) {
			mEtCode.setError(getString(R.string.error_null_arthcode));
			focusView = mEtCode;
			cancel = true;
		}
		if (cancel) {
			focusView.requestFocus();
		} else {
			/* 未指定端口时使用默认端口7264 */
			if (!server.contains(":")) server += ":" + 7264;
			// Same default-port rule as getAuthCode, so the server string passed on always has a
			// port part.
			verfiyCodeAndPhoneAsyncTask = new VerfiyCodeAndPhoneAsyncTask(ccode, phone, server, authCode);
			verfiyCodeAndPhoneAsyncTask.execute();
		}
	}

	private class VerfiyCodeAndPhoneAsyncTask extends AsyncTask<Void, Void, Boolean> {

		private String ccode;
		private String phone;
		private String server;
		private String authcode;

		public VerfiyCodeAndPhoneAsyncTask(String ccode, String phone, String server, String authcode) {
			this.ccode = ccode;
			this.phone = phone;
			this.server = server;
			this.authcode = authcode;
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			try {
				// A timeout is treated the same as a rejected code.
				return HttpUtils.getInstance().verifyCode(server, ccode, phone, authcode);
			} catch (SocketTimeoutException e) {
				return false;
			}
		}

		@Override
		protected void onPostExecute(Boolean aBoolean) {
			super.onPostExecute(aBoolean);
			verfiyCodeAndPhoneAsyncTask = null;
			if (aBoolean) {
				Intent intent = new Intent();
				// Passes the server with its port already appended, plus the verified code,
				// country code and phone, so the reset screen can send them back.
				intent.putExtra(Contant.FORGET_PASSWORD_SERVER, server);
				intent.putExtra(Contant.RESET_PASSWORD_AUTH_CODE, authcode);
				intent.putExtra(Contant.RESET_PASSWORD_CCODE, ccode);
				intent.putExtra(Contant.RESET_PASSWORD_PHONE, phone);
				intent.setClass(ForgetPassWordActivity.this, SetPassWordActivity.class);
				// Started under PAGER_RESET_PASSWORD so that its success result closes this screen
				// in onActivityResult.
				startActivityForResult(intent, Contant.PAGER_RESET_PASSWORD);
			} else {
				mEtCode.setError(getString(R.string.register_authcode_error));
				mEtCode.requestFocus();
			}
		}
	}

	/**
	 * 声明一个异步任务，用于在后台验证验证码和手机号
	 */
	private VerfiyCodeAndPhoneAsyncTask verfiyCodeAndPhoneAsyncTask = null;

	/**
	 * 声明一个异步任务，用于在后台检验输入参数的合法性并向服务器发送获取验证码的请求
	 */
	private GetAuthCodeAsyncTask mGetAuthCodeAsyncTask;
	/**
	 * Shared between the UI thread and the timer thread; volatile so the loop sees the false set
	 * by onDestroy.
	 */
	private volatile boolean isOnTime = false;
	/**
	 * Read on the timer thread but decremented and reset on the UI thread.
	 */
	private volatile int mTime = Contant.CODE_TIMEOUT;
	private TextView mTvSendCode;
	/**
	 * Default shown until the geocoding task or the picker sets another code.
	 */
	private String mCountryCode = "+86";

	/**
	 * 定时器程序，用户按下获取验证码的按钮后，倒计时结束前不能再次获取验证码
	 */
	private void TimeCountDown() {
		// Keeps a second tap from starting a second timer thread.
		if (isOnTime) return;
		isOnTime = true;
		mBtnSendCode.setEnabled(false);
		new Thread(() -> {
			while (isOnTime) {
				// Each pass sleeps one second, then posts a tick that shows the current value and
				// then decrements it, so the label counts down from CODE_TIMEOUT to 0.
				if (mTime >= 0) {
					try {
						Thread.sleep(1000);
					} catch (Exception e) {
						e.printStackTrace();
					}
					runOnUiThread(() -> {
						mTvSendCode.setText(String.valueOf(mTime));
						mTime--;
					});
				} else {
					// mTime is reset on the UI thread after the ticks already posted there, so the
					// next countdown starts at 60 again.
					isOnTime = false;
					runOnUiThread(() -> {
						mTime = Contant.CODE_TIMEOUT;
						mBtnSendCode.setEnabled(true);
						mTvSendCode.setText(getString(R.string.register_send_code));
					});
				}
			}
		}).start();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Ends the timer loop at its next check, so it stops posting ticks to a destroyed screen.
		isOnTime = false;
	}
}
