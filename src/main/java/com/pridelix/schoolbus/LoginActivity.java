/*
 * Login screen that fills its form from saved accounts, checks the input and signs in on a
 * background thread before opening MainActivity. On start it reads every saved row from DBHelper
 * off the main thread. It then builds a distinct server list and the phone list of the last row's
 * server, and fills the form from that last row, which can start an automatic login. The server
 * field's TextWatcher and the dropdown click and delete listeners all rebuild the phone list from
 * mLoginEntityList, the in-memory copy of the table. UserLoginTask resolves a web address from the
 * balance info, logs in over HTTP, saves the account and opens MainActivity, while
 * IntentToForgetPWDPager resolves the same kind of address for the forgot-password page. mAuthTask
 * and mIntentToForgetPWDPager stay non-null while their tasks run, which blocks a second start.
 */
package com.pridelix.schoolbus;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;

import com.pridelix.schoolbus.adapter.LoginListAdapter;
import com.pridelix.schoolbus.asynctask.GoogleGeocodingAsyncTask;
import com.pridelix.schoolbus.common.Contant;
import com.pridelix.schoolbus.database.DBHelper;
import com.pridelix.schoolbus.entity.BalanceIfonEntity;
import com.pridelix.schoolbus.entity.LoginEntity;
import com.pridelix.schoolbus.utils.HttpUtils;
import com.pridelix.schoolbus.utils.MyCeibaAPIs;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Implements OnClickListener so that one switch in onClick handles every clickable view wired up
 * in initView.
 */
public class LoginActivity extends BaseActivity implements View.OnClickListener {
	private static final String TAG = "LoginActivity";
	// 控件
	private EditText mServerView;
	private EditText mUserPhoneView;
	private EditText mPasswordView;
	private View mProgressView;
	private ImageView mServerDown;
	private ImageView mPhoneDown;
	/**
	 * Non-null only while a login runs; Login returns early when it is set, and onPostExecute,
	 * onCancelled and the back key reset it to null.
	 */
	private UserLoginTask mAuthTask = null;
	/**
	 * Server whose accounts fill the phone list; set from the last saved row, from the server text
	 * field, or from a dropdown choice.
	 */
	private String mServer;
	private DBHelper dbHelper;
	private CheckBox mAutoLogin, mRemember;
	private boolean showServerList = false, showPhoneList = false;
	private FrameLayout mServerListView;
	private FrameLayout mPhoneListView;
	private ListView mServerList;
	private ListView mPhoneList;
	private LoginListAdapter serverAdapter;
	private LoginListAdapter phoneAdapter;
	/**
	 * Distinct saved servers backing the server dropdown, in first-seen order.
	 */
	private List<String> mListServerData = new ArrayList<>();
	/**
	 * Saved rows of mServer only, backing the phone dropdown; cleared and refilled in place
	 * whenever the server changes.
	 */
	private List<LoginEntity> mListEntityData = new ArrayList<>();
	/**
	 * Every saved row read from the database; the other two lists are rebuilt from it, and it is
	 * trimmed in step with deletions.
	 */
	private ArrayList<LoginEntity> mLoginEntityList;
	// 0 serverlist
	// 1 phonelist
	private int mType;
	private TextView mPhoneCountryCode;
	/**
	 * Push registration id read in onCreate and handed to every UserLoginTask.
	 */
	private String token = "";
	// 自动登录
	private boolean isAuto = true;
	/**
	 * Time in milliseconds of the last back press that showed the exit toast; 0 until the first
	 * press.
	 */
	private long firstTime = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);

		// Must be set before checkEnableLocation, which reads the enabled providers from it.
		mLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		
		initView();
		checkEnableLocation();
		searchLoginList();
		token=JPushInterface.getRegistrationID(this.getApplicationContext());

		Log.e("lake", "token = "+token);
		// Read after searchLoginList starts, yet in time: that result is posted to the main
		// thread, so form filling and any auto login run only after onCreate returns.
		isAuto = getIntent().getBooleanExtra(Contant.ISAUTO, true);
	}
    private LocationManager mLocationManager;
    private Location location;
    /**
     * Prefers the network provider over GPS among enabled providers and returns null when neither
     * is enabled, e.g. enabled providers [passive] give null.
     */
    private String getProvider(LocationManager locationManager) {
        String provider = null;
        List<String> providerList = locationManager.getProviders(true);
        if (providerList.contains(LocationManager.NETWORK_PROVIDER)) {
            provider = LocationManager.NETWORK_PROVIDER;
        } else if (providerList.contains(LocationManager.GPS_PROVIDER)) {
            provider = LocationManager.GPS_PROVIDER;
        }
        return provider;
    }

	/**
	 * Without the fine location permission it only asks for it, and onRequestPermissionsResult
	 * calls back in here once it is granted. With the permission, the last known fix, which may be
	 * null, goes to GoogleGeocodingAsyncTask together with the country-code view.
	 */
	private void checkEnableLocation() {
		int currentPermissionCheck = ContextCompat.checkSelfPermission(this,
				Manifest.permission.ACCESS_FINE_LOCATION);
		if (currentPermissionCheck != PackageManager.PERMISSION_GRANTED) {
			ActivityCompat.requestPermissions(this, new String[]{
					Manifest.permission.ACCESS_FINE_LOCATION}, Contant.REQUEST_PERMISSION_LOCATION);
		} else {
			Log.e(TAG, "checkEnableLocation: 开启定位服务");
			String provider = getProvider(mLocationManager);
			if (provider == null) return;
			location = mLocationManager.getLastKnownLocation(getProvider(mLocationManager));
			Log.e(TAG, "checkEnableLocation: location=" + location);
			new GoogleGeocodingAsyncTask(mPhoneCountryCode, location, this, false)
					.executeOnExecutor(MyApplication.getMultiExecutorService());
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
	                                       @NonNull String[] permissions, @NonNull int[] grantResults) {
		switch (requestCode) {
			case Contant.REQUEST_PERMISSION_LOCATION: {
				// An empty grantResults array counts as a denial and shows the toast.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					checkEnableLocation();
				} else {
					Toast.makeText(this, getString(R.string.map_location_no_permission), Toast.LENGTH_SHORT).show();
				}
				break;
			}
		}
	}


	/**
	 * Looks up the form views and routes each clickable one to this activity's onClick; the server
	 * field also gets the watcher that rebuilds the phone list on every edit.
	 */
	private void initView() {
		// 控件
		mProgressView = findViewById(R.id.login_progress);
		mServerView = findViewById(R.id.server);
		mUserPhoneView = findViewById(R.id.user_phone);
		mPasswordView = findViewById(R.id.password);

		TextView loginCountryCode = findViewById(R.id.login_tv_country_code);
		mAutoLogin = findViewById(R.id.auto);
		mRemember = findViewById(R.id.remember);
		mServerListView = findViewById(R.id.fm_server_list);
		mPhoneListView = findViewById(R.id.fm_phone_list);
		mServerList = findViewById(R.id.server_list);
		mPhoneList = findViewById(R.id.phone_list);
		mServerDown = findViewById(R.id.server_down);
		mPhoneDown = findViewById(R.id.phone_down);
		Button mSignInButton = findViewById(R.id.sign_in_button);
		TextView mRegistTextView = findViewById(R.id.login_register);
		TextView mForgetPassword = findViewById(R.id.login_forget_password);

		mForgetPassword.setOnClickListener(this);

		loginCountryCode.setOnClickListener(this);
		mServerListView.setOnClickListener(this);
		mPhoneListView.setOnClickListener(this);
		mSignInButton.setOnClickListener(this);
		mRegistTextView.setOnClickListener(this);
		mServerDown.setOnClickListener(this);
		mPhoneDown.setOnClickListener(this);

		mPhoneCountryCode = loginCountryCode;
		// Attached here, before searchLoginList delivers its rows, so filling the server field
		// from a saved row already fires the watcher.
		mServerView.addTextChangedListener(watcher);
	}

	/**
	 * Loads all saved rows on a new thread, then on the main thread builds the two dropdown lists
	 * and fills the form from the last row read. An empty table leaves the form and both lists
	 * untouched.
	 */
	private void searchLoginList() {
		dbHelper = new DBHelper(this);
		mLoginEntityList = new ArrayList<LoginEntity>();
		// 查询操作
		Observable.create(new ObservableOnSubscribe<ArrayList<LoginEntity>>() {
			@Override
			public void subscribe(ObservableEmitter<ArrayList<LoginEntity>> emitter) throws Exception {
				// Runs on the subscribeOn thread; the cursor is read to the end and closed before
				// the list is emitted.
				Cursor cursor = dbHelper.query();
				while (cursor.moveToNext()) {
					LoginEntity entity = new LoginEntity();
					entity.setPhone(cursor.getString(cursor.getColumnIndex(DBHelper.PARAM_PHONE)));
					entity.setServer(cursor.getString(cursor.getColumnIndex(DBHelper.PARAM_SERVER)));
					entity.setPassword(cursor.getString(cursor.getColumnIndex(DBHelper.PARAM_PASSWORD)));
					entity.setCountryCode(cursor.getString(cursor.getColumnIndex(DBHelper.PARAM_COUNTRY_CODE)));
					entity.setAuto(cursor.getInt(cursor.getColumnIndex(DBHelper.PARAM_AUTO)));
					entity.setRemember(cursor.getInt(cursor.getColumnIndex(DBHelper.PARAM_REMEMBER)));
					mLoginEntityList.add(entity);
				}
				cursor.close();

				emitter.onNext(mLoginEntityList);
				emitter.onComplete();
			}
		}).subscribeOn(Schedulers.newThread())
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(new Consumer<ArrayList<LoginEntity>>() {
					@Override
					public void accept(ArrayList<LoginEntity> list) {
						if (list == null || list.size() <= 0) {
							return;
						} else {
							// The last row read sets the default server, e.g. rows for servers A,
							// B, A give mServer A, server list [A, B] and a phone list holding
							// rows one and three.
							String server = list.get(list.size() - 1).getServer();
							mServer = server;
							//默认显示最后一个用户
							for (int i = 0; i < list.size(); i++) {
								// 搜索已保存服务器列表
								String server1 = list.get(i).getServer();
								if (!mListServerData.contains(server1)) {
									mListServerData.add(server1);
								}
								// 查询上次登录的服务器中所有用户
								if (server1.equals(mServer)) {
									mListEntityData.add(list.get(i));
								}

							}
							// Both adapters share one delete listener, which tells the lists apart
							// by the type argument it receives.
							serverAdapter = new LoginListAdapter(LoginActivity.this, mListServerData);
							phoneAdapter = new LoginListAdapter(LoginActivity.this, mListEntityData, Contant.ADAPTER_TYPE_PHONE);
							phoneAdapter.setOnItemDeleteClickListener(onItemDeleteClickListener);
							serverAdapter.setOnItemDeleteClickListener(onItemDeleteClickListener);
							mPhoneList.setOnItemClickListener(onItemClickListener);
							mServerList.setOnItemClickListener(onItemClickListener);
							mPhoneList.setAdapter(phoneAdapter);
							mServerList.setAdapter(serverAdapter);
							if (list != null && list.size() > 0) {
								setLoginEditTextValues(list.get(list.size() - 1));
							}

						}

					}
				});

	}

	/**
	 * Resets every form field and both checkboxes; called when the server being shown is deleted.
	 */
	private void clearLoginEditTextValues() {
		mServerView.setText("");
		mUserPhoneView.setText("");
		mPhoneCountryCode.setText("");
		mAutoLogin.setChecked(false);
		mRemember.setChecked(false);
		mPasswordView.setText("");
	}

	/**
	 * The server text is set first because it fires the watcher, which empties the phone and
	 * password fields and rebuilds the phone list; the later lines then refill those fields. The
	 * password is filled only when the row's remember flag is 1.
	 */
	private void setLoginEditTextValues(LoginEntity entity) {
		mServerView.setText(entity.getServer());
		mUserPhoneView.setText(entity.getPhone());
		mPhoneCountryCode.setText(entity.getCountryCode());
		mAutoLogin.setChecked(entity.getAuto() == 1);
		mRemember.setChecked(entity.getRemember() == 1);
		if (entity.getRemember() == 1) {
			mPasswordView.setText(entity.getPassword());
		}
		// 自动登陆
		if (mAutoLogin.isChecked() && isAuto) {
			// Auto login needs the row's auto flag, isAuto still true, and non-empty phone and
			// password fields.
			if (TextUtils.isEmpty(mUserPhoneView.getText()) || TextUtils.isEmpty(mPasswordView.getText()))
				return;
			Login();
		}
	}

	/**
	 * Handles the delete icon in either dropdown; both adapters are refreshed at the end because a
	 * removal can touch both lists.
	 */
	private LoginListAdapter.OnItemDeleteClickListener onItemDeleteClickListener = new LoginListAdapter.OnItemDeleteClickListener() {

		@Override
		public void onClick(final int type, String phone, String server, int i) {
			Log.e("lake", "phone=" + phone + ",server" + server + ",i=" + i);
			if (type == Contant.ADAPTER_TYPE_SERVER) {
				// Deleting a server removes its rows from the database and all of its accounts
				// from memory.
				dbHelper.delete(server);
				List<LoginEntity> deLists = new ArrayList<>();
				// 移除所有服务器内用户
				for (int j = 0; j < mLoginEntityList.size(); j++) {
					if (mLoginEntityList.get(j).getServer().equals(server)) {
						deLists.add(mLoginEntityList.get(j));
					}
				}
				mLoginEntityList.removeAll(deLists);
				mListEntityData.removeAll(deLists);
				// 移除内存中的服务器
				mListServerData.remove(server);

				// If it was the server being shown, the form is emptied as well.
				if (server.equals(mServer)) {
					clearLoginEditTextValues();
				}

			} else if (type == Contant.ADAPTER_TYPE_PHONE) {
				// Deletes only the row matching both phone and server; in memory, matching by
				// phone alone is enough because mListEntityData holds a single server's rows.
				dbHelper.delete(phone, server);
				List<LoginEntity> deleList = new ArrayList<>();
				for (LoginEntity entity : mListEntityData) {
					if (entity.getPhone().equals(phone)) {
						Log.e("lake", "entit phone=" + entity.getPhone() + ",server" + entity.getServer() + ",i=" + i);
						deleList.add(entity);
					}
				}
				mLoginEntityList.removeAll(deleList);
				mListEntityData.removeAll(deleList);
				// The phone field is cleared when no accounts remain for the server or when it
				// shows the deleted phone.
				if (mListEntityData.size() == 0 || mUserPhoneView.getText().toString().equals(phone)) {
					mUserPhoneView.setText("");
				}
			}

			serverAdapter.notifyDataSetChanged();
			phoneAdapter.notifyDataSetChanged();

		}
	};

	/**
	 * mType, set by whichever dropdown arrow was pressed last, decides whether position indexes
	 * mListEntityData or mListServerData.
	 */
	private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {

		@SuppressWarnings("unchecked")
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			if (mType == Contant.ADAPTER_TYPE_PHONE) {
				setLoginEditTextValues(mListEntityData.get(position));
				mServer = mListEntityData.get(position).getServer();

			} else if (mType == Contant.ADAPTER_TYPE_SERVER) {
				// Picking a server shows its first saved account, or an empty phone field when it
				// has none.
				mServer = mListServerData.get(position);
				List<LoginEntity> entityList = new ArrayList<>();
				for (int i = 0; i < mLoginEntityList.size(); i++) {
					if (mLoginEntityList.get(i).getServer().equals(mServer)) {
						entityList.add(mLoginEntityList.get(i));
					}
				}
				if (entityList.size() > 0) {
					setLoginEditTextValues(entityList.get(0));

				} else {
					mUserPhoneView.setText("");
				}
			}
			// 清除内存中上次服务器的用户信息
			if (mListEntityData != null) {
				// Rebuilt from mLoginEntityList for the chosen mServer; a fresh adapter is then
				// set and the list scrolls to its last entry.
				mListEntityData.clear();
			} else {
				mListEntityData = new ArrayList<>();
			}
			// 填充服务器下所有用户
			for (int i = 0; i < mLoginEntityList.size(); i++) {
				if (mLoginEntityList.get(i).getServer().equals(mServer)) {

					mListEntityData.add(mLoginEntityList.get(i));
				}
			}
			phoneAdapter = new LoginListAdapter(LoginActivity.this, mListEntityData, Contant.ADAPTER_TYPE_PHONE);
			phoneAdapter.setOnItemDeleteClickListener(onItemDeleteClickListener);
			mPhoneList.setAdapter(phoneAdapter);
			hideShowList();
			if (mListEntityData != null && mListEntityData.size() > 0) {
				mPhoneList.setSelection(mListEntityData.size() - 1);
			}
		}
	};
	/**
	 * Runs on every edit of the server field, including setText calls from code. An empty text
	 * returns before touching anything, and a text that is not among the saved servers leaves the
	 * phone list empty.
	 */
	private TextWatcher watcher = new TextWatcher() {

		@SuppressWarnings("unchecked")
		@Override
		public void afterTextChanged(Editable s) {
			mServer = mServerView.getText().toString();
			if (TextUtils.isEmpty(mServer))
				return;
			if (mListServerData == null)
				return;
			// 清除内存中用户列表信息
			mUserPhoneView.setText("");
			// Every non-empty change clears the credentials, so code that fills in a whole account
			// must set the server first.
			mPasswordView.setText("");

			if (mListEntityData != null)
				mListEntityData.clear();
			else
				mListEntityData = new ArrayList<>();
			if (mListServerData.contains(mServer)) {
				for (int i = 0; i < mLoginEntityList.size(); i++) {
					if (mLoginEntityList.get(i).getServer().equals(mServer)) {
						mListEntityData.add(mLoginEntityList.get(i));
					}
				}
			}
			phoneAdapter = new LoginListAdapter(LoginActivity.this, mListEntityData, Contant.ADAPTER_TYPE_PHONE);
			phoneAdapter.setOnItemDeleteClickListener(onItemDeleteClickListener);
			mPhoneList.setAdapter(phoneAdapter);
			if (mListEntityData != null && mListEntityData.size() > 0) {
				mPhoneList.setSelection(mListEntityData.size() - 1);
			}
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {

		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {

		}
	};

	/**
	 * Closes whichever dropdown is open and resets its arrow icon and flag.
	 */
	private void hideShowList() {
		if (showPhoneList) {
			mPhoneDown.setImageResource(R.mipmap.packdown);
			mPhoneListView.setVisibility(View.GONE);
			showPhoneList = false;
		}
		if (showServerList) {
			mServerDown.setImageResource(R.mipmap.packdown);
			mServerListView.setVisibility(View.GONE);
			showServerList = false;
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.sign_in_button:
				Login();
				break;
			case R.id.login_register:
				intentToOtherPager(this, RegisterActivity.class, Contant.PAGER_REGISTER);
				break;
			case R.id.login_tv_country_code:
				intentToOtherPager(this, CountryCodeActivity.class, Contant.PAGER_COUNTRY_CODE);
				break;
			case R.id.server_down:
				// Sets mType before opening so that item clicks are read as server choices; any
				// open dropdown is closed first, so at most one list is visible.
				mType = Contant.ADAPTER_TYPE_SERVER;
				hideShowList();
				mServerDown.setImageResource(showServerList ? R.mipmap.packdown : R.mipmap.packup);
				mServerListView.setVisibility(showServerList ? View.GONE : View.VISIBLE);
				showServerList = !showServerList;
				break;
			case R.id.phone_down:
				mType = Contant.ADAPTER_TYPE_PHONE;
				hideShowList();
				mPhoneDown.setImageResource(showPhoneList ? R.mipmap.packdown : R.mipmap.packup);
				mPhoneListView.setVisibility(showPhoneList ? View.GONE : View.VISIBLE);
				showPhoneList = !showPhoneList;
				break;
			// Tapping the frame around an open list closes it.
			case R.id.fm_server_list:
				if (showServerList) {
					mServerDown.setImageResource(R.mipmap.packdown);
					mServerListView.setVisibility(View.GONE);
					showServerList = false;
				}
				break;
			case R.id.fm_phone_list:
				if (showPhoneList) {
					mPhoneDown.setImageResource(R.mipmap.packdown);
					mPhoneListView.setVisibility(View.GONE);
					showPhoneList = false;
				}
				break;
			case R.id.login_forget_password:
				// The forgot-password lookup checks Contant.SERVER_IP, not the text typed in the
				// server field, although errors are shown on that field.
				String server = Contant.SERVER_IP;
				if (TextUtils.isEmpty(server) || !isServerValid(server)) {
					mServerView.setError(getString(R.string.warning_server_not_correct));
					mServerView.requestFocus();
					return;
				}
				// A lookup already in flight is not started again; onPostExecute resets this
				// field.
				if (mIntentToForgetPWDPager == null) {
					mIntentToForgetPWDPager = new IntentToForgetPWDPager(server);
					mIntentToForgetPWDPager.execute();
				}
				break;
			default:
				break;
		}
	}

	private IntentToForgetPWDPager mIntentToForgetPWDPager;

	/**
	 * Works out the web client address for the forgot-password page in the background, then opens
	 * ForgetPassWordActivity with it.
	 */
	public class IntentToForgetPWDPager extends AsyncTask<Void, Void, String> {
		private String server = "";
		private String webip = "";

		public IntentToForgetPWDPager(String server) {
			this.server = server;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showProgress(true);
		}


		@Override
		protected String doInBackground(Void... params) {
			String serverIp = server;
			if (!serverIp.contains(":")) {
				serverIp = serverIp + ":7264";
			}
			try {
				BalanceIfonEntity balanceInfo = HttpUtils.getInstance().getBalanceInfo(serverIp);
				if (balanceInfo != null && balanceInfo.getWebclient() != null) {
					if (TextUtils.isEmpty(balanceInfo.getWebclient().getIp()) || balanceInfo.getWebclient().getIp().equals("0.0.0.0")) {
						if (serverIp.contains(":")) {
							String ip = serverIp.substring(0, serverIp.indexOf(":") + 1);
							webip = ip + String.valueOf(balanceInfo.getWebclient().getPort());
						} else {
							webip = serverIp + ":" + String.valueOf(balanceInfo.getWebclient().getPort());
						}
					} else {
						webip = balanceInfo.getWebclient().getIp() + ":" + String.valueOf(balanceInfo.getWebclient().getPort());
					}
				} else {
					// Without balance info, the fallback is the server host on port 12056.
					webip = serverIp;
					if (!webip.contains(":")) {
						webip = webip + ":12056";
					} else {
						String ip = serverIp.substring(0, serverIp.indexOf(":") + 1);
						webip = ip + "12056";

					}
				}
			} catch (SocketTimeoutException e) {
				e.printStackTrace();
				// On a timeout the same port 12056 fallback is used, so the page still opens.
				webip = serverIp.substring(0, serverIp.indexOf(":") + 1) + "12056";
			}
			return webip;
		}

		@Override
		protected void onPostExecute(String s) {
			super.onPostExecute(s);
			showProgress(false);
			// Cleared before launching so that the next tap can start a new lookup.
			mIntentToForgetPWDPager = null;
			Intent intent = new Intent();
			intent.putExtra(Contant.FORGET_PASSWORD_SERVER, s);
			intent.setClass(LoginActivity.this, ForgetPassWordActivity.class);
			startActivityForResult(intent, Contant.PAGER_FORGET_PASSWORD);
		}
	}

	/**
	 * Register and country-code pages are both opened for a result; onActivityResult tells them
	 * apart by requestCode.
	 */
	private void intentToOtherPager(Context context, Class<?> cls, int requestCode) {
		Intent intent = new Intent();
		intent.setClass(context, cls);
		startActivityForResult(intent, requestCode);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Each result is applied only when the page returns its expected result code together with
		// a data intent; the country code gets a leading plus sign, e.g. 86 is shown as +86.
		switch (requestCode) {
			case Contant.PAGER_REGISTER:
				if (resultCode == Contant.RESULT_REGISTER) {
					if (data == null)
						return;
					mServerView.setText(data.getStringExtra(Contant.REGISTER_SERVER_ADDRESS));
					mPhoneCountryCode.setText(data.getStringExtra(Contant.REGISTER_COUNTRY_CODE));
					mUserPhoneView.setText(data.getStringExtra(Contant.REGISTER_PHONE));
					mPasswordView.setText(data.getStringExtra(Contant.REGISTER_PASSWORD));

				}
				break;
			case Contant.PAGER_COUNTRY_CODE:
				if (resultCode == Contant.RESULT_COUNTRY_CODE) {
					if (data == null)
						return;
					mPhoneCountryCode.setText("+" + data.getStringExtra(Contant.COUNTRY_CODE));
				}
		}

	}

	/**
	 * Checks password, phone and server in that order, and focus goes to the last failing field
	 * checked, e.g. an empty password and an empty phone focus the phone field. With no errors it
	 * shows the progress overlay and starts UserLoginTask on the shared executor.
	 */
	private void Login() {
		// A login already running wins, so repeated taps and auto login do nothing.
		if (mAuthTask != null) {
			return;
		}

		// Reset errors.
		mServerView.setError(null);
		mUserPhoneView.setError(null);
		mPasswordView.setError(null);

		// Store values at the time of the login attempt.
		String phone = mUserPhoneView.getText().toString();
		String password = mPasswordView.getText().toString();
		String countryCode = mPhoneCountryCode.getText().toString();

		boolean cancel = false;
		View focusView = null;
		// 检查密码
		if (TextUtils.isEmpty(password)) {
			mPasswordView.setError(getString(R.string.error_null_password));
			focusView = mPasswordView;
			cancel = true;
		}
		// 检查手机

		if (TextUtils.isEmpty(phone)) {
			mUserPhoneView.setError(getString(R.string.error_null_username));
			focusView = mUserPhoneView;
			cancel = true;
		}
		// 检查服务器
		String server = Contant.SERVER_IP;
		// As in the forgot-password path, the server checked and sent is Contant.SERVER_IP rather
		// than the field text.
		if (TextUtils.isEmpty(server)) {
			mServerView.setError(getString(R.string.error_null_server));
			focusView = mServerView;
			cancel = true;
		} else if (!isServerValid(server)) {
			mServerView.setError(getString(R.string.error_invalid_server));
			focusView = mServerView;
			cancel = true;
		}

		if (cancel) {
			// There was an error; don't attempt login and focus the first
			// form field with an error.
			focusView.requestFocus();
		} else {
			// Show a progress spinner, and kick off a background task to
			// perform the user login attempt.
			showProgress(true);
			mAuthTask = new UserLoginTask(server, countryCode, phone, password, token);
			mAuthTask.executeOnExecutor(MyApplication.getMultiExecutorService(), (Void) null);
		}

	}

	private boolean isServerValid(String server) {
		String regex = server.contains(":") ?
				("([1-9]|[1-9]\\d|1\\d{2}|2[0-4]\\d|25[0-5])(\\.(\\d|[1-9]\\d|1\\d{2}|2[0-4]\\d|25[0-5])){3}:([1-9]*\\S{2,})")
				:
				("([1-9]|[1-9]\\d|1\\d{2}|2[0-4]\\d|25[0-5])(\\.(\\d|[1-9]\\d|1\\d{2}|2[0-4]\\d|25[0-5])){3}");

		Pattern p = Pattern.compile(regex);
		Matcher m = p.matcher(server);
		return m.find();
	}

	/**
	 * Shows or hides the progress UI.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
	private void showProgress(final boolean show) {
		// A new empty listener is attached on every call, hiding included; a GONE view receives no
		// touches, so it only matters while the overlay is shown.
		mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
		mProgressView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Swallows clicks so the views below stay untouched.
			}
		});
	}

	/**
	 * Represents an asynchronous login task used to authenticate
	 * the user.
	 */

	public class UserLoginTask extends AsyncTask<Void, Void, Integer> {

		private final String server;
		private final String ccode;
		private final String user_phone;
		private final String password;
		/**
		 * Push setting taken from getConfig; stays false unless the config reports 1.
		 */
		private boolean push = false;
		private String webip;
		/**
		 * Handle from the second login through MyCeibaAPIs; 0 means that login failed and turns
		 * the result into 401.
		 */
		private long handle = 0;
		private String token;

		public UserLoginTask(String server, String ccode, String phone, String password, String token) {
			this.server = server;
			this.ccode = ccode;
			this.user_phone = phone;
			this.password = password;
			this.token = token;
		}

		/**
		 * Returns the HTTP login code, 401 when the second login fails, or -1 on a socket timeout.
		 * The account is saved to the database and preferences before the config fetch and second
		 * login, so a 401 still leaves it saved.
		 */
		@Override
		protected Integer doInBackground(Void... params) {
			int ret = -1;
			String serverIp = server;
			if (!serverIp.contains(":")) {
				serverIp = serverIp + ":7264";
			}
			try {
				BalanceIfonEntity balanceInfo = HttpUtils.getInstance().getBalanceInfo(serverIp);
				if (balanceInfo != null && balanceInfo.getWebclient() != null) {
					if (!TextUtils.isEmpty(balanceInfo.getWebclient().getIp()) && !balanceInfo.getWebclient().getIp().equals("0.0.0.0")) {
						webip = balanceInfo.getWebclient().getIp() + ":" + String.valueOf(balanceInfo.getWebclient().getPort());
					} else {
						if (server.contains(":")) {
							String ip = server.substring(0, server.indexOf(":") + 1);
							webip = ip + String.valueOf(balanceInfo.getWebclient().getPort());
						} else {
							webip = server + ":" + String.valueOf(balanceInfo.getWebclient().getPort());
						}
					}

				} else {
					webip = server;
					if (!webip.contains(":")) {
						webip = webip + ":12056";
					} else {
						String ip = server.substring(0, server.indexOf(":") + 1);
						webip = ip + "12056";
					}
				}
				// 没有token时使用空字符串
				if (token == null)
					token = "";
				ret = HttpUtils.getInstance().loginServer(webip, ccode, user_phone, password, token, Contant.PHONETYPE, 0);
				if (ret == 200) {
					insertUserInfoToDB(server, ccode, user_phone, password);
					// 当前用户信息存储到sp中
					SharedPreferences.Editor userInfoSp = getSharedPreferences(Contant.PREFERENCES_NAME, Context.MODE_PRIVATE).edit();
					// The server and phone of the last successful login are written with commit,
					// which runs synchronously on this background thread.
					userInfoSp.putString(Contant.PREFERENCES_SERVER, server);
					userInfoSp.putString(Contant.PREFERENCES_PHONE, user_phone);
					userInfoSp.commit();
				}
				if (ret == 200) {
					// getConfig uses the key HttpUtils holds after login; element 0 set to 1 or 0
					// sets push, while -1 or any other value leaves it false.
					int[] mRet = HttpUtils.getInstance().getConfig(webip, HttpUtils.mKey);
					if (mRet[0] != -1) {
						if (mRet[0] == 1) {
							push = true;
						} else if (mRet[0] == 0) {
							push = false;
						}

					}
					MyCeibaAPIs apis = MyCeibaAPIs.getInstance();
					String ip = serverIp.substring(0, serverIp.indexOf(":"));
					int port = Integer.parseInt(serverIp.substring(serverIp.indexOf(":") + 1, serverIp.length()));
					String[] info = new String[1];
					handle = apis.LoginServer(ip, port, 1, "AdministratorAdministrator", "AdministratorAdministrator", 10, info);
					if(handle==0){
						ret = 401;
					}
					Log.e(TAG, "doInBackground: handle="+handle);
				}
			} catch (SocketTimeoutException e) {
				e.printStackTrace();
				ret = -1;
			}
			return ret;
		}

		/**
		 * Runs on the main thread and clears mAuthTask so that a new login can start. Code 200
		 * opens MainActivity with the web address, key, handle, phone and push flag, then finishes
		 * this screen; 206 marks the password, 401 and -1 show toasts, and any other code only
		 * hides the progress.
		 */
		@Override
		protected void onPostExecute(final Integer ret) {
			mAuthTask = null;
			showProgress(false);
			if (TextUtils.isEmpty(token)) {
				showNoTokenDialog();
			}
			if (ret == 200) {
				Intent intent = new Intent();
				intent.putExtra(Contant.LOGIN_SERVER, webip);
				intent.putExtra(Contant.LOGIN_KEY, HttpUtils.mKey);
				intent.putExtra(Contant.SERVER_HANDLE, handle);
				intent.putExtra(Contant.SET_LIST_PHONE, user_phone);
				intent.putExtra(Contant.SET_PUSH, push);
				intent.setClass(LoginActivity.this, MainActivity.class);
				startActivity(intent);
				finish();
			} else if (ret == 206) {
				mPasswordView.setError(getString(R.string.error_incorrect_password));
				mPasswordView.requestFocus();
			} else if (ret == 401) {
				Toast.makeText(LoginActivity.this, getString(R.string.error_login_gps_server_failed), Toast.LENGTH_LONG).show();
			} else if (ret == -1) {
				Toast.makeText(LoginActivity.this, getString(R.string.error_login_server_failed), Toast.LENGTH_LONG).show();
			}
		}

		/**
		 * A cancel from the back key lands here instead of onPostExecute, so the same cleanup is
		 * done.
		 */
		@Override
		protected void onCancelled() {
			mAuthTask = null;
			showProgress(false);
		}

		private void showNoTokenDialog() {
		}
	}

	// 插入数据库
	private void insertUserInfoToDB(String server, String countryCode, String phone, String password) {
		// Runs on the login task's background thread and reads both checkboxes at that moment. A
		// blank server or phone saves nothing, and without the remember flag the password column
		// gets an empty string.
		if (TextUtils.isEmpty(server) || TextUtils.isEmpty(phone)) {
			return;
		}
		// 是否自动登录 是1 否0
		int auto = mAutoLogin.isChecked() ? 1 : 0;
		// 是否记住密码 是1 否0
		int rem = mRemember.isChecked() ? 1 : 0;
		ContentValues cv = new ContentValues();
		cv.put(DBHelper.PARAM_PHONE, phone);
		cv.put(DBHelper.PARAM_SERVER, server);
		cv.put(DBHelper.PARAM_PASSWORD, rem == 1 ? password : "");
		cv.put(DBHelper.PARAM_COUNTRY_CODE, countryCode);
		cv.put(DBHelper.PARAM_AUTO, auto);
		cv.put(DBHelper.PARAM_REMEMBER, rem);
		dbHelper.replace(cv);

	}

	@Override
	protected void onStop() {
		super.onStop();
		// Closes the helper created in searchLoginList whenever the screen stops.
		dbHelper.close();
	}

	/**
	 * Back during a login cancels the task instead of leaving. Otherwise two presses within 2000
	 * ms exit the process: a press at 0 ms shows a toast, a press at 1500 ms calls System.exit,
	 * and a press at 2500 ms would only show the toast again.
	 */
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (mAuthTask != null) {
				mAuthTask.cancel(true);
				showProgress(false);
				mAuthTask = null;
				return true;
			}

			long secondTime = System.currentTimeMillis();
			if ((secondTime - firstTime) > 2000) {
				Toast.makeText(this, getString(R.string.main_one_key_out_content), Toast.LENGTH_SHORT).show();
				firstTime = secondTime;
				return true;
			} else {
				System.exit(0);
			}
		}
		return super.onKeyUp(keyCode, event);
	}

	/**
	 * True when the current locale's language code ends with zh.
	 */
	private boolean isZh() {
		Locale locale = getResources().getConfiguration().locale;
		String language = locale.getLanguage();
		if (language.endsWith("zh"))
			return true;
		else
			return false;
	}

}
