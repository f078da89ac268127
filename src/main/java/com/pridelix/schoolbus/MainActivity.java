/*
 * Drives the signed-in parent's main screen. It reads the server, key, session handle, push flag
 * and phone from the launching intent, loads the students bound to the account in the background,
 * and lists them in the side drawer. Checking a student collects the buses bound to that card,
 * subscribes to their GPS through the session handle and passes them to the map tab. Session
 * callbacks then feed GPS, online and alarm messages to the map and card tabs. Card statuses from
 * alarms and from the last-swipe query narrow or restore each student's buses in a working copy of
 * the loaded data, while the original stays as the source for restoring. Three tabs are swapped by
 * fragment tag, a broadcast can bring the screen forward and open a tab, and logout ends the
 * session off the main thread before returning to the login screen.
 */
package com.pridelix.schoolbus;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.ceiba.apis.IRegisterIOTCListener;
import com.pridelix.schoolbus.adapter.StudentListAdapter;
import com.pridelix.schoolbus.common.Contant;
import com.pridelix.schoolbus.entity.CardAlarmInfoEntity;
import com.pridelix.schoolbus.entity.StudentCardHistoryContent;
import com.pridelix.schoolbus.entity.StudentCardInfo;
import com.pridelix.schoolbus.entity.StudentEntity;
import com.pridelix.schoolbus.fragment.CardBaseFragment;
import com.pridelix.schoolbus.fragment.CardFragment;
import com.pridelix.schoolbus.fragment.MapFragment;
import com.pridelix.schoolbus.fragment.SettingFragment;
import com.pridelix.schoolbus.utils.HttpUtils;
import com.pridelix.schoolbus.utils.MyCeibaAPIs;
import com.pridelix.schoolbus.utils.ThreadPoolManager;
import com.pridelix.schoolbus.utils.TimeUitls;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.net.SocketTimeoutException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Acts both as the session IO listener, receiving messages in receviceSessionInfo, and as the
 * click handler for the three bottom tabs.
 */
public class MainActivity extends AppCompatActivity implements IRegisterIOTCListener, View.OnClickListener {
    private static final String TAG = "MainActivity";
    //维护当前显示的Fragment
    private static String mPagerNow = Contant.MAPFRAGMENT;
    private ListView mStudentListView;
    private DrawerLayout mDrawerLayout;
    /**
     * Server address from the login intent; the last-swipe query also uses it.
     */
    public String mServer;
    private String mKey;
    private boolean mPush;
    /**
     * Session handle from login, where 0 means no session. Listener registration, subscriptions
     * and logout are all skipped while it is 0, and exit() resets it to 0 after logging out.
     */
    private long mHandle;
    private LinearLayout mBtnBus, mBtnCard, mBtnSetting;
    private ImageView mImageBus, mImageCard, mImageSetting;
    private TextView mTvBus, mTvCard, mTvSetting;
    private View main_progress;
    private QueryStudentInfo mQueryStudentInfo;
    /**
     * Student data as loaded from the server, kept unchanged so that card status 0 can restore a
     * student's full bus list from it.
     */
    public StudentEntity mStudentEntity;
    /**
     * Working clone of mStudentEntity whose bind lists are trimmed or restored by card status. The
     * GPS subscription and the map markers are built from this copy.
     */
    public StudentEntity mStudentEntityOfCopy;
    /**
     * Maps each card id to its checked state in the drawer list. Each QueryStudentInfo creates it
     * anew, and changeBusGps does nothing while it is empty.
     */
    private Map<String, Boolean> mCheckMap;
    private String phone;
    StudentListAdapter studentListAdapter;
    private MsgReceiver msgReceiver;
    /**
     * Holds the logout subscription so onDestroy can dispose it if the activity is destroyed
     * before logout finishes.
     */
    private Disposable disposable;

    @Override
    protected void onResume() {
        super.onResume();
        // The IO listener is registered on resume and removed by onPause, both only while a
        // session handle is set.
        if (mHandle != 0) {
            MyCeibaAPIs.getInstance().registerIOListener(this);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        initView();
        initBroadCast();
        initFragment();
        // After 1.5 s, and only if a session handle came with the intent, alarm reception is
        // started on the single-thread pool so the call runs off the main thread.
        new Handler().postDelayed(() -> {
            Log.e("lake", "onCreate: mHandle=" + mHandle);
            if (mHandle != 0) {
                ThreadPoolManager.executeSingle(() -> {
                    MyCeibaAPIs.getInstance().StartRecvAlarm(mHandle, 8, 1);
                });
            }
        }, 1500);
    }

    /**
     * main页面view初始化
     */
    private void initView() {
        mStudentListView = findViewById(R.id.main_draw_listview);
        mDrawerLayout = findViewById(R.id.drawer_layout);

        // All session values come from the login intent. A missing handle reads as 0, which
        // disables every session call below.
        Intent intent = getIntent();
        mServer = intent.getStringExtra(Contant.LOGIN_SERVER);
        mKey = intent.getStringExtra(Contant.LOGIN_KEY);
        mPush = intent.getBooleanExtra(Contant.SET_PUSH, false);
        mHandle = intent.getLongExtra(Contant.SERVER_HANDLE, 0);
        phone = intent.getStringExtra(Contant.SET_LIST_PHONE);

        mBtnBus = findViewById(R.id.btn_bus);
        mBtnCard = findViewById(R.id.btn_card);
        mBtnSetting = findViewById(R.id.btn_setting);
        mImageBus = findViewById(R.id.bus_imageview);
        mImageCard = findViewById(R.id.card_imageview);
        mImageSetting = findViewById(R.id.setting_imageview);
        mTvBus = findViewById(R.id.bus_text);
        mTvCard = findViewById(R.id.card_text);
        mTvSetting = findViewById(R.id.setting_text);
        main_progress = findViewById(R.id.main_progress);

        mBtnBus.setOnClickListener(this);
        mBtnCard.setOnClickListener(this);
        mBtnSetting.setOnClickListener(this);

        //查询学生信息
        mQueryStudentInfo = new QueryStudentInfo(mServer, mKey);
        mQueryStudentInfo.execute();
    }

    /**
     * 点击事件，选择fragment
     *
     * @param v
     */
    @Override
    public void onClick(View v) {
        // All three tabs are reset first, then only the clicked one is highlighted. The drawer can
        // be swiped open only on the bus (map) tab and is locked closed on the other two.
        clearBtnStates();
        switch (v.getId()) {
            case R.id.btn_bus:
                mImageBus.setImageResource(R.mipmap.bus_select);
                mTvBus.setTextColor(getResources().getColor(R.color.login_button_normal));
                mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
                switchFragment(mPagerNow, Contant.MAPFRAGMENT);
                break;
            case R.id.btn_card:
                mImageCard.setImageResource(R.mipmap.mine_select);
                mTvCard.setTextColor(getResources().getColor(R.color.login_button_normal));
                mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                switchFragment(mPagerNow, Contant.CARDVIEWPAGERFRAGMENT);
                break;
            case R.id.btn_setting:
                mImageSetting.setImageResource(R.mipmap.setting_select);
                mTvSetting.setTextColor(getResources().getColor(R.color.login_button_normal));
                mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                switchFragment(mPagerNow, Contant.SETTINGFRAGMENT);
                break;
        }
    }

    /**
     * 重置各fragment图标及字体颜色
     */
    private void clearBtnStates() {
        mImageBus.setImageResource(R.mipmap.bus_normal);
        mImageCard.setImageResource(R.mipmap.mine_normal);
        mImageSetting.setImageResource(R.mipmap.setting_normal);
        mTvBus.setTextColor(getResources().getColor(R.color.colorAccent));
        mTvCard.setTextColor(getResources().getColor(R.color.colorAccent));
        mTvSetting.setTextColor(getResources().getColor(R.color.colorAccent));
    }

    /**
     * 在main页面，注册广播
     */
    private void initBroadCast() {
        // Listens for the SERVICE_RECEIVER action that asks this screen to open the card or bus
        // tab; the receiver is unregistered in onDestroy.
        msgReceiver = new MsgReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Contant.SERVICE_RECEIVER);
        registerReceiver(msgReceiver, intentFilter);
    }

    /**
     * 初始化fragment（MapFragment）
     */
    private void initFragment() {
        // mPagerNow is static and so outlives a previous instance, which is why it is reset to the
        // map tab here. The empty from-tag matches no fragment, so nothing is hidden.
        mPagerNow = Contant.MAPFRAGMENT;
        switchFragment("", mPagerNow);
    }

    //gps订阅，接收当前列表在线的、被选中的公交车gps
    private void initGps(List<StudentEntity.DataBean.BindBean> beanList) {
        // Builds the terminal id list. With no buses selected, the subscription is sent with the
        // single id "-1" rather than an empty array.
        List<String> terids = new ArrayList<>();
        if (beanList.size() <= 0) {
            terids.add("-1");
        } else {
            for (int i = 0; i < beanList.size(); i++) {
                terids.add(beanList.get(i).getTerid());
                Log.e("lake", "initGps: 订阅gps:" + beanList.get(i).getTerid());
            }
        }
        // The device-online and GPS subscription calls wait 1 s and run on the single-thread pool.
        // The lambda captures terids, so it sends the whole list built in this call; each checkbox
        // change re-sends every selected terminal.
        new Handler().postDelayed(() -> {
            if (mHandle != 0) {
                //接收设备子系统信息，上下线等
                ThreadPoolManager.executeSingle(() -> {
                    MyCeibaAPIs.getInstance().StartRecvDevOnline(mHandle);
                    //动态gps订阅服务
                    MyCeibaAPIs.getInstance().DynamicGpsSub(mHandle, terids.toArray());
                });
            }
        }, 1000);
    }

    /**
     * fragment切换
     *
     * @param fromtag
     * @param totag
     */
    private void switchFragment(String fromtag, String totag) {
        // Selecting the tab already shown does nothing.
        if (fromtag.equals(totag)) {
            return;
        }
        // 记录下目前显示的fragment
        mPagerNow = totag;
        // 替换成所需要的fragment
        FragmentTransaction fragmentTransaction = getSupportFragmentManager()
                .beginTransaction();
        // Existing fragments are hidden and shown rather than replaced, so each tab keeps its
        // state after it is first created.
        Fragment fromfragment = getSupportFragmentManager().findFragmentByTag(
                fromtag);
        Fragment tofragment = getSupportFragmentManager().findFragmentByTag(
                totag);
        if (fromfragment != null) {
            fragmentTransaction.hide(fromfragment);
        }
        if (tofragment != null) {
            fragmentTransaction.show(tofragment).commit();
        } else {
            // A tab's fragment is created only on its first visit. CardBaseFragment gets
            // mStudentEntity as it is at that moment, SettingFragment gets the push flag, and
            // later visits reuse those instances.
            switch (totag) {
                case Contant.MAPFRAGMENT:
                    tofragment = MapFragment.newInstance();
                    break;
                case Contant.CARDVIEWPAGERFRAGMENT:
                    tofragment = CardBaseFragment.newInstance(mStudentEntity);
                    break;
                case Contant.SETTINGFRAGMENT:
                    tofragment = SettingFragment.newInstance(mPush);
                    break;
            }
            fragmentTransaction
                    .add(R.id.content, tofragment, totag).commit();
        }
    }

    /**
     * Time of the last back press that showed the exit toast.
     */
    private long firstTime = 0;

    /**
     * 退出
     *
     * @param keyCode
     * @param event
     * @return
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            long secondTime = System.currentTimeMillis();
            // Two presses within 2 s end the process. A press at 10000 ms shows the toast and
            // stores 10000; one at 11500 ms (1500 ≤ 2000) calls System.exit, while one at 12500 ms
            // would show the toast again. Other keys get the default handling.
            if (secondTime - firstTime > 2000) {
                Toast.makeText(MainActivity.this,
                        getString(R.string.main_one_key_out_content), Toast.LENGTH_SHORT)
                        .show();
                firstTime = secondTime;
                return true;
            } else {
                System.exit(0);
            }
        }
        return super.onKeyUp(keyCode, event);
    }

    //变更bus的gps信息，以显示在地图上
    private void changeBusGps(Map<String, Boolean> mCheckMap, StudentEntity studentEntity) {
        // Nothing is shown or subscribed until at least one student has been checked or unchecked.
        if (mCheckMap == null || mCheckMap.size() <= 0) {
            return;
        }
        // Collects the buses with a non-null terminal id for every card checked true. With {A:
        // true, B: false}, and A bound to t1 and to a bus with no terid, only t1 is kept and B's
        // buses are skipped.
        List<StudentEntity.DataBean.BindBean> studentCardInfoList = new ArrayList<>();
        for (StudentEntity.DataBean data : studentEntity.getData()) {
            if (mCheckMap.containsKey(data.getCardid())) {
                if (mCheckMap.get(data.getCardid())) {
                    List<StudentEntity.DataBean.BindBean> bindBeanList = data.getBind();
                    if (bindBeanList != null && bindBeanList.size() > 0) {
                        for (int i = 0; i < bindBeanList.size(); i++) {
                            if (bindBeanList.get(i).getTerid() != null) {
                                studentCardInfoList.add(bindBeanList.get(i));
                            }
                        }
                    }
                }
            }
        }

        // The same list re-subscribes GPS and sets the map markers, so the subscription and the
        // markers are built from the same buses.
        initGps(studentCardInfoList);

        // If no map fragment is found, only the subscription is updated.
        MapFragment mapFragment = (MapFragment) getSupportFragmentManager().findFragmentByTag(Contant.MAPFRAGMENT);
        if (mapFragment != null) {
            mapFragment.changeMapMark(studentCardInfoList);
        }
    }

    /**
     * 打开侧滑菜单
     *
     * @param state
     */
    public void openDrawLayout(boolean state) {
        // Opens the left drawer for true and closes all drawers for false.
        if (state) {
            mDrawerLayout.openDrawer(Gravity.LEFT);
        } else {
            mDrawerLayout.closeDrawers();
        }
    }

    /**
     * 退出登录，返回登录界面
     */
    public void exit() {
        // Cancelling the student query keeps its result from rebuilding the list after logout has
        // started.
        if (mQueryStudentInfo != null) {
            mQueryStudentInfo.cancel(true);
            mQueryStudentInfo = null;
        }
        main_progress.setVisibility(View.VISIBLE);
        // Unregistering and logout run on an IO thread, and mHandle is set to 0 there so later
        // session calls are skipped. Afterwards the login screen is started on the main thread
        // with auto login turned off.
        disposable = Observable.fromCallable(() -> {
            if (mHandle != 0) {
                MyCeibaAPIs.getInstance().unregisterIOListener(this);
                MyCeibaAPIs.getInstance().LogoutServer(mHandle);
                mHandle = 0;
            }
            return 0;
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(number -> {
                    main_progress.setVisibility(View.GONE);
                    // The next parent to sign in starts with an empty swipe history.
                    StudentCardHistoryContent.ITEMS.clear();
                    Intent intent = new Intent(this, LoginActivity.class);
                    intent.putExtra(Contant.ISAUTO, false);
                    startActivity(intent);
                    finish();
                });
    }

    /**
     * 暂停
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (mHandle != 0) {
            MyCeibaAPIs.getInstance().unregisterIOListener(this);
        }
    }

    /**
     * 销毁
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Saves the phone and the checked card ids only when students were loaded. The next run
        // restores the checks only for the same phone, as QueryStudentInfo compares them.
        if (mStudentEntity != null) {//保存选中的学生,下次登录则自动选中
            SharedPreferences.Editor editor = getSharedPreferences(Contant.PREFERENCES_LIST_STUDENT, Context.MODE_PRIVATE).edit();
            editor.putString(Contant.SET_LIST_PHONE, phone);
            editor.putStringSet(Contant.SET_LIST_CHECKED, studentListAdapter.getCheckedId());
            editor.commit();
        }
        main_progress.setVisibility(View.GONE);
        unregisterReceiver(msgReceiver);
        // Disposing keeps the logout result from starting the login screen after this activity is
        // gone.
        if (disposable != null && !disposable.isDisposed()) {
            disposable.dispose();
        }
    }

    /**
     * 监听接收异步gps信息
     *
     * @param cmd
     * @param inbuf
     * @param length
     */
    @Override
    public void receviceSessionInfo(int cmd, byte[] inbuf, int length) {
        // The payload is decoded as UTF-8 from the first length bytes. Parsing happens on the
        // calling thread, while the marker and card refreshes are posted to the UI thread.
        String key = new String(inbuf, 0, length, Charset.forName("utf-8"));
        Log.e(TAG, "cmd =" + cmd + ",key = " + key);

        // 消息类型定义
        if (cmd == 7) {// gps消息
            Log.v("lake map", "[CLTDA_MSG_GPS_MSG]command =" + key);

            // GPS and online messages are passed on only while a map fragment is found by tag.
            if (getSupportFragmentManager().findFragmentByTag(Contant.MAPFRAGMENT) != null) {
                MapFragment mapFragment = (MapFragment) getSupportFragmentManager().findFragmentByTag(Contant.MAPFRAGMENT);
                mapFragment.parseGpsInfo(key);
                //画点
                runOnUiThread(() -> mapFragment.refreshMapMarker());
            }
        } else if (cmd == 11) {//上线下线状态
            Log.e("lake", "receviceSessionInfo: 上下线消息来了！");

            if (getSupportFragmentManager().findFragmentByTag(Contant.MAPFRAGMENT) != null) {
                MapFragment mapFragment = (MapFragment) getSupportFragmentManager().findFragmentByTag(Contant.MAPFRAGMENT);
                mapFragment.parseDevInfo(key);

                //画点
                runOnUiThread(() -> mapFragment.refreshMapMarker());
            }
        } else if (cmd == 5) {//报警数据
            Log.e("lake", "receviceSessionInfo: 报警数据来了！");
            // Alarms reach the card list only after the card tab has been opened once, because its
            // fragments are created on the first visit. The CardFragment is looked up through the
            // card tab's fragment manager.
            if (getSupportFragmentManager().findFragmentByTag(Contant.CARDVIEWPAGERFRAGMENT) != null) {
                if (getSupportFragmentManager().findFragmentByTag(Contant.CARDVIEWPAGERFRAGMENT).getFragmentManager().findFragmentByTag(Contant.CARDFRAGMENT) != null) {
                    CardFragment cardFragment = (CardFragment) getSupportFragmentManager().findFragmentByTag(Contant.CARDVIEWPAGERFRAGMENT).getFragmentManager().findFragmentByTag(Contant.CARDFRAGMENT);
                    Log.e("lake", "receviceSessionInfo: 解析报警数据");
                    List<CardAlarmInfoEntity> cardAlarmInfoEntities = cardFragment.parseAlarmInfo(key);

                    // Only a non-empty parse refreshes the card list and then updates bus
                    // visibility from the alarms.
                    if (cardAlarmInfoEntities != null && cardAlarmInfoEntities.size() > 0) {
                        runOnUiThread(() -> {
                            cardFragment.refreshCardInfo();
                            refreshMapCarOnline(cardAlarmInfoEntities);
                        });
                    }
                }
            }
        }
    }

    /**
     * 根据报警信息更新地图汽车上下线信息
     *
     * @param cardAlarmInfoEntities
     */
    private void refreshMapCarOnline(List<CardAlarmInfoEntity> cardAlarmInfoEntities) {
        // Alarms carry a terminal id, so buses are matched by terid (isCarLicense false). Alarms
        // not from today are skipped, but if the time check throws, the alarm is still applied.
        for (int i = 0; i < cardAlarmInfoEntities.size(); i++) {
            CardAlarmInfoEntity alarmInfoEntity = cardAlarmInfoEntities.get(i);
            String id = alarmInfoEntity.getDevID();
            String cardId = alarmInfoEntity.getDataBean().getCardid();
            int cardStatus = alarmInfoEntity.getDataBean().getCardStatus();
            try {
                if (!TimeUitls.IsToday(alarmInfoEntity.getTime())) {
                    continue;
                }
            } catch (Exception e) {

            }
            refreshMapCarFromCarStatus(cardStatus, cardId, id, false);
        }
    }

    /**
     * 根据卡片状态刷新地图车辆在线信息
     *
     * @param cardStatus      卡片状态
     * @param cardId          卡号
     * @param iden            标记（车牌或终端ID）
     * @param isCarLicense 车牌或终端ID(true车牌，false终端ID)
     */
    private void refreshMapCarFromCarStatus(int cardStatus, String cardId, String iden, boolean isCarLicense) {
        //恢复该卡绑定的全部车辆
        if (cardStatus == 0) {
            // Status 0 restores the student's full bind list from the unchanged mStudentEntity.
            // The copy gets a new list, so later removals cannot reach the original's list. If no
            // student matches cardId, bindId stays an empty list.
            List<StudentEntity.DataBean.BindBean> bindId = new ArrayList<>();
            for (int k = 0; k < mStudentEntity.getData().size(); k++) {
                StudentEntity.DataBean dataBean = mStudentEntity.getData().get(k);
                if (dataBean.getCardid().toString().equals(cardId.toString())) {
                    bindId = dataBean.getBind();//该学生绑定的车辆
                }
            }

            //更新mStudentEntityOfCopy
            for (int m = 0; m < mStudentEntityOfCopy.getData().size(); m++) {
                StudentEntity.DataBean dataBean = mStudentEntityOfCopy.getData().get(m);
                if (dataBean.getCardid().toString().equals(cardId.toString())) {
                    dataBean.setBind(new ArrayList<>(bindId));
                }
            }
            //根据复选框设置显示
            changeBusGps(mCheckMap, mStudentEntityOfCopy);
        } else if (cardStatus == 1) {//只保留与标记匹配的车辆
            //更新mStudentEntityOfCopy
            for (int m = 0; m < mStudentEntityOfCopy.getData().size(); m++) {
                StudentEntity.DataBean dataBean = mStudentEntityOfCopy.getData().get(m);
                if (dataBean.getCardid().equals(cardId)) {
                    List<StudentEntity.DataBean.BindBean> bindId = new ArrayList<>();
                    for (int i = 0; i < dataBean.getBind().size(); i++) {
                        if (isCarLicense) {
                            if (!dataBean.getBind().get(i).getCarlicense().toString()
                                    .equals(iden.toString())) {
                                bindId.add(dataBean.getBind().get(i));
                            }
                        } else {
                            if (!dataBean.getBind().get(i).getTerid().toString()
                                    .equals(iden.toString())) {
                                bindId.add(dataBean.getBind().get(i));
                            }
                        }
                    }
                    // Removal happens after the loop so the list is not changed while it is being
                    // indexed.
                    dataBean.getBind().removeAll(bindId);
                }
            }
            // Both branches re-run changeBusGps, so the subscription and the markers follow the
            // edited copy.
            changeBusGps(mCheckMap, mStudentEntityOfCopy);
        }
    }

    /**
     * MsgReceiver 接收消息广播
     */
    public class MsgReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            Log.e("lake", "MsgReceiver onReceive: " + intent.getIntExtra(Contant.BROADCAST_MSG, 1));
            // A missing type reads as 1, which opens the bus tab.
            int type = intent.getIntExtra(Contant.BROADCAST_MSG, 1);
            String cardid = intent.getStringExtra(Contant.BROADCAST_MSG_CARDID);
            Log.e("lake", "onReceive: cardid=" + cardid);

            //当app不在前台时，唤醒
            if (!isForeground(MainActivity.this)) {
                Intent intent2 = new Intent(getApplicationContext(), MainActivity.class);
                intent2.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                MainActivity.this.startActivity(intent2);
            }

            // The tab switch runs 2 s later on the main thread, through the same onClick as a tap.
            new Handler().postDelayed(() -> {
                //点击card
                if (type == 0) {
                    onClick(MainActivity.this.findViewById(R.id.btn_card));
                    // Pending transactions run at once so that a card tab just added by onClick
                    // can be found by tag and moved to the card id's page.
                    getSupportFragmentManager().executePendingTransactions();
                    if (getSupportFragmentManager().findFragmentByTag(Contant.CARDVIEWPAGERFRAGMENT) != null
                            && !TextUtils.isEmpty(cardid)) {
                        ((CardBaseFragment) getSupportFragmentManager().
                                findFragmentByTag(Contant.CARDVIEWPAGERFRAGMENT)).
                                setCardViewPagerIndex(cardid);
                    }
                } else if (type == 1) {//点击bus
                    onClick(MainActivity.this.findViewById(R.id.btn_bus));
                }
            }, 1000 * 2);
        }
    }

    /**
     * 判断Activity是否在前台运行
     * @param activity
     * @return
     */
    public static boolean isForeground(Activity activity) {
        // Compares against this activity's own class name.
        return isForeground(activity, activity.getClass().getName());
    }

    public static boolean isForeground(Context context, String className) {
        if (context == null || TextUtils.isEmpty(className)) {
            return false;
        }

        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Only the single top task is checked. The result is true when its top activity has
        // exactly className, and false for a null context, an empty name or no task.
        List<ActivityManager.RunningTaskInfo> taskList = am.getRunningTasks(1);
        if (taskList != null && taskList.size() > 0) {
            ComponentName cpn = taskList.get(0).topActivity;
            if (className.equals(cpn.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * 查询学生绑定信息
     */
    class QueryStudentInfo extends AsyncTask<Void, Void, StudentEntity> {
        private String server, key;

        public QueryStudentInfo(String server, String key) {
            this.server = server;
            this.key = key;
            // Each new query starts with an empty check map, so changeBusGps shows nothing until a
            // checkbox changes.
            mCheckMap = new HashMap<>();
        }

        @Override
        protected StudentEntity doInBackground(Void... voids) {
            StudentEntity studentEntity = null;
            try {
                // A timeout gives null, which onPostExecute treats like an empty result.
                studentEntity = HttpUtils.getInstance().getChildBind(server, key);
            } catch (SocketTimeoutException e) {
            }
            return studentEntity;
        }

        @Override
        protected void onPostExecute(StudentEntity studentEntity) {
            super.onPostExecute(studentEntity);
            // With no result or no students, the drawer list stays empty and the last-swipe query
            // never runs.
            if (studentEntity == null || studentEntity.getData().size() <= 0) {
                return;
            }

            // mStudentEntity keeps the server data, and the clone is the copy edited by card
            // status. If clone throws, both stay as freshly made empty entities.
            mStudentEntityOfCopy = new StudentEntity();
            mStudentEntity = new StudentEntity();
            try {
                mStudentEntityOfCopy = studentEntity.clone();
                mStudentEntity = studentEntity;
            } catch (Exception e) {
                e.printStackTrace();
            }

            SharedPreferences sp = getSharedPreferences(Contant.PREFERENCES_LIST_STUDENT, Context.MODE_PRIVATE);
            Set<String> checkList = sp.getStringSet(Contant.SET_LIST_CHECKED, null);
            String phonelst = sp.getString(Contant.SET_LIST_PHONE, "");

            // Saved checks are restored only when the saved phone equals this login's phone;
            // otherwise the adapter starts with no saved set.
            if (phone.toString().equals(phonelst.toString())) {
                studentListAdapter = new StudentListAdapter(MainActivity.this, studentEntity, checkList);
            } else {
                studentListAdapter = new StudentListAdapter(MainActivity.this, studentEntity, null);
            }

            mStudentListView.setAdapter(studentListAdapter);
            // Each checkbox change records the card's state and rebuilds the bus list from the
            // working copy.
            studentListAdapter.setOnItemCheckChangeListener((checkFlag, dataBean) -> {
                mCheckMap.put(dataBean.getCardid(), checkFlag);
                changeBusGps(mCheckMap, mStudentEntityOfCopy);
            });

            // The last-swipe query starts only after the working copy exists, because
            // refreshMapCarFromCarStatus edits it.
            new GetLastStudentCardInfoToRefreshMapCarAsyncTask().execute();
        }
    }

    /**
     * Fetches the last card records and applies each of today's statuses to the working copy and
     * the map.
     */
    class GetLastStudentCardInfoToRefreshMapCarAsyncTask extends AsyncTask<Void, Void, StudentCardInfo> {

        public GetLastStudentCardInfoToRefreshMapCarAsyncTask() {

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected StudentCardInfo doInBackground(Void... voids) {
            StudentCardInfo studentCardInfo = null;
            try {
                // Uses HttpUtils.mKey rather than this activity's mKey. A timeout gives null.
                studentCardInfo = HttpUtils.getInstance().getLastStudentCardInfo(mServer, HttpUtils.mKey);
            } catch (SocketTimeoutException e) {
                e.printStackTrace();
            }
            return studentCardInfo;
        }

        @Override
        protected void onPostExecute(StudentCardInfo studentCardInfo) {
            super.onPostExecute(studentCardInfo);
            // A null result, null data or an empty list ends here without changes.
            if (studentCardInfo == null) {
                return;
            }
            if (studentCardInfo.getData() == null) {
                return;
            }
            if (studentCardInfo.getData().size() <= 0) {
                return;
            }
            for (int i = 0; i < studentCardInfo.getData().size(); i++) {
                StudentCardInfo.DataBean dataBean = studentCardInfo.getData().get(i);
                String carLicense = dataBean.getCarlicense();//定位ID(车牌)
                String cardid = dataBean.getCardid();//卡号
                int state = dataBean.getState();//卡片状态

                try {
                    // Records not from today are skipped, but if the time check throws, the record
                    // is still applied.
                    if (!TimeUitls.IsToday(dataBean.getTime())) {
                        continue;
                    }
                } catch (Exception e) {
                }
                // true matches the buses by car license, not by terminal id.
                refreshMapCarFromCarStatus(state, cardid, carLicense, true);
            }
        }
    }
}
