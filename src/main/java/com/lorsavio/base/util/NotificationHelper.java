/*
 * Builds and posts status-bar notifications and plays a notification sound with vibration. Every
 * notification goes through buildNotification, which on Android 8.0 and later registers the
 * "normal" channel and binds the builder to it. showNotification posts under a caller-chosen id,
 * showNewNotification under the next value of a static counter, and showOrUpdateNotification
 * remembers one id per type string so later calls replace the earlier notification. The counter
 * and the type-to-id map are static, shared by all callers for the life of the process.
 */
package com.lorsavio.base.util;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Vibrator;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.lorsavio.base.R;

import java.util.HashMap;
import java.util.Map;

/**
 * 通知的工具类：显示对应的通知；播放提示铃声；用于判断通知功能是否开启等
 *
 */
public class NotificationHelper
{
	/**
	 * The pre-increment makes the first id 11; the count starts over when the process restarts.
	 */
	private static int notificationIdCounter = 10;
	/**
	 * Entries are added only by showOrUpdateNotification and never removed in this class.
	 */
	public final static Map<String,Integer> notificationIdMap = new HashMap<>();

	public static void cancelNotification(Context context,int notifyId){
		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// Cancels by id alone, matching the untagged ids the show methods post under.
		notificationManager.cancel(notifyId);
	}

	public static NotificationChannel createForegroundChannel(){
		// Channels exist only on API 26 and later; earlier versions get null.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// Default importance and no sound; buildNotification does not use this channel.
			NotificationChannel notificationChannel = new NotificationChannel("foreground","前台服务", NotificationManager.IMPORTANCE_DEFAULT);
			notificationChannel.setDescription("程序前台服务");
			notificationChannel.setSound(null,null);
			return notificationChannel;
		}
		return null;
	}

	public static NotificationChannel createNormalChannel(){
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// High importance allows heads-up display; the null sound makes the channel silent on
			// 8.0 and later.
			NotificationChannel notificationChannel = new NotificationChannel("normal","必要通知", NotificationManager.IMPORTANCE_HIGH);
			notificationChannel.setDescription("程序必要通知");
			notificationChannel.setSound(null,null);
			return notificationChannel;
		}
		return null;
	}

	/**
	 * 构建Notification对象
	 */
	public static Notification buildNotification(Context context, NotificationManager notificationManager, String title, CharSequence text,
			Intent contentIntent)
	{
		NotificationCompat.Builder builder;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
			//如果是Android8.0系统
			NotificationChannel notificationChannel = createNormalChannel();
			if (notificationChannel!=null){
				// Registered on every build; the builder below refers to the id "normal", which
				// must match createNormalChannel.
				notificationManager.createNotificationChannel(notificationChannel);
			}
			builder = new NotificationCompat.Builder(context,"normal");
		}else {
			// Before 8.0 the channel-less constructor is used.
			builder = new NotificationCompat.Builder(context);
		}
		builder.setContentTitle(title);
		builder.setContentText(text);
		builder.setWhen(System.currentTimeMillis());

		builder.setSmallIcon(R.drawable.logo);
		builder.setAutoCancel(true);
		// DEFAULT_ALL asks for the default sound, vibration and lights; on 8.0 and later the
		// channel's settings decide instead.
		builder.setDefaults(Notification.DEFAULT_ALL);
  
		if (contentIntent != null)
		{
			// With request code 0 and FLAG_UPDATE_CURRENT, intents that differ only in extras
			// share one PendingIntent whose extras are replaced by the newest, so earlier
			// notifications also open with the latest extras.
			PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, contentIntent,PendingIntent.FLAG_UPDATE_CURRENT);
			builder.setContentIntent(pendingIntent);
		}

		Notification notification = builder.build();
		return notification;
	}

	/**
	 * 获取是否开启通知
	 */
	public static boolean isNotificationEnabled(Context context)
	{
		NotificationManagerCompat managerCompat = NotificationManagerCompat.from(context);
		return managerCompat.areNotificationsEnabled();
	}

	/**
	 * 显示通知
	 */
	public static void showNotification(Context context, int notifyId, String title, CharSequence text,
			Intent contentIntent)
	{
		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notification = buildNotification(context, notificationManager, title, text, contentIntent);

		// Posting under an id that is already showing replaces that notification.
		notificationManager.notify(notifyId, notification);
	}

	/**
	 * 播放通知铃声
	 */
	public static void playAlertRingtone(Context context)
	{
		try
		{
			Uri alert = RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_NOTIFICATION);

			// Released in onCompletion once playback ends.
			MediaPlayer mMediaPlayer = new MediaPlayer();
			mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
			{
				@Override
				public void onCompletion(MediaPlayer mp)
				{
					mp.release();
				}
			});
			// Any exception from here on is caught below and also skips the vibration that
			// follows.
			mMediaPlayer.setDataSource(context, alert);
			mMediaPlayer.setAudioStreamType(AudioManager.STREAM_NOTIFICATION);
			mMediaPlayer.prepare();
			mMediaPlayer.start();
			Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
			// Waits 800 ms, then vibrates for 150 ms; repeat index -1 plays the pattern once.
			long[] pattern =
			{ 800, 150 };
			vibrator.vibrate(pattern, -1);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * 显示新通知
	 */
	public static int showNewNotification(Context context, String title, CharSequence text, Intent contentIntent)
	{
		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notification = buildNotification(context, notificationManager, title, text, contentIntent);

		// Each call uses and returns a fresh id: 11, 12, 13 and so on.
		notificationManager.notify(++notificationIdCounter, notification);

		return notificationIdCounter;
	}

	/**
	 * 显示或更新通知
	 */
	public static void showOrUpdateNotification(Context context, String type, String title, CharSequence text,
			Intent contentIntent)
	{
		Integer notificationId = notificationIdMap.get(type);
		// The first call for a type posts under a new id and records it; later calls reuse that
		// id, so the system updates the same notification, or shows it again under the old id if
		// it was dismissed.
		if (notificationId == null)
		{
			Integer id = showNewNotification(context, title, text, contentIntent);
			notificationIdMap.put(type, id);
		}
		else
		{
			showNotification(context, notificationId, title, text, contentIntent);
		}
	}

}
