/*
 * Settings screen with a push switch, a change-password button and a logout button, all using the
 * host MainActivity for mServer and exit(). The switch starts from the "push" argument. A toggle
 * sends the new value on an io thread, and if the answer is false the switch is put back without
 * firing the listener again. A successful password change logs out. Pending requests live in a
 * CompositeDisposable that onDestroy clears.
 */
package com.pridelix.schoolbus.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.Toast;

import com.pridelix.schoolbus.ChangePasswordActivity;
import com.pridelix.schoolbus.MainActivity;
import com.pridelix.schoolbus.R;
import com.pridelix.schoolbus.common.Contant;
import com.pridelix.schoolbus.utils.HttpUtils;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

/**
 * 设置页面：推送开关、修改密码、退出登录
 */
public class SettingFragment extends Fragment implements CompoundButton.OnCheckedChangeListener {

    private Switch mPushSwitch;
    private final CompositeDisposable disposables = new CompositeDisposable();

    /**
     * The flag travels in the arguments Bundle, which the system keeps when it re-creates the
     * fragment.
     */
    public static SettingFragment newInstance(boolean push) {
        SettingFragment fragment = new SettingFragment();
        Bundle args = new Bundle();
        args.putBoolean("push", push);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_setting, container, false);
        mPushSwitch = root.findViewById(R.id.setting_push_switch);
        // Missing arguments count as push off. The state is set before the listener is attached,
        // so this first setChecked sends no request.
        mPushSwitch.setChecked(getArguments() != null && getArguments().getBoolean("push"));
        mPushSwitch.setOnCheckedChangeListener(this);
        root.findViewById(R.id.setting_change_password).setOnClickListener(v -> {
            Intent intent = new Intent(getActivity(), ChangePasswordActivity.class);
            intent.putExtra(Contant.CHANGE_PASSWORD_SERVER, ((MainActivity) getActivity()).mServer);
            startActivityForResult(intent, Contant.PAGER_CHANGE_PASSWORD);
        });
        root.findViewById(R.id.setting_logout).setOnClickListener(v -> ((MainActivity) getActivity()).exit());
        return root;
    }

    /**
     * 推送开关变化后在io线程保存到服务器，失败时恢复开关并提示
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        String server = ((MainActivity) getActivity()).mServer;
        // mServer is read on the main thread before the work moves to io, and the switch state is
        // sent as 1 for on or 0 for off.
        disposables.add(Observable.fromCallable(() -> HttpUtils.getInstance().setConfig(server, isChecked ? 1 : 0, HttpUtils.mKey))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(ok -> {
                    // The listener is detached while reverting, so the programmatic setChecked
                    // does not start another request and toggle the switch back again.
                    if (!ok) {
                        mPushSwitch.setOnCheckedChangeListener(null);
                        mPushSwitch.setChecked(!isChecked);
                        mPushSwitch.setOnCheckedChangeListener(this);
                        Toast.makeText(getActivity(), getString(R.string.setting_push_failed), Toast.LENGTH_SHORT).show();
                    }
                }));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 密码修改成功后退出登录，用新密码重新登录
        if (requestCode == Contant.PAGER_CHANGE_PASSWORD && resultCode == Contant.RESULT_CHANGE_PASSWORD_SUCCESS) {
            ((MainActivity) getActivity()).exit();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clearing disposes any pending request, so its main-thread callback cannot touch the
        // switch or the activity after destroy.
        disposables.clear();
    }
}
