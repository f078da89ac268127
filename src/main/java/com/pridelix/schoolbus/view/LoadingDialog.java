/*
 * A progress dialog with a transparent window that shows the loading layout and a message. It also
 * keeps one static shared instance, tied to the last context that asked for it.
 */
package com.pridelix.schoolbus.view;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pridelix.schoolbus.R;

public class LoadingDialog extends ProgressDialog {
	private Context context;
	private String text;
	LinearLayout containerLyt;
	public static LoadingDialog mloading;
	public TextView msgTv;

	/**
	 * The shared instance is made anew when another screen asks for it, so it never shows on the
	 * window of an earlier, maybe destroyed, screen.
	 */
	public static LoadingDialog getMloading(Context context) {
		if (mloading == null || mloading.context != context) {
			mloading = new LoadingDialog(context);
		}
		return mloading;
	}

	public LoadingDialog(Context context) {
		super(context);
		// Kept so getMloading can compare by reference which screen this instance belongs to.
		this.context = context;
	}

	public LoadingDialog(Context context, String text) {
		super(context);
		this.context = context;
		this.text = text;
	}

	public void setText(String text){
		// The text reaches msgTv only in onCreate, which runs on the first show, so a later call
		// does not change a dialog that has already been shown.
		this.text = text;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setCancelable(true);
		setCanceledOnTouchOutside(true);
		getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		setContentView(R.layout.loading);
		containerLyt = findViewById(R.id.lyt_container);
		msgTv = findViewById(R.id.tv_msg);
		msgTv.setText(""+text);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			switch (event.getKeyCode()) {
			case KeyEvent.KEYCODE_BACK:
				// Back on key-down dismisses the dialog without going through cancel, so an
				// OnCancelListener is not called. Other keys fall through to ProgressDialog.
				dismiss();
				return true;

			default:
				break;
			}
		}
		return super.onKeyDown(keyCode, event);
	}
}
