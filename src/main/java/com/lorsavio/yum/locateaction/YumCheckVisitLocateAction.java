/*
 * Judges each location fix taken during an in-progress store visit against the store's coordinates
 * and accumulates how long the visit spent off site. A fix arrives through run or
 * checkVisitLocate, which hands it to the synchronized checkVisitLocateSync on a background
 * thread. That method keeps an error-fix counter and a run start time in DbEditor keys and inserts
 * each bad fix into yum_visit_errorlocate_info with checked 0. A good fix, leave or finishing
 * calls refreshTotalDeviationTime, which either adds the run to the total and marks the rows
 * checked 1, or deletes the unchecked rows. initSubmitErrorLocateList later turns today's checked
 * rows into submission objects, and every step is appended to log.txt, which getLog and clearLog
 * read and delete.
 */
package com.lorsavio.yum.locateaction;

import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.lorsavio.base.AbstractBasicApplication;
import com.lorsavio.database.util.DbEditor;
import com.lorsavio.lib.net.callback.LocationCallback;
import com.lorsavio.lib.tool.database.DbOperations;
import com.lorsavio.locate.bean.LocationInfo;
import com.lorsavio.locate.util.GeoDistanceUtil;
import com.lorsavio.utils.DateUtil;
import com.lorsavio.utils.DebugLog;
import com.lorsavio.utils.FileUtil;
import com.lorsavio.yum.bean.YumStoreInfo;
import com.lorsavio.yum.utils.YumVisitUtils;

import java.io.File;
import java.nio.charset.Charset;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

public class YumCheckVisitLocateAction implements LocationCallback
{
	/**
	 * Also names the external files subdirectory that holds log.txt.
	 */
	private static final String TAG = "YumCheckVisitLocateAction";

	@Override
	public void run(LocationInfo location)
	{
		// A callback fix is never treated as finishing the visit, and no follow-up runnable is
		// posted.
		checkVisitLocate(location, false,null);
	}

	/***
	 * 校验拜访中定位点偏离情况
	 */
	public static void checkVisitLocate(final LocationInfo location, final boolean isFinish,final Runnable runnable)
	{
		// The check runs off the calling thread; because checkVisitLocateSync is synchronized,
		// overlapping fixes cannot interleave their read-increment-write of the error counter.
		AsyncTask.execute(new Runnable()
		{
			@Override
			public void run()
			{
				checkVisitLocateSync(location, isFinish);
				if (runnable != null)
				{
					// The optional runnable is posted to the main looper only after the check has
					// finished, so it can touch UI.
					Handler handler = new Handler(Looper.getMainLooper());
					handler.post(runnable);
				}
			}
		});
	}

	/***
	 * 校验拜访中定位点偏离情况(同步)
	 */
	private static synchronized void checkVisitLocateSync(LocationInfo location, boolean isFinish)
	{
		logToFile(TAG, "开始校验拜访中定位点偏离情况");

		String currvisit_storeid = YumVisitUtils.getStoreId();
		if (TextUtils.isEmpty(currvisit_storeid))
		{
			logToFile(TAG, "当前无拜访中门店,不需要校验");
			return;
		}
		logToFile(TAG, "拜访中门店id:" + currvisit_storeid);

		long leaveStartTime = YumVisitUtils.getStartLeaveTime();
		long nowTime = System.currentTimeMillis();

		// On leave or when finishing, the fix itself is not judged; any open deviation run is
		// settled against nowTime instead.
		if (leaveStartTime > 0 || isFinish)
		{
			logToFile(TAG, (isFinish ? "结束拜访," : "请假中,") + "结算已有偏离时间");

			//请假中或结束拜访,结算已有偏离时间
			refreshTotalDeviationTime(currvisit_storeid, nowTime);
			return;
		}
		logToFile(TAG, "没有请假,验证定位点是否偏离");

		boolean error = false;

		// Stays -1 whenever no distance is computed, and that -1 is what gets stored for
		// failed-fix rows.
		double distance = -1;
		int beginvisit_location_distancelimit = 0;

		/**
		 * 拜访中校验偏离位置点,只校验有位置信息的门店
		 */

		YumStoreInfo info = YumStoreInfo.getStoreWithGuid(currvisit_storeid);

		// A failed fix counts as a deviation even when the store record is missing, because this
		// test comes before the store lookup.
		if (location == null || location.isEmptyLocate())
		{
			//本次定位失败,视为偏离点
			logToFile(TAG, "本次定位失败,为偏离点");
			error = true;

		}
		else if (info == null)
		{
			logToFile(TAG, "未找到门店信息,不校验偏离点:" + currvisit_storeid);
		}
		else
		{
			logToFile(TAG, "拜访中门店名称:" + info.getName());

			String storeLat = info.getLat();
			String storeLng = info.getLon();

			// Empty or "0" coordinates mean the store has no position, so the fix is accepted as
			// not deviating.
			if (TextUtils.isEmpty(storeLat) || TextUtils.isEmpty(storeLng) || storeLat.equals("0") || storeLng.equals("0"))
			{
				//门店没有位置信息,不校验偏离点
				logToFile(TAG, "门店无位置信息,不校验偏离点");
			}
			else
			{
				JSONObject properties = DbEditor.INSTANCE.getJson("mobile_store_properties");
				if (properties == null)
				{
					//配置项为空,不校验偏离点
					logToFile(TAG, "偏离点校验配置为空,不校验偏离点");
				}
				else
				{
					String lat = location.getLat();
					String lng = location.getLng();

					distance = GeoDistanceUtil.distanceFromStrings(lat, lng, storeLat, storeLng);

					String locationType = location.getType();
					String locationAddress = location.getAddress();
					// Only the "Wifi定位" type uses the wifi limit; every other type uses the GPS
					// limit. A missing key reads as 0, and a limit of 0 or less turns the check
					// off. For example, with a GPS limit of 500 a distance of 620.5 is an error.
					if ("Wifi定位".equals(locationType))
					{
						//wifi定位
						beginvisit_location_distancelimit = properties.getIntValue("distancelimit_beginvisit_wifi");
					}
					else
					{
						//gps定位
						beginvisit_location_distancelimit = properties.getIntValue("distancelimit_beginvisit_gps");
					}

					if (beginvisit_location_distancelimit > 0 && distance > beginvisit_location_distancelimit)
					{
						error = true;
					}

					logToFile(TAG, "lat:" + lat);
					logToFile(TAG, "lng:" + lng);
					logToFile(TAG, "addr:" + locationAddress);
					logToFile(TAG, "storeLat:" + storeLat);
					logToFile(TAG, "storeLng:" + storeLng);
					logToFile(TAG, "定位类型:" + locationType + ",与门店距离:" + distance + ",偏离判定距离:" + beginvisit_location_distancelimit);
				}

			}

		}

		if (error)
		{
			// The counter lives in DbEditor, so a run of bad fixes carries across separate calls;
			// only the first error of a run stamps the start time, and later ones leave it
			// untouched.
			int currvisit_errorlocate_num = DbEditor.INSTANCE.getInt("{currvisit_errorlocate_num}", 0);
			currvisit_errorlocate_num++;

			DbEditor.INSTANCE.put("{currvisit_errorlocate_num}", currvisit_errorlocate_num);
			if(currvisit_errorlocate_num==1)
			{
				//首次偏离
				DbEditor.INSTANCE.put("{currvisit_deviationtime_start}", nowTime);
				logToFile(TAG, "定位首次偏离,刷新本次偏离开始时间:" + nowTime);
			}
			else
			{
				logToFile(TAG, "偏离点个数:" + currvisit_errorlocate_num);
			}

			DbEditor.INSTANCE.commit();

			// The cast truncates the distance, so 620.9 is stored as 620.
			refreshErrorLocateList(currvisit_storeid, location, (int) distance);
			logToFile(TAG, "当前总偏离时长:" + DbEditor.INSTANCE.getLong("{currvisit_deviationtime_total}", 0L));
		}
		else
		{
			// A fix that passes or cannot be verified closes any open deviation run.
			refreshTotalDeviationTime(currvisit_storeid, nowTime);
		}
	}

	/**
	 * 获取日志文件内容
	 */
	public static String getLog()
	{
		// Returns an empty string if storage is not mounted, the directory or the file contents
		// are null, or any exception is thrown.
		String logs = "";

		try
		{
			if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
			{
				File log_dir = AbstractBasicApplication.app.getExternalFilesDir(TAG);
				if(log_dir==null)
				{
					return logs;
				}

				File logFile = new File(log_dir, "log.txt");

				byte[] data = FileUtil.readBytes(logFile);
				if (data == null)
				{
					return logs;
				}

				logs = new String(data, Charset.forName("UTF-8"));
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		return logs;
	}

	/**
	 * 清空日志文件
	 */
	public static void clearLog()
	{
		try
		{
			if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
			{
				File log_dir = AbstractBasicApplication.app.getExternalFilesDir(TAG);
				if(log_dir==null)
				{
					return ;
				}
				File logFile = new File(log_dir, "log.txt");
				FileUtil.deleteFile(logFile);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

	}

	/**
	 * 将拜访中偏离位置信息添加到提交informs中
	 */
	public static void initSubmitErrorLocateList(JSONArray informs,String store_guid,String vis_guid)
	{
		// Only today's rows for this store that refreshTotalDeviationTime has marked checked 1 are
		// sent, ordered by their time string.
		List<Map<String,String>> results = DbOperations.queryMaps("select * from yum_visit_errorlocate_info where date = ? and storeid = ? and checked = 1 order by time",new String[]{DateUtil.today(),store_guid});
		// Falls back to an empty employee id when no user id is stored.
		String emp_guid = DbEditor.INSTANCE.getString("userGuid", "");

		for(Map<String,String> result : results)
		{
			JSONObject inform = new JSONObject();
			inform.put("emp_guid",emp_guid);
			inform.put("vis_guid",vis_guid);
			inform.put("store_guid",store_guid);
			inform.put("locate_type",result.get("type"));
			inform.put("failure_reason",result.get("reason"));
			inform.put("lng",result.get("lng"));
			inform.put("lat",result.get("lat"));
			inform.put("address",result.get("addr"));
			inform.put("deviation_distance",result.get("distance"));
			inform.put("loc_time",result.get("time"));
			informs.add(inform);
		}

	}

	/**
	 * 追加一行带时间的日志到外部存储的日志文件
	 */
	private static void logToFile(String tag, String content)
	{
		// Logcat output depends on DebugLog.enabled, but the file write happens whenever external
		// storage is mounted.
		if (content == null)
		{
			return;
		}

		if (DebugLog.enabled)
		{
			Log.d(tag, content);
		}

		Calendar calendar = Calendar.getInstance();
		int year = calendar.get(Calendar.YEAR);
		int month = calendar.get(Calendar.MONTH) + 1;
		int day = calendar.get(Calendar.DATE);

		int hour = calendar.get(Calendar.HOUR_OF_DAY);
		int minute = calendar.get(Calendar.MINUTE);
		int second = calendar.get(Calendar.SECOND);

		// Fields are not zero-padded, so 5 seconds appears as "5" rather than "05".
		String time_str = year + "-" + month + "-" + day + "   " + hour + ":" + minute + ":" + second;

		String fileContent = time_str + "  " + content + "\r\n";

		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
		{

			File log_dir = AbstractBasicApplication.app.getExternalFilesDir(TAG);
			if(log_dir==null)
			{
				return ;
			}

			File logFile = new File(log_dir, "log.txt");

			try
			{
				if (!logFile.exists())
				{
					logFile.createNewFile();
				}

				FileUtil.appendString(logFile, fileContent);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}

	/**
	 * 记录拜访中偏离位置点信息
	 */
	private static void refreshErrorLocateList(String visitid, LocationInfo location, int distance)
	{
		String reason;
		// A failed fix records its error code, or "未知" when there is none; a valid fix that got
		// here is recorded as a deviated point.
		if (location == null || location.isEmptyLocate())
		{
			String errorcode = location == null ? null : location.getErrorCodeStr();
			if (TextUtils.isEmpty(errorcode))
			{
				errorcode = "未知";
			}
			reason = "定位失败:" + errorcode;
		}
		else
		{
			reason = "定位点偏离";
		}

		String date = DateUtil.today();
		String time = DateUtil.nowDateTime();

		String type = location == null ? "" : location.getType();
		String lat = location == null ? "" : location.getLat();

		String sql = "insert into yum_visit_errorlocate_info (date,storeid,lng,lat,addr,type,distance,reason,time,checked) values (?,?,?,?,?,?,?,?,?,'0')";

		// With a null location, lng, lat, addr and type are stored as empty strings. Rows start
		// with checked 0 and stay pending until the run qualifies.
		DbOperations.execSql(sql,new Object[]{date,visitid,(location == null ? "" : location.getLng()), lat, (location == null ? "" : location.getAddress()), type, distance, reason, time});

	}

	/**
	 * 刷新总偏离时长
	 */
	private static void refreshTotalDeviationTime(String currvisit_storeid, long nowTime)
	{
		String date = DateUtil.today();

		long beginTime = DbEditor.INSTANCE.getLong("{currvisit_deviationtime_start}", 0L);
		int currvisit_errorlocate_num = DbEditor.INSTANCE.getInt("{currvisit_errorlocate_num}", 0);
		long currvisit_deviationtime_total = DbEditor.INSTANCE.getLong("{currvisit_deviationtime_total}", 0L);

		// Only a run of at least three error fixes counts toward the total. For example, a run
		// started at 1000000 ms that ends at 1600000 ms with a count of 3 adds 600000 ms, and
		// Math.abs keeps the added amount non-negative.
		if (beginTime > 0 && currvisit_errorlocate_num >= 3)
		{
			//现在定位正常,统计
			currvisit_deviationtime_total += Math.abs(nowTime - beginTime);

			DbEditor.INSTANCE.put("{currvisit_deviationtime_total}", currvisit_deviationtime_total);
			// Start time and counter are reset, so the next bad fix begins a new run.
			DbEditor.INSTANCE.put("{currvisit_deviationtime_start}", 0);
			DbEditor.INSTANCE.put("{currvisit_errorlocate_num}", 0);
			DbEditor.INSTANCE.commit();

			//将该拜访的偏离位置点都标记位可提交

			String sql = "update yum_visit_errorlocate_info set checked='1' where date = ? and storeid = ?";

			// Marks every one of today's rows for this store as submittable, including rows that
			// were already checked.
			DbOperations.execSql(sql,new Object[]{date, currvisit_storeid});

			logToFile(TAG, "检验结果:恢复成不偏离,偏离点个数大于等于3,刷新总偏离时长(" + currvisit_deviationtime_total + ")");
		}
		else
		{
			//清理偏离开始时间
			if (beginTime > 0)
			{
				// The run start is cleared even when it is too short to count.
				DbEditor.INSTANCE.putPromptly("{currvisit_deviationtime_start}", 0);
			}

			if (currvisit_errorlocate_num > 0)
			{
				//将该拜访的无效偏离位置点全部删除

				String sql = "delete from yum_visit_errorlocate_info where date = ? and storeid = ? and checked = 0";

				// A run shorter than three fixes is discarded: for example, two errors followed by
				// a good fix delete both pending rows and add no time.
				DbOperations.execSql(sql,new Object[]{date, currvisit_storeid});

				DbEditor.INSTANCE.putPromptly("{currvisit_errorlocate_num}", 0);

				logToFile(TAG, "检验结果:恢复成不偏离,偏离点个数不足,不进行计算");
			}
			else
			{
				logToFile(TAG, "检验结果:保持不偏离");
			}
		}

		// In the discard branch this is the unchanged stored total.
		logToFile(TAG, "当前总偏离时长:" + currvisit_deviationtime_total);
	}
}
