/*
 * Shows one swipeable page per student card and keeps each page's swipe details current from two
 * sources. Server polls run through GetLastStudentCardInfoAsyncTask, and pushed alarm JSON is read
 * by parseAlarmInfo. onCreateView builds placeholder CardChildFragment pages keyed by card id in
 * fragmentMap and schedules the first poll after 1500 ms. parseAlarmInfo fills mCardAlarmMap, and
 * refreshCardInfo then pushes those alarms into the matching pages and schedules another poll.
 * Each child page renders its DataBean, opens map or picture screens on tap, and loads photos
 * through a disk cache that all child pages share.
 */
package com.pridelix.schoolbus.fragment;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pridelix.schoolbus.FullMapCardPositionActivity;
import com.pridelix.schoolbus.FullPictureActivity;
import com.pridelix.schoolbus.MainActivity;
import com.pridelix.schoolbus.R;
import com.pridelix.schoolbus.adapter.GalleryAdapter;
import com.pridelix.schoolbus.common.Contant;
import com.pridelix.schoolbus.entity.CardAlarmInfoEntity;
import com.pridelix.schoolbus.entity.StudentCardHistoryContent;
import com.pridelix.schoolbus.entity.StudentCardInfo;
import com.pridelix.schoolbus.entity.StudentEntity;
import com.pridelix.schoolbus.utils.DiskLruCacheUtils;
import com.pridelix.schoolbus.utils.HttpUtils;
import com.pridelix.schoolbus.view.CustomImageView;
import com.pridelix.schoolbus.view.GuidePointView;

import java.io.InputStream;
import java.net.SocketTimeoutException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 刷卡数据的fragment
 */

public class CardFragment extends Fragment {

    /**
     * Pager that holds one CardChildFragment page per card of the student entity.
     */
    private ViewPager mViewPager;
    /**
     * Pages in pager order; it is created in onCreateView and stays null until then.
     */
    private List<Fragment> list;
    /**
     * Card id to page, so that alarm and server updates can reach the right page; a repeated card
     * id keeps only its last page here, while list keeps both.
     */
    private Map<String, Fragment> fragmentMap;
    /**
     * Student data read from the arguments; it stays null when no arguments were set, and then the
     * view shows the no-card message.
     */
    private StudentEntity mStudentEntity = null;

    /**
     * The poll that is running, if any; it is replaced on each refresh and cleared by onStop or by
     * its own onCancelled.
     */
    private GetLastStudentCardInfoAsyncTask mGetLastStudentCardInfoAsyncTask;
    /**
     * The last server response that had at least one entry; an empty response leaves it as it was,
     * so the older data is applied again.
     */
    private StudentCardInfo mStudentCardInfo;
    // Holds the delayed refreshes, so that onDestroy can drop those still waiting.
    private Handler mHandler = new Handler();

    /**
     * 刷卡报警数据
     */
    private Map<String, CardAlarmInfoEntity> mCardAlarmMap = new HashMap<String, CardAlarmInfoEntity>();


    /**
     * Empty constructor, so the system can re-create the fragment; newInstance passes the data
     * through arguments.
     */
    public CardFragment() {
    }

    public static CardFragment newInstance(StudentEntity studentEntity) {
        CardFragment fragment = new CardFragment();
        Bundle args = new Bundle();
        // The entity must be Serializable to go into the Bundle, and onCreate reads it back under
        // the same key.
        args.putSerializable("studentEntity", studentEntity);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mStudentEntity = (StudentEntity) getArguments().getSerializable("studentEntity");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_card, container, false);
        mViewPager = root.findViewById(R.id.viewpager);
        list = new ArrayList<Fragment>();
        fragmentMap = new HashMap<>();

        // With no student or no cards, only the no-card message is shown; no pages are built and
        // no poll is scheduled.
        if (mStudentEntity == null || mStudentEntity.getData() == null || mStudentEntity.getData().size() <= 0) {
            root.findViewById(R.id.no_card_tv).setVisibility(View.VISIBLE);
            return root;
        }

        // Each card starts with a placeholder holding only the card id, code, name and head
        // picture; the other fields are empty and the state is -1, so the page shows no on or off
        // text until real data arrives.
        for (int i = 0; i < mStudentEntity.getData().size(); i++) {
            StudentCardInfo.DataBean studentCardInfo = new StudentCardInfo.DataBean();
            studentCardInfo.setCardid(mStudentEntity.getData().get(i).getCardid());
            studentCardInfo.setCarlicense(""); //默认
            studentCardInfo.setCode(mStudentEntity.getData().get(i).getCode());
            studentCardInfo.setId(0);
            studentCardInfo.setLat("");
            studentCardInfo.setLng("");
            studentCardInfo.setName(mStudentEntity.getData().get(i).getName());
            studentCardInfo.setPic(new ArrayList<String>());
            studentCardInfo.setHead_pic(mStudentEntity.getData().get(i).getImage());
            studentCardInfo.setState(-1); //-1，代表默认值
            studentCardInfo.setStaticmap("");
            studentCardInfo.setTime("");

            CardChildFragment cardChildFragment = CardChildFragment.newInstance(studentCardInfo);
            list.add(cardChildFragment);
            // Keyed by card id so that later updates, which carry only a card id, find this page.
            fragmentMap.put(mStudentEntity.getData().get(i).getCardid(), cardChildFragment);
        }

        final GuidePointView guidePointView = root.findViewById(R.id.viewpager_guidepoint);
        // One guide point per card, the same count as the pages.
        guidePointView.setPointSize(mStudentEntity.getData().size());


        // Uses the child fragment manager, so the pages are owned by this fragment and not by the
        // activity.
        FragmentPagerAdapter adapter = new CardFragmentViewPagerAdapter(getChildFragmentManager(), list);
        mViewPager.setAdapter(adapter);
        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // Moves the focus point as soon as a drag starts; during a drag, position is the
                // page at the left edge, so the point can change before the swipe settles.
                guidePointView.setFocusPoint(position);
            }

            @Override
            public void onPageSelected(int position) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        // Keeps every page alive off screen, so each child view exists (isCreated) when updates
        // for a page that is not shown arrive.
        mViewPager.setOffscreenPageLimit(list.size());

        //延时刷新界面
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                refreshLastCardInfo();
            }
        }, 1500);
        // The first poll runs 1500 ms after the view is built; onDestroy removes it if it has not
        // run yet.
        return root;
    }


    /**
     * Scrolls the pager to the page of the given card, comparing pages by identity.
     */
    public void setViewPagerIndex(String cardid) {
        Log.e("lake", "setViewPagerIndex: cardid" + cardid);
        // The list check guards calls made before onCreateView, when list and fragmentMap are
        // still null.
        if (list != null && list.size() >= 0) {
            //根据cardid查询到相应的位置
            Fragment target = fragmentMap.get(cardid);
            // index counts the pages before the match; for an unknown card id the target is null,
            // nothing matches, and index ends at list.size().
            int index = 0;
            for (int i = 0; i < list.size(); i++) {
                if (list.get(i) == target) {
                    break;
                }
                index++;
            }
            mViewPager.setCurrentItem(index);
        }
    }


    /**
     * Starts a new server poll and cancels the one still running, so at most one task is kept in
     * the field.
     */
    public void refreshLastCardInfo() {
        if (mStudentEntity == null)
            return;

        if (mGetLastStudentCardInfoAsyncTask != null) {
            // cancel(true) may interrupt the request; the old task's onCancelled leaves the field
            // alone because by then it points to the new task.
            mGetLastStudentCardInfoAsyncTask.cancel(true);
        }
        mGetLastStudentCardInfoAsyncTask = new GetLastStudentCardInfoAsyncTask();
        mGetLastStudentCardInfoAsyncTask.execute();
    }

    /**
     * 刷新刷卡数据
     */
    public void refreshCardInfo() {
        // Does nothing until parseAlarmInfo has stored at least one alarm, and nothing before the
        // pages exist.
        if (mCardAlarmMap == null || mCardAlarmMap.size() <= 0)
            return;

        if (fragmentMap == null || fragmentMap.size() <= 0)
            return;

        Set<String> keySet = fragmentMap.keySet();
        // Alarms for cards without a page are skipped; the map is not cleared, so the same alarms
        // are applied again on later calls.
        for (String key : mCardAlarmMap.keySet()) {
            if (keySet.contains(key)) {
                Log.e("lake", "refreshCardInfo: 更新刷卡数据");
                // The update carries only time, state and position, and the child skips empty text
                // fields, so the name, code and plate already shown are kept.
                StudentCardInfo.DataBean studentCardInfo = new StudentCardInfo.DataBean();
                CardAlarmInfoEntity entity = mCardAlarmMap.get(key);

                studentCardInfo.setTime(entity.getTime());
                // The alarm's card status, which is the type field of the JSON, becomes the page
                // state; 0 and 1 map to off- and on-bus text in the child.
                studentCardInfo.setState(entity.getDataBean().getCardStatus());
                studentCardInfo.setLat(entity.getDataBean().getLat());
                studentCardInfo.setLng(entity.getDataBean().getLng());

                ((CardChildFragment) fragmentMap.get(key)).refreshCardInfo(studentCardInfo);
            }
        }
        // After applying the alarms, a server poll is scheduled 1500 ms later, the same delay as
        // the first one.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                refreshLastCardInfo();
            }
        }, 1500);
    }

    /**
     * Reads a JSON array of pushed messages and keeps only those whose y field is 503 and that
     * have an s object; it returns them in order, or null on any parse error.
     */
    public List<CardAlarmInfoEntity> parseAlarmInfo(String string) {

        try {
            // A string that is not a JSON array throws here and ends in the catch, which returns
            // null.
            JSONArray jsonArray = new JSONArray(string);
            List<CardAlarmInfoEntity> list = new ArrayList<CardAlarmInfoEntity>();

            for (int i = 0; i < jsonArray.length(); i++) {
                CardAlarmInfoEntity cardAlarmInfoEntity = new CardAlarmInfoEntity();
                // Items without y, or with any other y, leave cardAlarmInfoEntity unused and are
                // skipped.
                if (jsonArray.getJSONObject(i).has("y") && jsonArray.getJSONObject(i).getInt("y") == 503) {
                    Log.e("lake", "receviceSessionInfo: 是刷卡报警数据");
                    if (jsonArray.getJSONObject(i).has("t")) {
                        // t holds epoch seconds as text; toDateTime turns it into local date-time
                        // text.
                        String time = toDateTime(jsonArray.getJSONObject(i).getString("t"));
                        cardAlarmInfoEntity.setTime(time);
                    }

                    if (jsonArray.getJSONObject(i).has("a")) {
                        String a = jsonArray.getJSONObject(i).getString("a");
                        cardAlarmInfoEntity.setA(a);
                    }

                    if (jsonArray.getJSONObject(i).has("d")) {
                        String d = jsonArray.getJSONObject(i).getString("d");
                        cardAlarmInfoEntity.setDevID(d);
                    }

                    if (jsonArray.getJSONObject(i).has("s")) {
                        // Keys inside s are short codes: ic is the card id, j the longitude, w the
                        // latitude, ss the student status, type the card status and acc the bus
                        // key status.
                        JSONObject jsonObjectS = jsonArray.getJSONObject(i).getJSONObject("s");
                        CardAlarmInfoEntity.DataBean dataBean = new CardAlarmInfoEntity.DataBean();

                        if (jsonObjectS.has("ic")) {
                            String ic = jsonObjectS.getString("ic");
                            dataBean.setCardid(ic);
                        }

                        if (jsonObjectS.has("j")) {
                            String lng = jsonObjectS.getString("j");
                            dataBean.setLng(lng);
                        }

                        if (jsonObjectS.has("w")) {
                            String lat = jsonObjectS.getString("w");
                            dataBean.setLat(lat);
                        }

                        if (jsonObjectS.has("ss")) {
                            int ss = jsonObjectS.getInt("ss");
                            dataBean.setStudentStatus(ss);
                        }

                        if (jsonObjectS.has("type")) {
                            int type = jsonObjectS.getInt("type");
                            dataBean.setCardStatus(type);
                        }

                        if (jsonObjectS.has("acc")) {
                            int acc = jsonObjectS.getInt("acc");
                            dataBean.setBusKeyStatus(acc);
                        }

                        cardAlarmInfoEntity.setDataBean(dataBean);

                        //存储刷卡报警数据
                        mCardAlarmMap.put(dataBean.getCardid(), cardAlarmInfoEntity);
                        // Adds every kept message to the shared history list, so duplicates are
                        // not merged there as they are in the map.
                        StudentCardHistoryContent.ITEMS.add(historyItem(cardAlarmInfoEntity));

                        list.add(cardAlarmInfoEntity);
                    }
                }
            }
            return list;

        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

    }

    /**
     * The swipe as a history entry: time, the plate of its bus, the child's name for its card and
     * "lat,lng". A bus or card not in the student list shows its id.
     */
    private StudentCardHistoryContent.CardItem historyItem(CardAlarmInfoEntity alarm) {
        // With no student data, the plate falls back to the device id and the name to the card id.
        CardAlarmInfoEntity.DataBean swipe = alarm.getDataBean();
        String plate = alarm.getDevID();
        String name = swipe.getCardid();
        if (mStudentEntity != null) {
            // All children are scanned with no early exit, so when several entries match, the last
            // one sets the name.
            for (StudentEntity.DataBean child : mStudentEntity.getData()) {
                if (TextUtils.equals(child.getCardid(), swipe.getCardid())) {
                    name = child.getName();
                }
                // Each child's bound buses are searched for the device id; a bus bound to several
                // children gives the plate of the last matching bind.
                for (StudentEntity.DataBean.BindBean bus : child.getBind()) {
                    if (TextUtils.equals(bus.getTerid(), alarm.getDevID())) {
                        plate = bus.getCarlicense();
                    }
                }
            }
        }
        // Position is built as "lat,lng", and a field that was never set shows as null in the
        // text.
        return new StudentCardHistoryContent.CardItem(alarm.getTime(), plate, name, swipe.getLat() + "," + swipe.getLng());
    }

    /**
     * Converts epoch seconds in text form to "yyyy-MM-dd HH:mm:ss" in the device's default time
     * zone.
     */
    public String toDateTime(String seconds) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // Appending three zeros multiplies by 1000 without arithmetic; for example, "1500000000"
        // becomes "1500000000000" milliseconds, and text that is not a number throws
        // NumberFormatException.
        String timestampString = seconds + "000";
        Long timestamp = Long.valueOf(timestampString);
        String date = sdf.format(new Date(timestamp));
        return date;
    }


    @Override
    public void onStop() {
        super.onStop();

        // Cancels the running poll when the fragment stops; delayed posts already queued still
        // start new polls until onDestroy removes them.
        if (mGetLastStudentCardInfoAsyncTask != null) {
            mGetLastStudentCardInfoAsyncTask.cancel(true);
            mGetLastStudentCardInfoAsyncTask = null;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removes every runnable queued on this handler, so no poll starts after the fragment is
        // destroyed.
        mHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Serves the pages from a fixed list of fragment instances created in onCreateView.
     */
    class CardFragmentViewPagerAdapter extends FragmentPagerAdapter {

        private List<Fragment> mDatas;

        public CardFragmentViewPagerAdapter(FragmentManager fm, List<Fragment> mDatas) {
            super(fm);
            this.mDatas = mDatas;
        }

        @Override
        public Fragment getItem(int position) {
            return mDatas.get(position);
        }

        @Override
        public int getCount() {
            return mDatas.size();
        }


        /**
         * POSITION_NONE marks every page as changed, so notifyDataSetChanged makes the pager
         * rebuild all pages.
         */
        @Override
        public int getItemPosition(Object object) {
            return PagerAdapter.POSITION_NONE;
        }
    }

    /**
     * Fetches the latest swipe data for all cards and applies each entry to the page with its card
     * id.
     */
    private class GetLastStudentCardInfoAsyncTask extends AsyncTask<Void, Void, StudentCardInfo> {
        private String server;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Runs on the main thread before the request; the host must be MainActivity, and
            // mServer is read here so the background thread does not touch the activity.
            MainActivity mainActivity = (MainActivity) getActivity();
            server = mainActivity.mServer;
        }

        @Override
        protected StudentCardInfo doInBackground(Void... voids) {
            StudentCardInfo ss = null;
            try {
                // Only a socket timeout is caught and treated as no result; HttpUtils.mKey is
                // passed along with the server.
                ss = HttpUtils.getInstance().getLastStudentCardInfo(server, HttpUtils.mKey);
            } catch (SocketTimeoutException e) {
                e.printStackTrace();
                ss = null;
            }
            return ss;
        }

        @Override
        protected void onPostExecute(StudentCardInfo s) {
            super.onPostExecute(s);
            // A null result, such as after a timeout, changes nothing.
            if (s == null)
                return;
            if (s.getData() != null && s.getData().size() > 0) {
                mStudentCardInfo = s;
            }

            // This runs even when the new response was empty, so the last good response is applied
            // again.
            if (mStudentCardInfo != null && mStudentCardInfo.getData() != null && mStudentCardInfo.getData().size() > 0) {
                for (int i = 0; i < mStudentCardInfo.getData().size(); i++) {
                    // Entries for cards without a page are ignored.
                    if (fragmentMap.containsKey(mStudentCardInfo.getData().get(i).getCardid())) {
                        ((CardChildFragment) fragmentMap.get(mStudentCardInfo.getData().get(i).getCardid())).refreshCardInfo(mStudentCardInfo.getData().get(i));
                    }
                }

            }
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            // Clears the field only if it still points to this task, so a newer task started by
            // refreshLastCardInfo is not lost.
            if (mGetLastStudentCardInfoAsyncTask == this) mGetLastStudentCardInfoAsyncTask = null;
        }
    }


    /**
     * One card's page: it shows the student, card, bus state, plate, time, position, photos and
     * head picture from a DataBean and keeps a merged copy in mStudentCardInfo for the map screen.
     */
    public static class CardChildFragment extends Fragment implements View.OnClickListener {


        /*
        * 是否创建
        * */
        private boolean isCreated = false;

        /**
         * Head picture, filled by the CustomImageView overload of loadBitmap.
         */
        private CustomImageView mCustomImageView; //头像
        private LinearLayout mBtnPosition;   //地点
        private RecyclerView mImageListView;  //刷卡数据图片列表
        private TextView mTvNumber; //学号
        private TextView mTvName;  //姓名
        private TextView mTvCardID; //饭卡
        private TextView mTvBusState; //状态
        private TextView mTvCarLicence; //校车车牌
        private TextView mTvTime; //时间
        private TextView mTvPosition; //位置

        /**
         * Starts as the placeholder from the arguments; refreshCardInfo writes each non-empty
         * incoming field into it.
         */
        private StudentCardInfo.DataBean mStudentCardInfo; //刷卡信息
        private List<String> mPicDIR; //服务器的图片目录
        private String mHeadPicDIR; //服务器的图片目录

        /**
         * Static, so every child page shares one cache instance; each page's onCreate opens it and
         * each onDestroy closes it.
         */
        private static DiskLruCacheUtils diskLruCacheUtils;
        private final static String DISK_CACHE_SUBDIR = "temp";
        /**
         * Size passed to open: 1024 × 1024 × 100 = 104,857,600.
         */
        private static final int DISK_CACHE_SIZE = 1024 * 1024 * 100;

        public static CardChildFragment newInstance(StudentCardInfo.DataBean studentCardInfo) {
            CardChildFragment fragment = new CardChildFragment();
            Bundle args = new Bundle();
            args.putSerializable("studentCardInfo", studentCardInfo);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            if (getArguments() != null) {
                mStudentCardInfo = (StudentCardInfo.DataBean) getArguments().getSerializable("studentCardInfo");
            }
            Log.e("lake", "diskLruCacheUtils is create");
            // Opened with the activity as context, so onCreate must run while the fragment is
            // attached.
            diskLruCacheUtils = DiskLruCacheUtils.getInstance();
            diskLruCacheUtils.open(getActivity(), DISK_CACHE_SUBDIR,
                    DISK_CACHE_SIZE);
        }

        @Override
        public void onPause() {
            super.onPause();
            // Writes pending cache entries to disk each time a page pauses.
            diskLruCacheUtils.flush();
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

            //实例化View
            View root = inflater.inflate(R.layout.fragment_child_card, container, false);
            mCustomImageView = root.findViewById(R.id.card_img_head);
            mBtnPosition = root.findViewById(R.id.card_map_position);
            mImageListView = root.findViewById(R.id.card_student_imageview);
            mBtnPosition.setOnClickListener(this);

            mTvNumber = root.findViewById(R.id.card_tv_number);
            mTvName = root.findViewById(R.id.card_tv_name);
            mTvCardID = root.findViewById(R.id.card_tv_cardid);
            mTvBusState = root.findViewById(R.id.card_tv_status);
            mTvCarLicence = root.findViewById(R.id.card_tv_licence);
            mTvTime = root.findViewById(R.id.card_tv_time);
            mTvPosition = root.findViewById(R.id.card_tv_map_position);
            // Set only after every view is found, so refreshCardInfo, which checks this flag,
            // never touches an unset view.
            isCreated = true;

            if (mStudentCardInfo != null) {
                // Draws the placeholder data at once; later updates come through refreshCardInfo
                // from the parent.
                refreshCardInfo(mStudentCardInfo);
            }

            return root;
        }

        @Override
        public void onClick(View view) {
            // Opens the map only when both coordinates are set and not both "0.000000"; a bare "0"
            // was turned into "0.000000" by refreshCardInfo, so it is caught here too.
            if (view.getId() == R.id.card_map_position) {
                if (TextUtils.isEmpty(mStudentCardInfo.getLat()) || TextUtils.isEmpty(mStudentCardInfo.getLng())) {
                    Log.e("lake", "onClick: 没有刷卡地点");
                } else {
                    if (mStudentCardInfo.getLat().equals("0.000000") && mStudentCardInfo.getLng().equals("0.000000")) {
                        return;
                    }

                    intentToMapPicture(mStudentCardInfo.getLat(), mStudentCardInfo.getLng(), mStudentCardInfo);
                }
            }
        }

        /**
         * Opens the full-screen picture viewer with all photo paths and the tapped index.
         */
        private void intentToPager(String[] msg, int index) {
            Intent i = new Intent();
            i.putExtra(Contant.STUDENT_PIC_PATH, msg);
            i.putExtra(Contant.STUDENT_PIC_PATH_INDEX, index);
            i.setClass(getActivity(), FullPictureActivity.class);
            startActivity(i);
            getActivity().overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        }

        /**
         * Sends the stored name, code, card id, plate, state and time, plus the position as
         * "lat,lng", to the full-map screen.
         */
        private void intentToMapPicture(String lat, String lng, StudentCardInfo.DataBean studentCardInfo) {
            Intent i = new Intent();
            String position = lat + "," + lng;
            //携带信息
            i.putExtra(Contant.STUDENT_CARD_POSITION_MAP_NAME, studentCardInfo.getName());
            i.putExtra(Contant.STUDENT_CARD_POSITION_MAP_ID, studentCardInfo.getCode());
            i.putExtra(Contant.STUDENT_CARD_POSITION_MAP_CARDID, studentCardInfo.getCardid());
            i.putExtra(Contant.STUDENT_CARD_POSITION_MAP_PLATE, studentCardInfo.getCarlicense());
            i.putExtra(Contant.STUDENT_CARD_POSITION_MAP_STATUS, studentCardInfo.getState());
            i.putExtra(Contant.STUDENT_CARD_POSITION_MAP_TIME, studentCardInfo.getTime());
            i.setClass(getActivity(), FullMapCardPositionActivity.class);
            i.putExtra(Contant.STUDENT_CARD_POSITION_MAP, position);
            startActivity(i);
            getActivity().overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        }

        /**
         * Merges an update into the view and into mStudentCardInfo; empty text fields keep what is
         * shown, so partial updates from alarms do not erase the name, code or plate.
         */
        public void refreshCardInfo(StudentCardInfo.DataBean s) {
            Log.e("lake", "refreshCardInfo: 刷新刷卡数据");
            //刷新数据
            if (s == null || !isCreated)
                return;

            if (!TextUtils.isEmpty(s.getCode())) {
                mTvNumber.setText(s.getCode());
                mStudentCardInfo.setCode(s.getCode());
            }

            if (!TextUtils.isEmpty(s.getCardid())) {
                mTvCardID.setText(s.getCardid());
                mStudentCardInfo.setCardid(s.getCardid());
            }

            if (!TextUtils.isEmpty(s.getName())) {
                mTvName.setText(s.getName());
                mStudentCardInfo.setName(s.getName());
            }

            // Only states 0, 1 and -1 change the text; any other value leaves the old text but is
            // still stored.
            if (s.getState() == 0) {
                mTvBusState.setText(getString(R.string.card_off_car));
            } else if (s.getState() == 1) {
                mTvBusState.setText(getString(R.string.card_on_car));
            } else if (s.getState() == -1) {
                mTvBusState.setText("");
            }
            mStudentCardInfo.setState(s.getState());

            if (!TextUtils.isEmpty(s.getCarlicense())) {
                mTvCarLicence.setText(s.getCarlicense());
                mStudentCardInfo.setCarlicense(s.getCarlicense());
            }

            if (!TextUtils.isEmpty(s.getTime())) {
                mTvTime.setText(s.getTime());
                mStudentCardInfo.setTime(s.getTime());
            }

            if (!TextUtils.isEmpty(s.getLat()) && !TextUtils.isEmpty(s.getLng())) {
                String lat = s.getLat();
                String lng = s.getLng();
                // A bare "0" is widened to "0.000000", so the display and the click check use the
                // same form.
                if (lat.equals("0")) {
                    lat = "0.000000";
                }
                if (lng.equals("0")) {
                    lng = "0.000000";
                }
                // Shown as "N" + lat + " W" + lng; for example, lat 22.5 and lng 113.9 give "N22.5
                // W113.9".
                mTvPosition.setText("N" + lat + " W" + lng);
                mStudentCardInfo.setLat(lat);
                mStudentCardInfo.setLng(lng);
            } else {
                // A missing coordinate clears the text, but the stored lat and lng stay as they
                // were.
                mTvPosition.setText("");
            }

            // An update without photos leaves the current gallery in place.
            if (s.getPic() != null && s.getPic().size() > 0) {
                mPicDIR = new ArrayList<>();
                mPicDIR.addAll(s.getPic());
                mStudentCardInfo.setPic(mPicDIR);
                final String[] picPaths = new String[s.getPic().size()];
                final List<Bitmap> bitmaps = new ArrayList<>();
                // The adapter is built on the same list it will show, so filling the list later
                // and calling notifyItemChanged updates the gallery in place.
                final GalleryAdapter adapter = new GalleryAdapter(getActivity().getApplicationContext(), bitmaps);
                for (int i = 0; i < s.getPic().size(); i++) {
                    if (!TextUtils.isEmpty(s.getPic().get(i))) {
                        // Each path is made absolute against the server held by MainActivity.
                        String path = "http://" + ((MainActivity) getActivity()).mServer + "/" + mPicDIR.get(i);
                        Log.e("lake", "refreshCardInfo: mPicDIR path=" + path);
                        // Each photo fills its place in the gallery once it is loaded, from the
                        // cache at once or after its download.
                        final int index = bitmaps.size();
                        bitmaps.add(null);
                        // A throwaway ImageView whose setImageBitmap writes into the gallery list;
                        // this lets the shared loadBitmap fill a gallery slot as well as a real
                        // view.
                        loadBitmap(path, new ImageView(getActivity()) {
                            @Override
                            public void setImageBitmap(Bitmap bm) {
                                bitmaps.set(index, bm);
                                adapter.notifyItemChanged(index);
                            }
                        });
                        // picPaths keeps one slot for each entry of the pic list and is what the
                        // viewer receives on tap.
                        picPaths[i] = path;
                    }
                }

                // Clears the old child views before the new layout manager and adapter are set.
                mImageListView.removeAllViews();

                LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity().getApplicationContext());
                layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
                mImageListView.setLayoutManager(layoutManager);

                adapter.setOnImageItemClickListener(new GalleryAdapter.OnImageItemClickListener() {
                    @Override
                    public void onItemClick(View view, int position) {
                        // The tapped gallery position is passed as the index into picPaths.
                        intentToPager(picPaths, position);
                    }
                });
                mImageListView.setAdapter(adapter);


            }

            if (!TextUtils.isEmpty(s.getHead_pic())) {
                mHeadPicDIR = s.getHead_pic();
                if (!TextUtils.isEmpty(mHeadPicDIR)) {
                    mStudentCardInfo.setHead_pic(mHeadPicDIR);
                    String path = "http://" + ((MainActivity) getActivity()).mServer + "/" + mHeadPicDIR;
                    Log.e("lake", "refreshCardInfo: mHeadPicDIR path=" + path);
                    // Loads the head picture into the round image view through the cache.
                    loadBitmap(path, mCustomImageView);
                }
            }
        }

        @Override
        public void onDestroy() {
            super.onDestroy();

            // Closes the shared static cache when this page is destroyed.
            diskLruCacheUtils.close();
        }

        /**
         * Looks in memory first, then in the disk cache, and downloads only if both miss; only
         * memory or disk hits return the bitmap, while a download returns null and delivers the
         * image later through the callback.
         */
        public static Bitmap loadBitmap(String path, final ImageView view) {
            Log.e("lake", "loadBitmap: url:" + path);
            Bitmap bitmap = diskLruCacheUtils.getBitmapFromMemCache(path);
            if (bitmap == null) {
                InputStream diskCache = diskLruCacheUtils.getDiskCache(path);
                if (diskCache == null) {
                    // putCache fetches the image and calls back with the result, which is cast to
                    // Bitmap and shown in the view.
                    diskLruCacheUtils.putCache(path, new DiskLruCacheUtils.CallBack() {
                        @Override
                        public void response(Object result) {
                            Log.e("lake", "loadBitmap:网络中下载...");
                            view.setImageBitmap((Bitmap) result);
                        }
                    });

                } else {
                    Log.e("lake", "loadBitmap:磁盘中取出...");
                    // A disk hit is decoded and also put into the memory cache, so the next call
                    // for this path finds it there.
                    bitmap = BitmapFactory.decodeStream(diskCache);
                    diskLruCacheUtils.addBitmapToCache(path, bitmap);
                    view.setImageBitmap(bitmap);
                }

            } else {
                Log.e("lake", "loadBitmap:内存中取出...");
                view.setImageBitmap(bitmap);
            }
            return bitmap;
        }

        /**
         * Does the same lookup as the static loader but targets a CustomImageView and returns
         * nothing.
         */
        public void loadBitmap(String path, final CustomImageView view) {
            Log.e("lake", "loadBitmap: url:" + path);
            Bitmap bitmap = diskLruCacheUtils.getBitmapFromMemCache(path);
            if (bitmap == null) {
                InputStream diskCache = diskLruCacheUtils.getDiskCache(path);
                if (diskCache == null) {
                    diskLruCacheUtils.putCache(path, new DiskLruCacheUtils.CallBack() {
                        @Override
                        public void response(Object result) {
                            Log.e("lake", "网络中下载...");
                            view.setImageBitmap((Bitmap) result);
                        }
                    });

                } else {
                    System.out.println("磁盘中取出...");
                    bitmap = BitmapFactory.decodeStream(diskCache);
                    diskLruCacheUtils.addBitmapToCache(path, bitmap);
                    view.setImageBitmap(bitmap);
                }

            } else {
                Log.e("lake", "内存中取出...");
                view.setImageBitmap(bitmap);
            }
        }
    }


}
