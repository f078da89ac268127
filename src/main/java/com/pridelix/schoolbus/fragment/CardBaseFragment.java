/*
 * Hosts a student's card page and card-history page in one container and swaps between them with a
 * history button and a back button. mPagerNow holds the tag of the page on screen; switchFragment
 * hides the old page and shows the new one, creating it on first use, and onRefresh picks a
 * background task by that tag. Each page has one AsyncTask field that is non-null only while its
 * refresh runs, so repeated swipes start at most one task per page; when the card task finishes it
 * asks CardFragment to reload its last-card info.
 */
package com.pridelix.schoolbus.fragment;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.pridelix.schoolbus.R;
import com.pridelix.schoolbus.common.Contant;
import com.pridelix.schoolbus.entity.StudentEntity;

public class CardBaseFragment extends Fragment implements View.OnClickListener, SwipeRefreshLayout.OnRefreshListener {


    /**
     * Argument key for the StudentEntity passed to newInstance.
     */
    private static final String ITEM = "studentEntity";

    /**
     * Non-null from the moment a task is created until its onPostExecute; onRefresh returns early
     * while set.
     */
    private QueryCardInfo mQueryCardInfo = null;
    private QueryHistoryCardInfo mQueryHistoryCardInfo = null;

    /**
     * Tag of the page on screen, one of the two Contant card tags once initFragment has run.
     */
    private String mPagerNow;


    private ImageView mBtnHistory;
    private ImageView mBtnBack;
    private SwipeRefreshLayout mRefresh;


    private StudentEntity mStudentEntity = null;


    public CardBaseFragment() {
    }

    /**
     * The entity goes into the arguments Bundle so it is restored if the system recreates the
     * fragment.
     */
    public static CardBaseFragment newInstance(StudentEntity studentEntity) {
        CardBaseFragment fragment = new CardBaseFragment();
        Bundle args = new Bundle();
        args.putSerializable(ITEM, studentEntity);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments mStudentEntity stays null and CardFragment.newInstance receives null.
        if (getArguments() != null) {
            mStudentEntity = (StudentEntity) getArguments().getSerializable(ITEM);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_card_view_pager, container, false);

        mBtnHistory = view.findViewById(R.id.card_btn_history);
        mBtnBack = view.findViewById(R.id.card_btn_history_back);
        mRefresh = view.findViewById(R.id.refresh);

        mBtnHistory.setOnClickListener(this);
        mBtnBack.setOnClickListener(this);
        mRefresh.setOnRefreshListener(this);


        // Runs on each view creation; if the manager still holds the card page under its tag, that
        // page is shown again instead of being added twice.
        initFragment();

        return view;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // The tapped button is hidden before the switch and the other one shown after, so the
            // two buttons trade places.
            case R.id.card_btn_history:
                mBtnHistory.setVisibility(View.INVISIBLE);
                switchFragment(mPagerNow, Contant.CARDHISTORYFRAGMENT);
                mBtnBack.setVisibility(View.VISIBLE);
                break;
            case R.id.card_btn_history_back:
                mBtnBack.setVisibility(View.INVISIBLE);
                switchFragment(mPagerNow, Contant.CARDFRAGMENT);
                mBtnHistory.setVisibility(View.VISIBLE);
                break;
        }
    }

    private void initFragment() {
        mPagerNow = Contant.CARDFRAGMENT;
        // The empty previous tag never equals CARDFRAGMENT, so the switch always proceeds on first
        // show.
        switchFragment("", mPagerNow);
    }

    /**
     * fragment切换,从当前页面切到将显示的页面 ，如果tag相同, 就啥也不做
     */
    private void switchFragment(String lastPager, String pager) {
        // Same tag: mPagerNow and the visible page stay as they are.
        if (lastPager.equals(pager)) return;
        mPagerNow = pager;
        // Pages are added to getFragmentManager(), the manager that holds this fragment, not to
        // getChildFragmentManager().
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        Fragment lastFragment = getFragmentManager().findFragmentByTag(lastPager);
        Fragment targetFragment = getFragmentManager().findFragmentByTag(pager);
        if (lastFragment != null) {
            transaction.hide(lastFragment);
        }
        // Example: the first history tap hides the card page, finds no history page and adds a new
        // one tagged cardhistoryfragment; the back tap then hides it and shows the existing card
        // page.
        if (targetFragment != null) {
            transaction.show(targetFragment).commit();
        } else {
            // Only the two Contant card tags are handled; callers in this class pass nothing else.
            switch (pager) {
                case Contant.CARDHISTORYFRAGMENT:
                    targetFragment = CardHistoryFragment.newInstance();
                    break;
                case Contant.CARDFRAGMENT:
                    targetFragment = CardFragment.newInstance(mStudentEntity);
                    break;
            }
            // The page is added with its tag so later findFragmentByTag calls locate it.
            transaction.add(R.id.card_content, targetFragment, pager).commit();
        }
    }



    /**
     * Does nothing until the card page has been added under CARDFRAGMENT.
     */
    public void setCardViewPagerIndex(String cardId){
        Log.e("lake","card viewpager setCardViewPagerIndex: cardid="+cardId);
        //按卡查询
        if (getFragmentManager().findFragmentByTag(Contant.CARDFRAGMENT) != null) {

            ((CardFragment)getFragmentManager().findFragmentByTag(Contant.CARDFRAGMENT)).setViewPagerIndex(cardId);

        }
    }

    @Override
    public void onRefresh() {
        switch (mPagerNow) {
            case Contant.CARDFRAGMENT:

                // A task for this page is already running, so the extra swipe is dropped.
                if (mQueryCardInfo != null) {
                    return;
                } else {
                    mQueryCardInfo = new QueryCardInfo();
                    mQueryCardInfo.execute();
                }

                break;
            case Contant.CARDHISTORYFRAGMENT:

                if (mQueryHistoryCardInfo != null) {
                    return;
                } else {
                    mQueryHistoryCardInfo = new QueryHistoryCardInfo();
                    mQueryHistoryCardInfo.execute();
                }

                break;
        }
    }


    /**
     * Shows the spinner, waits about a second off the main thread, then refreshes the card page on
     * the main thread; the Boolean result is not read.
     */
    class QueryCardInfo extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            mRefresh.setRefreshing(true);
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            try {
                Thread.sleep(1000);
            } catch (Exception e) {
                e.printStackTrace();
            }

            // The card page is looked up and refreshed in onPostExecute, on the main thread.
            return true;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);

            //按卡查询
            // On the main thread; a fragment that has left its screen has no manager.
            if (getFragmentManager() != null && getFragmentManager().findFragmentByTag(Contant.CARDFRAGMENT) != null) {

                ((CardFragment)getFragmentManager().findFragmentByTag(Contant.CARDFRAGMENT)).refreshLastCardInfo();
            }

            // Clearing the field is what lets the next swipe start a task; it and hiding the
            // spinner run even when no card page is found.
            mQueryCardInfo=null;
            mRefresh.setRefreshing(false);
        }


    }

    /**
     * Waits about three seconds and returns an empty string that onPostExecute does not use; its
     * only visible effect is the spinner shown and then hidden.
     */
    class QueryHistoryCardInfo extends AsyncTask<Void, Void, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            mRefresh.setRefreshing(true);
        }

        @Override
        protected String doInBackground(Void... voids) {
            try {
                Thread.sleep(3 * 1000);
            } catch (Exception e) {
                e.printStackTrace();
            }


            return "";
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            // Releases the guard so the history page can be refreshed again.
            mQueryHistoryCardInfo=null;
            mRefresh.setRefreshing(false);
        }


    }
}
