/*
 * Stores offline records and later posts them to the server from an Android service. Static
 * helpers build Intents carrying an int "type" extra, and onStartCommand dispatches on it: 4 saves
 * a record, 1 and 2 submit queued records in order, and 3 submits one record. Submissions run on
 * AsyncTask's executor. A static submitting flag, plus a last-submit timestamp kept in DbEditor,
 * stops a new run from starting while one is marked active, and that block expires after ten
 * minutes. A bound client registers a listener through MyBinder, and per-record and completion
 * callbacks are posted to the main thread.
 */
package com.lorsavio.lib.net.offline;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.lorsavio.base.util.CommonTools;
import com.lorsavio.database.util.DbEditor;
import com.lorsavio.lib.net.utils.NetWorkMgr;
import com.lorsavio.lib.tool.database.DbOperations;
import com.lorsavio.lib.tool.util.NetworkUtil;
import com.lorsavio.net.util.NetPostMgr;
import com.lorsavio.utils.DateUtil;
import com.lorsavio.utils.DebugLog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 用于缓存离线数据的提交。
 */

public class OfflineCachingService extends Service {
	
	/**
	 * Assigned at the top of every onStartCommand, before any dispatch, so submitSingle and
	 * submitAllCaches always see it set.
	 */
	private Context serviceContext;
	private final IBinder binder = new MyBinder();
	private CachingDataStatusListener statusListener = null;
	/**
	 * Static, so it is shared by all callers. Background runs set it; it is cleared in their
	 * finally blocks, in onCreate, or by clearStaleSubmitFlag once ten minutes have passed.
	 */
	public static boolean submitting = false;
	/**
	 * Used to move listener callbacks off the background submission thread onto the main thread.
	 */
	private Handler mainHandler = new Handler(Looper.getMainLooper());
	
	/**
	 * 提交离线后缓存的数据。<br>
	 * isForce为true时，程序会提交所有的离线数据。<br>
	 * isForce为false时，若设置为自动提交则提交所有的离线数据，否则只提交非当天入库的离线数据（包括当天的强制提交数据）。
	 * @param context 上下文
	 * @param isForce 是否强制提交所有的离线数据
	 */
	public static void submitOfflineData(Context context, boolean isForce){
		// Runs before the check so a flag left set by a run that never finished cannot block
		// submission forever.
		clearStaleSubmitFlag();
		if(submitting) return;
		if (NetworkUtil.isNetworkAvailable(context)) {
			if(isForce) {
				startSubmitService(context, true);
			} else {
				// Defaults to true when nothing is stored, so an unset preference means everything
				// is submitted.
				boolean autoSubmit = DbEditor.INSTANCE.getBoolean("offlinedata_autosubmit", true);
				if (autoSubmit) {
					startSubmitService(context, true);
				} else {
					if(DebugLog.enabled) DebugLog.logDebug("OfflineCachingService", "程序设置为不自动提交离线数据，尝试提交非当天入库的数据。");
					startSubmitService(context, false);
				}
			}
		} else {
			if(DebugLog.enabled) DebugLog.logDebug("OfflineCachingService", "网络异常，此次不进行缓存数据提交。");
		}
	}
	
	/**
	 * Type 1 asks for every queued record; type 2 is limited to records not stored today or marked
	 * forced. Exceptions from startService are only printed, so the caller never sees a failure.
	 */
	public static void startSubmitService(Context context, boolean submitAll) {
		try{
			Intent intent = new Intent(context, OfflineCachingService.class);
			if (submitAll) {
				intent.putExtra("type", 1);
			} else{
				intent.putExtra("type", 2);
			}
			context.startService(intent);
		}
		catch(Exception ex){
			ex.printStackTrace();
		}
	}
	
	/**
	 * Only a full submission notifies. Listener exceptions are swallowed so a faulty listener
	 * cannot stop the submission.
	 */
	private void notifyBeforeSubmit(boolean submitAll){
		if(statusListener!= null && submitAll){
			try {
				statusListener.beforeCachingDataSubmit();
			} catch (Exception e) {
				e.printStackTrace();
			}
			
		}
	}
	
	/**
	 * When syncNotice is true the callback runs on the calling thread; when false it is posted to
	 * the main thread. The parameters are final so the anonymous Runnable can capture them.
	 */
	private void notifyDataStatus(final String uid, final String status, boolean syncNotice){
		if(statusListener!= null){
			if(syncNotice) {
				try {
					statusListener.onDataStatusChanged(uid, status);
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				//需要主线程转换
				mainHandler.post(new Runnable(){

					@Override
					public void run() {
						try {
							statusListener.onDataStatusChanged(uid, status);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}});
			}
			
		}
	}
	
	/**
	 * Unlike submitAllCaches, this shows an error toast when the network is unavailable.
	 */
	private void submitSingle(final OfflineInfo info){
		clearStaleSubmitFlag();
		if(submitting) return;
		if (NetworkUtil.isNetworkAvailable(serviceContext)) {
			DebugLog.logInfo("OfflineCachingService", "准备进行单条缓存数据提交。");
			AsyncTask.execute(new Runnable(){
				@Override
				public void run() {
					submitSingleInBackground(info);
				}});
			
		} else {
			CommonTools.showErrorToast(serviceContext, "网络异常");
			if(DebugLog.enabled) DebugLog.logDebug("OfflineCachingService", "网络异常，此次不进行缓存数据提交。");
		}
	}
	
	private void submitAllCaches(final boolean submitAll) {
		clearStaleSubmitFlag();
		if(submitting) return;
		if (NetworkUtil.isNetworkAvailable(serviceContext)) {
			DebugLog.logInfo("OfflineCachingService", "准备进行缓存数据提交。");
			notifyBeforeSubmit(submitAll);//判断是否进行提交前的操作禁用界面功能
			AsyncTask.execute(new Runnable(){
				
				@Override
				public void run() {
					submitInOrder(submitAll);
				}});
		} else {
			if(DebugLog.enabled) DebugLog.logDebug("OfflineCachingService", "网络异常，此次不进行缓存数据提交。");
		}
	}
	
	//判断提交的状态，十分钟之内不能重复提交数据
	private static void clearStaleSubmitFlag() {
		// 600000 ms is ten minutes. Example: if the last submit was at time T, the flag stays set
		// at T+599999 and is cleared at T+600000. Math.abs also clears it if the clock moved back
		// by ten minutes or more. A missing timestamp defaults to 0, so the flag is cleared.
		if(submitting) {
			if(Math.abs(System.currentTimeMillis() - DbEditor.INSTANCE.getLong("offline_lastsubmittime", 0)) >= 600000L) {
				submitting = false;
			}
		}
	}
	
	/**
	 * 缓存离线数据。
	 * @param context 上下文
	 * @param info 离线数据
	 */
	public static void cacheOfflineData(Context context, OfflineInfo info){
		try{
			Intent intent = new Intent(context, OfflineCachingService.class);
			// Type 4 carries the record under "data"; onStartCommand reads it back with
			// getSerializableExtra.
			intent.putExtra("type", 4);
			intent.putExtra("data", info);
			context.startService(intent);
		}
		catch(Exception ex){
			ex.printStackTrace();
		}
	}
	
	private void saveOfflineInfo(OfflineInfo info){
		if(info != null){
			DbOperations.insertReplace(info);//TODO 可能需要进行异步插入，因为在耗时较长的情况下，可能很多地方都需要对offlineinfo数据库进行写操作。
			// Reported synchronously, on the thread running onStartCommand.
			notifyDataStatus(info.getId(), "cache", true);
		}
	}
	
	//单条缓存记录的提交
	private synchronized void submitSingleInBackground(OfflineInfo info){
		// Synchronized on the service, so this method and submitInOrder cannot overlap. The flag
		// and timestamp are written first, so clearStaleSubmitFlag measures from the start of this
		// run.
		submitting = true;
		//全面记录最后提交的时间方便判断重复提交
		DbEditor.INSTANCE.putPromptly("offline_lastsubmittime", System.currentTimeMillis());
		try{
			int status = submitDrafts(info, true);
			// For "errordata" records, submitDrafts returns 1 without notifying anyone, so the
			// status is reported here. Other visible records were already notified inside
			// submitDrafts.
			if(info.isVisible() && "errordata".equals(info.getFlag())){
				if(status == 1) {
					notifyDataStatus(info.getId(), "succ", false);
				} else if(status == 2){
					notifyDataStatus(info.getId(), "break", false);
				} else if(status ==3){
					notifyDataStatus(info.getId(), "fail", false);
				}
			}
		}
		catch(Exception ex){
			DebugLog.logError("OfflineCachingService", "单条离线数据提交时时发生异常");
			ex.printStackTrace();
		}
		finally{
			submitting = false;
		}
	}
	
	/**
	 * 提交一个草稿
	 * @param caches 离线缓存数据
	 * @param isLast   是否为最后一条
	 * @return  1: 操作成功；      2：中断；      3：操作失败
	 */
	private int submitDrafts(OfflineInfo caches, boolean isLast) {
		if(caches == null) {
			DebugLog.logInfo("OfflineCachingService", "submitDrafts start exception:caches=null");
			return 2;
		}
		String id = caches.getId();
		//错误数据直接提交
		if("errordata".equals(caches.getFlag())){
			DebugLog.logInfo("OfflineCachingService", "submitDrafts start with FLAG_ERROR");
			// Error records count as success as soon as postError has been called.
			NetWorkMgr.INSTANCE.postError(id, caches.getFeaturecode(), caches.getJsondata(), true, null);
			return 1;
		}
		else{
			DebugLog.logInfo("OfflineCachingService", "submitDrafts start:" + id);
		}
		
		NetPostMgr.NetWorkParam param = new NetPostMgr.NetWorkParam();
		param.setUrl(caches.getUrl());
		param.setCloudUrl(caches.getCloudurl());
		param.setFileCategory(caches.getFilecategory());
		param.setCode(caches.getModelcode());
		param.setVisible(caches.isVisible());
		param.setShowName(caches.getShowname());
		param.setComments(caches.getComments());
		param.setFileFlag(caches.getFileflag());
		// File records send a single file resolved from getFilenames; all other records send their
		// JSON.
		if(caches.isIsfile()){
			ArrayList<File> files = new ArrayList<File>();
			files.add(CachingMgr.getCacheFile(caches.getFilenames()));
			param.setFiles(files);
		}
		else{
			param.setJson(caches.getJsondata());
		}
		// A null response is treated as an interruption (2). The record is not deleted or marked.
		NetPostMgr.ResponseInfo resp = NetWorkMgr.INSTANCE.postOfflineDataSync(id, param, true);
		if(resp == null){
			if(caches.isVisible()){
				notifyDataStatus(id, "break", false);
			}
			DebugLog.logInfo("OfflineCachingService", "submitDrafts break:" + id);
			return 2;
		}
		// State 1 deletes the cached record. Any other state marks it failed with the server
		// message and returns 3.
		if(resp.getState() == 1){
			//上传成功，删除此条缓存数据
			CachingMgr.deleteOfflineInfo(caches);
			if(caches.isVisible()){
				notifyDataStatus(id, "succ", false);
			}
			DebugLog.logInfo("OfflineCachingService", "submitDrafts succ:" + id);
			return 1;
		}
		else{
			//上传失败，更新缓存数据
			CachingMgr.markFailed(id, resp.getMsg());
			
			if(caches.isVisible()){
				notifyDataStatus(id, "fail", false);
			}
			DebugLog.logInfo("OfflineCachingService", "submitDrafts fail:" + id);
			return 3;
		}
	}
	
	/**
	 * Shares the submitting flag and timestamp protocol with submitSingleInBackground.
	 */
	private synchronized void submitInOrder(boolean submitAll){
		submitting = true;
		//全面记录最后提交的时间方便判断重复提交
		DbEditor.INSTANCE.putPromptly("offline_lastsubmittime", System.currentTimeMillis());
		boolean isAllSuccess = true;
		boolean isBreak = false;
		try{
			int status = 0;
			
			List<OfflineInfo> items = null;
			if(submitAll){
				if(DebugLog.enabled) DebugLog.logDebug("OfflineCachingService", "开始顺序提交所有缓存数据");
				String[] params = new String[] {"cache", "errordata"};
				// Sorted by offlinetime, so the oldest records are sent first.
				items = DbOperations.queryList(OfflineInfo.class, "select * from offlinedatainfo where flag = ? or flag = ? order by offlinetime", params);
			}
			else{
				if(DebugLog.enabled) DebugLog.logDebug("OfflineCachingService", "开始顺序提交非当天入库的缓存数据(包括当天的强制提交数据)");
				String[] params = new String[] {"cache", "errordata", DateUtil.today()};
				// Skips rows whose offlinedate equals DateUtil.today(), unless forcesubmit is '1'.
				items = DbOperations.queryList(OfflineInfo.class, "select * from offlinedatainfo where (flag = ? or flag = ?) and (offlinedate <> ? or forcesubmit = '1') order by offlinetime", params);
			}
			
			// Returning here still runs the finally block. With isAllSuccess true and isBreak
			// false, a full submission reports onComplete(true).
			if(items.isEmpty()){
				DebugLog.logInfo("OfflineCachingService", "无顺序提交的缓存数据。");
				return;
			}
			else{
				int itemCount = items.size();
				int index = 0;
				for(OfflineInfo item:items){
					index++;
					// The index is 1-based, so index == itemCount holds only for the final record.
					status = submitDrafts(item, index == itemCount);
					// An interruption stops the loop, and the remaining records are left for a
					// later run. A failure (3) only records that fact and continues.
					if(status == 2){
						isAllSuccess = false;
						isBreak = true;
						break;
					}
					if(status == 3){
						isAllSuccess = false;//失败则记录，继续提交后续数据
					}
				}
			}
			
		}
		catch(Exception ex){
			// Any exception means the run is reported as not fully successful.
			DebugLog.logError("OfflineCachingService", "顺序提交缓存数据时发生异常");
			ex.printStackTrace();
			isAllSuccess = false;
		}
		finally{
			submitting = false;
			// The listener is copied to a final local so the posted Runnable uses it even if
			// onUnbind later clears the field.
			final CachingDataStatusListener listener = statusListener;
			// Example: statuses 1, 3, 1 leave isAllSuccess false with isBreak false, so
			// onComplete(false) is posted.
			if(isAllSuccess && !isBreak){
				DebugLog.logInfo("OfflineCachingService", "缓存数据顺序提交成功。");
				if(listener != null && submitAll){
					mainHandler.post(new Runnable(){

						@Override
						public void run() {
							listener.onComplete(true);
						}});
					
				}
			}
			else{
				DebugLog.logInfo("OfflineCachingService", "缓存数据部分提交失败。");
				if(listener != null && submitAll){
					mainHandler.post(new Runnable(){

						@Override
						public void run() {
							listener.onComplete(false);
						}});
				}
			}
		}
	}
	
	/**
	 * Called by a bound client after obtaining the service through MyBinder.getService.
	 */
	public void setStatusListener(CachingDataStatusListener mListener) {
		statusListener = mListener;
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		if(DebugLog.enabled) DebugLog.logDebug("OfflineCachingService", "OfflineCachingService onBind");
		return binder;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		//服务启动时，重置状态，避免提交状态标记为true，而没有结束的问题。
		submitting = false;
		if(DebugLog.enabled) DebugLog.logDebug("OfflineCachingService", "OfflineCachingService onCreate");
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		if(DebugLog.enabled) DebugLog.logDebug("OfflineCachingService", "OfflineCachingService onDestroy");
	}
	
	@Override
	public void onRebind(Intent intent) {
		super.onRebind(intent);
		if(DebugLog.enabled) DebugLog.logDebug("OfflineCachingService", "OfflineCachingService onRebind");
	}
	
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if(DebugLog.enabled) DebugLog.logDebug("OfflineCachingService", "OfflineCachingService onStartCommand");
		serviceContext = OfflineCachingService.this;
		// A null intent is only logged; nothing is dispatched.
		if(intent == null){
			DebugLog.logError("OfflineCachingService", "OfflineCachingService异常关闭，重启service时获取的intent为null。");
			
		}
		else{
			// A missing extra yields 0, which falls through to the unknown-type branch.
			int type = intent.getIntExtra("type", 0);
			if(type == 4){
				saveOfflineInfo((OfflineInfo)intent.getSerializableExtra("data"));
			}
			else if(type == 1){
				submitAllCaches(true);
			}
			else if(type == 2){
				submitAllCaches(false);
			}
			else if(type ==3){
				// Type 3 expects the record under "data", the same as type 4.
				submitSingle((OfflineInfo)intent.getSerializableExtra("data"));
			}
			else{
				if(DebugLog.enabled) DebugLog.logDebug("OfflineCachingService", "type类型未知,不执行操作：" + type);
			}
		}
		// The system does not recreate the service after killing it; it restarts only on the next
		// startService.
		return Service.START_NOT_STICKY;
	}
	
	@Override
	public boolean onUnbind(Intent intent) {
		// Clearing the listener stops further callbacks once the client unbinds.
		statusListener = null;
		if(DebugLog.enabled) DebugLog.logDebug("OfflineCachingService", "OfflineCachingService onUnbind");
		return super.onUnbind(intent);
	}
	
	/**
	 * Returns the service instance so a bound client can call setStatusListener.
	 */
	public class MyBinder extends Binder {
		public OfflineCachingService getService() { // 返回当前对象Service，以便调用其公共方法
			return OfflineCachingService.this;
		}
	}
	
	/**
	 *  离线提交数据回调
	 */
	public interface CachingDataStatusListener {
		void beforeCachingDataSubmit();			// 离线数据提交前设置
		void onDataStatusChanged(String id, String status);     //离线数据提交状态接口
		void onException();                     //发送异常
		void onComplete(boolean isSucc);		//顺序提交完成通知
	}

}
