/*
 * Builds a modal wait dialog whose layout depends on the waitdialog_mode string resource. Mode "2"
 * uses a dedicated layout with no text and no background dim, while any other value reuses the
 * toast layout so that a message can be set. Both layouts must supply a toast_logo image whose
 * drawable is an AnimationDrawable, and that animation starts once the window gains focus.
 */
package com.lorsavio.base.view;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.os.Build;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorsavio.base.R;

public class MyProgressDialog extends Dialog{
	
	private ImageView logoView;
	private TextView messageView;

	public MyProgressDialog(Context context) {
		super(context);
		initViews(context);
	}

	public MyProgressDialog(Context context, int theme) {
		super(context, theme);
		initViews(context);
	}

	public static MyProgressDialog create(Context context) {
		try {
			MyProgressDialog dialog = new MyProgressDialog(context, R.style.MyProgressDialog);
			dialog.setCanceledOnTouchOutside(false);
			// 设置window属性
			Window window = dialog.getWindow();
			// The mode is read again here because the layout was already chosen in the constructor
			// through initViews, and only the window options are set here.
			String waitdialogMode = context.getString(R.string.waitdialog_mode);
			if (window != null) {
				if ("2".equals(waitdialogMode)) {
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
						window.setDimAmount(0.0f);
					}
				}
				WindowManager.LayoutParams lp = window.getAttributes();
				lp.gravity = Gravity.CENTER;
			}		
			return dialog;
		} catch (Exception e) {
			e.printStackTrace();
			// Callers get null when construction fails, so they must check the result before
			// showing it.
			return null;
		}
	}
	
	private void initViews(Context context) {
		String waitdialogMode = context.getString(R.string.waitdialog_mode);
		if ("2".equals(waitdialogMode)) {
			setContentView(R.layout.progressdialog);
		}
		else {
			setContentView(R.layout.common_toast_alert);
			messageView = (TextView)findViewById(R.id.toast_text);
		}
		logoView = (ImageView)findViewById(R.id.toast_logo);
	}
	
	/**
	 * In mode "2" messageView stays null, so the text is silently dropped.
	 */
	public void setMessage(String msg) {
		if (messageView != null) {
			messageView.setText(msg);
		}
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		
		try {
			if (logoView != null) {
				if (hasFocus) {
					// A drawable that is not an AnimationDrawable throws here and is only printed,
					// which leaves the logo static.
					AnimationDrawable ad = (AnimationDrawable)logoView.getDrawable();
					ad.start();
				}				
			}
		} catch (Exception e) {
			e.printStackTrace();
		}		
	}

}
