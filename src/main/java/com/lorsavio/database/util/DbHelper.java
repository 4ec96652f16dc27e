/*
 * Holds a single process-wide SQLiteOpenHelper whose file name and version come from a
 * DatabaseInfo, and hands creation and upgrade to DatabaseMigrator. getInstance creates the helper
 * once, and close clears it so that the next getInstance builds a new one. The class also wires a
 * debug-only button that copies a database file to external storage on a background thread.
 */
package com.lorsavio.database.util;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.view.View;

import com.lorsavio.base.AbstractBasicApplication;
import com.lorsavio.base.click.DebouncedClickListener;
import com.lorsavio.base.util.CommonTools;
import com.lorsavio.database.migration.DatabaseInfo;
import com.lorsavio.database.migration.DatabaseMigrator;
import com.lorsavio.utils.DebugLog;
import com.lorsavio.utils.FileUtil;

import java.io.File;
import java.lang.ref.WeakReference;

public class DbHelper extends SQLiteOpenHelper {
	/**
	 * The reference is weak so the helper does not keep a context alive; getContext falls back to
	 * the application object once it is cleared.
	 */
	private WeakReference<Context> contextRef;
	private DatabaseInfo config;
	private static DbHelper instance;

	private DbHelper(Context context, DatabaseInfo config) {
		// With no config, the file is innerData.db at version 1; otherwise the config's
		// getTableName result is used as the file name.
		super(context, config==null ? "innerData.db": config.getTableName(), null, config==null?1:config.getVersion());
		contextRef = new WeakReference<>(context);
		this.config = config;
	}
	
	public static void closeInstance() {
        if (null != instance) {
            instance.close();
        }
	}
	
	private Context getContext() {
		if(contextRef == null) return AbstractBasicApplication.app;
		Context mContext = contextRef.get();
		if(mContext == null) return AbstractBasicApplication.app;
		return mContext;
	}
	
	/**
	 * Only the first call's config is used; later calls return the existing helper and ignore
	 * their arguments until close resets it.
	 */
	public static synchronized DbHelper getInstance(Application app, DatabaseInfo config) {
		if(instance == null){
			synchronized (DbHelper.class) {
				if(instance == null){
					instance = new DbHelper(app.getApplicationContext(), config);
				}
			}
		}
		return instance;
	}
	
	private String getLogTag() {
		if (config == null) return "DatabaseHelper";
		return config.getTag();
	}
	
	public static void bindExportButton(final Activity context, final String dbName, View viewToExport) {
		// Without the debug flag file, the view is left as it is and gets no listener.
		if (DebugLog.hasDebugFlagFile()) {
			viewToExport.setVisibility(View.VISIBLE);
			viewToExport.setOnClickListener(new DebouncedClickListener() {
				@Override
				public void onNoDoubleClick(View v) {
					new Thread(new Runnable() {
						@Override
						public void run() {
							// The copy runs off the main thread and writes dbName under the SD
							// card path; each toast is posted back through runOnUiThread because
							// Toast needs a Looper thread.
							if (FileUtil.copyFile(context.getDatabasePath(dbName), new File(CommonTools.getSdCardPath() + File.separator + dbName))) {
								context.runOnUiThread(new Runnable() {
									@Override
									public void run() {
										CommonTools.showToast(context, "导出数据库成功。", 1);
									}
								});
							}
							else {
								context.runOnUiThread(new Runnable() {
									@Override
									public void run() {
										CommonTools.showToast(context, "导出数据库失败！", 2);
									}
								});
							}
						}
					}).start();
				}
			});
		}
	}

	@Override
	public void close() {
		super.close();
		// Clearing the static lets getInstance open a fresh helper, possibly with another config.
		instance = null;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
        // Exceptions are logged and rethrown, so a failed migration stops the open. The
        // database is not recorded at the new version.
        try {
            DebugLog.logInfo(getLogTag(), "DatabaseHelper onCreate");
            DatabaseMigrator.runOnCreate(getContext(), db);
        } catch (Exception e) {
        	e.printStackTrace();
        	DebugLog.logException(getLogTag(), "DatabaseHelper onCreate Exception", e);
        	throw new RuntimeException(e);
        }
	}
	
	@Override
	public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// This only logs, replacing the base class behaviour of throwing, so a stored version
		// newer than the configured one still opens.
		DebugLog.logError(getLogTag(), "DatabaseHelper onDowngrade from " + oldVersion + " to " + newVersion);
	}
	
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        try {
        	String tag = getLogTag();
            DebugLog.logInfo(tag, "DatabaseHelper onUpgrade");
            DebugLog.logInfo(tag, "oldVersion = " + oldVersion);
            DebugLog.logInfo(tag, "newVersion = " + newVersion);
            // Every migration receives both versions and decides for itself which steps apply.
            DatabaseMigrator.runOnUpgrade(getContext(), db, oldVersion, newVersion);
        } catch (Exception e) {
        	e.printStackTrace();
        	DebugLog.logException(getLogTag(), "DatabaseHelper onUpgrade Exception", e);
        	throw new RuntimeException(e);
        }
	}
}
