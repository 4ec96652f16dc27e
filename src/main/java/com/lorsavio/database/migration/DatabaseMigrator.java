/*
 * Runs database creation and upgrade steps through migration classes named in a raw JSON config,
 * each built by reflection with its no-argument constructor. Every run reloads the config, makes
 * fresh instances, and calls them in array order.
 */
package com.lorsavio.database.migration;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.alibaba.fastjson.JSONArray;
import com.lorsavio.database.R;
import com.lorsavio.utils.RawJsonLoader;

import java.util.ArrayList;
import java.util.List;

public class DatabaseMigrator {
	// Instantiates the classes whose names are listed in raw/databasecfg
	private static List<DbMigration> loadMigrations(Context context) {
		List<DbMigration> migrationList = new ArrayList<>();
		
		JSONArray ja = RawJsonLoader.loadJsonArray(context, R.raw.databasecfg);
		for (int i=0; i<ja.size(); i++) {
			String className = ja.getString(i);
			if (null == className) continue;
			try {
				Class<?> clazz = Class.forName(className);
				if (null != clazz) {
					DbMigration instance = (DbMigration)clazz.getConstructor().newInstance();
					migrationList.add(instance);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return migrationList;
	}

	public static void runOnCreate(Context context, SQLiteDatabase db) {
		List<DbMigration> list = loadMigrations(context);
		for (DbMigration instance : list) {
			if (null != instance) {
				instance.onCreate(db);
			}
		}
	}

	public static void runOnUpgrade(Context context, SQLiteDatabase db, int oldVersion, int newVersion) {
		List<DbMigration> list = loadMigrations(context);
		for (DbMigration instance : list) {
			if (null != instance) {
				instance.onUpgrade(db, oldVersion, newVersion);
			}
		}
	}
}
