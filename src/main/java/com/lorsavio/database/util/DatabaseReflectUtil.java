/*
 * Turns an object whose class carries @DatabaseTable into a DbModelData by reading its
 * @DatabaseField fields through reflection, and reads or writes single field values.
 * createModelData runs in one of two modes. With no insert type it records column and property
 * names for queries. With an insert type it skips read-only fields, gathers each column's current
 * value and builds a parameterised insert statement whose placeholders line up with that value
 * array. setFieldValue converts a text value to the field's type before assigning it.
 */
package com.lorsavio.database.util;

import android.text.TextUtils;

import com.lorsavio.database.annotation.DatabaseField;
import com.lorsavio.database.annotation.DatabaseTable;
import com.lorsavio.database.bean.DbModelData;
import com.lorsavio.utils.StringUtils;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * 数据库反射工具类
 */
public class DatabaseReflectUtil {

	/**
	 * 根据实体获取该实体的注解信息生成对应的DbModelData对象
	 */
	private static DbModelData createModelData(Object model, Integer insertType) {
		DbModelData modelData = new DbModelData();
		// 获取模型类
		Class<?> clazz = model.getClass();
		DatabaseTable table = clazz.getAnnotation(DatabaseTable.class);
		// Returns null when the class lacks @DatabaseTable, so callers of both package-level
		// creators must check the result for null.
		if (table == null) {
			return null;
		}
		modelData.setTabName(table.tableName());

		List<String> columnList = new ArrayList<String>();
		List<String> obList = new ArrayList<String>();
		List<Object> valueList = new ArrayList<Object>();
		// getDeclaredFields covers only fields declared on this class, not inherited ones. The
		// column, property and value lists are filled in field order, so index i refers to the
		// same field in each list.
		Field[] fields = clazz.getDeclaredFields();
		for (Field field : fields) {
			DatabaseField databaseField = field.getAnnotation(DatabaseField.class);
			if (databaseField == null) {
				continue;
			}
			String name = field.getName();
			String columnName = databaseField.columnName();
			if (TextUtils.isEmpty(columnName)) {
				columnName = name;
			}
			// Query mode keeps read-only fields and collects names only, so valueList stays empty
			// and no SQL is built.
			if (insertType == null) {
				columnList.add(columnName);
				obList.add(name);
				continue;
			}
			// Insert mode leaves obList empty and drops readOnly fields from both the columns and
			// the values.
			if(databaseField.readOnly()){
				continue;
			}
			
			columnList.add(columnName);
			valueList.add(getFieldValue(model, field));
		}
		modelData.setTableFieldNames(columnList);
		modelData.setPropFieldNames(obList);
		modelData.setValueArray(valueList.toArray());
		if (insertType != null) {
			modelData.setInsertSql(buildInsertSql(modelData.getTabName(), insertType, columnList));
		}
		return modelData;
	}

	static DbModelData createInsertModelData(Object model, int insertType) {
		return createModelData(model, insertType);
	}

	private static String buildInsertSql(String tableName, int insertType, List<String> columnFields) {
		StringBuilder sb = new StringBuilder();
		// Example: type 3 with columns [id, name] on table t gives "insert or replace into t
		// (id,name) values (?,?);". Any value other than 2 or 3 yields a plain insert.
		if (insertType == 3) {
			sb.append("insert or replace into ");
		} else if (insertType == 2) {
			sb.append("insert or ignore into ");
		} else {
			sb.append("insert into ");
		}

		sb.append(tableName);
		sb.append(" (");
		sb.append(joinColumns(columnFields, false));
		sb.append(") ");
		sb.append("values (");
		sb.append(joinColumns(columnFields, true));
		sb.append(");");
		return sb.toString();
	}

	static DbModelData createQueryModelData(Object model) {
		return createModelData(model, null);
	}

	private static String joinColumns(List<String> columnFields, boolean isValue) {
		StringBuilder sb = new StringBuilder();
		for (String column : columnFields) {
			if (isValue) {
				sb.append("?,");
			} else {
				sb.append(column);
				sb.append(",");
			}
		}

		// Drops the trailing comma. An empty column list leaves the builder empty, so the result
		// is the empty string.
		if (sb.length() > 0) {
			sb.deleteCharAt(sb.length() - 1);
		}
		return sb.toString();
	}

	/**
	 * 获取属性的值
	 */
	public static Object getFieldValue(Object model, Field field) {
		// On a reflection failure the trace is printed and null is returned, which looks the same
		// as a field that holds null.
		try {
			field.setAccessible(true);
			return field.get(model);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * 给对象的某个属性赋值
	 */
	public static void setFieldValue(Object model, String field, String value)
			throws NoSuchFieldException, IllegalAccessException,
			IllegalArgumentException {
		// A null or empty value leaves the field unchanged rather than clearing it.
		if (StringUtils.isEmpty(value)) {
			return;
		}
		Field f = model.getClass().getDeclaredField(field);
		f.setAccessible(true);
		// 获取字段的类型
		Class<?> cls = f.getType();
		if (cls.isEnum()) {
			f.set(model, Enum.valueOf(f.getType().asSubclass(Enum.class),
					value));
			return;
		}
		// Class.toString gives "int" for a primitive and "class java.lang.Integer" for the boxed
		// type, so each branch matches both forms.
		String type = cls.toString();
		if ("int".equals(type) || "class java.lang.Integer".equals(type)) {
			f.set(model, Integer.parseInt(value));
		} else if ("boolean".equals(type) || "class java.lang.Boolean".equals(type)) {
			// "1" and "0" map to true and false. Anything else goes through Boolean.parseBoolean,
			// which yields true only for "true" in any letter case.
			if ("1".equals(value)) {
				f.set(model, true);
			} else if ("0".equals(value)) {
				f.set(model, false);
			} else {
				f.set(model, Boolean.parseBoolean(value));
			}
		} else if ("double".equals(type)
				|| "class java.lang.Double".equals(type)) {
			f.set(model, Double.parseDouble(value));
		} else if ("float".equals(type)
				|| "class java.lang.Float".equals(type)) {
			f.set(model, Float.parseFloat(value));
		} else if ("long".equals(type) || "class java.lang.Long".equals(type)) {
			f.set(model, Long.parseLong(value));
		} else {
			f.set(model, value);
		}
	}
}
