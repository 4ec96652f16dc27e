/*
 * Shows a short, centered toast with a custom layout holding a message and an optional status
 * icon, keeping at most one of these toasts on screen. A static reference to the last toast lets
 * each call cancel the previous one before it shows its own.
 */
package com.lorsavio.base.view;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.lorsavio.base.AbstractBasicApplication;
import com.lorsavio.base.R;

public class AlertToast {
	private static Toast lastToast = null;
	
	public static void showToast(Context context, String msg, int classify) {
		try {
			if (context == null) {
				context = AbstractBasicApplication.app;
			}
			// The application context outlives any activity, so the toast's view never holds on to
			// the caller's screen.
			context = context.getApplicationContext();
			
			Toast toast = new Toast(context);
			LayoutInflater inflater = LayoutInflater.from(context);
			View layout = inflater.inflate(R.layout.common_toast_alert, null);
			ImageView logoView = (ImageView)layout.findViewById(R.id.toast_logo);
			TextView textView = (TextView)layout.findViewById(R.id.toast_text);
			
			textView.setText(msg);
			
			// Classify 2 shows the error icon and 1 the OK icon; any other value hides the icon
			// and leaves only the text.
			if(classify==2){//error
				logoView.setImageResource(R.drawable.alert_err_icon);
			}else if(classify==1){//OK
				logoView.setImageResource(R.drawable.alert_ok_icon);
			}
			else{
				logoView.setVisibility(View.GONE);
			}
			
			toast.setView(layout);
			toast.setDuration(Toast.LENGTH_SHORT);
			toast.setGravity(Gravity.CENTER, 0, 0);
			
			//保证只显示一个Toast，后面的会取消前面的
			if (lastToast != null) {
				lastToast.cancel();
			}
			lastToast = toast;
			
			toast.show();
			
		} catch (Exception e) {
			// Any failure, such as a missing view id, is only printed, and no toast appears.
			e.printStackTrace();
		}
	}

}
