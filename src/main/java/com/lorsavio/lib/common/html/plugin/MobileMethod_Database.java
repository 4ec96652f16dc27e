/*
 * Exposes database calls to page JavaScript through WebView interface methods. Each method logs
 * the call, turns its JSON or string arguments into SQL text plus bound values, and hands them to
 * DbOperations. Query results go back to the page as JSON strings built by JsonUtils. Write calls
 * return the boolean from DbOperations, or false when the input JSON cannot be parsed.
 */
package com.lorsavio.lib.common.html.plugin;

import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.lorsavio.lib.tool.BaseActivity;
import com.lorsavio.lib.tool.database.DbOperations;
import com.lorsavio.utils.DebugLog;
import com.lorsavio.utils.JsonUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class MobileMethod_Database
{
	private BaseActivity activity;
	private WebView webView;
	
	public MobileMethod_Database(BaseActivity activity,WebView wv)
	{
		this.activity=activity;
		this.webView=wv;
	}
	
	/**
	 * Expects a JSON array of objects, each with a "sql" string and a "value" array. For example,
	 * [{"sql":"...","value":[1,"a"]}] yields one SQL entry and an Object[] of length 2 at the same
	 * index. A missing key or a non-object element throws, and the whole batch is then rejected
	 * with false before DbOperations is called.
	 */
	@JavascriptInterface
	public boolean execMultiSqls(String json)
	{
		DebugLog.logInfo("MobileMethod_Database", "execMultiSqls");
		
		List<String> sqls=new ArrayList<String>();
		List<Object[]> values=new ArrayList<Object[]>();
		
		try {
			JSONArray jarry=new JSONArray(json);
			int size=jarry.length();
			for(int i=0;i<size;i++)
			{
				JSONObject jobj=(JSONObject) jarry.opt(i);
				String sql=jobj.getString("sql");
				sqls.add(sql);
				
				JSONArray jvarry=jobj.getJSONArray("value");
				int vsize=jvarry.length();
				Object[] vv=new Object[vsize];
				for(int j=0;j<vsize;j++)
				{
					// Values keep the types org.json gives them, such as Integer, String, Boolean
					// or JSONObject.NULL, and are not converted to strings.
					vv[j]=jvarry.get(j);
				}
				values.add(vv);
			}
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		return DbOperations.execMultiSqls(sqls,values);
	}
	
	/**
	 * Bound values arrive as strings, and the list of row maps from queryMaps is serialized to a
	 * JSON string for the page.
	 */
	@JavascriptInterface
	public String execQuery(String sql,String[] vstrs)
	{
		DebugLog.logInfo("MobileMethod_Database", "execQuery");
		return JsonUtils.toJsonString(DbOperations.queryMaps(sql,vstrs));
	}
	
	/**
	 * Runs one SQL statement with several parameter rows. The input looks like
	 * {"sql":"...","values":[[...],[...]]}, so two inner arrays give two Object[] entries for the
	 * same sql. Any parse failure returns false without touching the database.
	 */
	@JavascriptInterface
	public boolean execSimpleMultiSqls(String json)
	{
		DebugLog.logInfo("MobileMethod_Database", "execMultiSqls");
		
		String sql=null;
		List<Object[]> values=new ArrayList<Object[]>();
		
		try {
			JSONObject jobj=new JSONObject(json);
			sql=jobj.getString("sql");
			JSONArray jarry=jobj.getJSONArray("values");
			int size=jarry.length();
			for(int i=0;i<size;i++)
			{
				JSONArray jvarry=(JSONArray) jarry.opt(i);
				int vsize=jvarry.length();
				Object[] vv=new Object[vsize];
				for(int j=0;j<vsize;j++)
				{
					vv[j]=jvarry.get(j);
				}
				values.add(vv);
			}
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		return DbOperations.execSimpleMultiSqls(sql, values);
	}
	
	@JavascriptInterface
	public boolean execSql(String sql,String[] vstrs)
	{
		DebugLog.logInfo("MobileMethod_Database", "execSql");
		return DbOperations.execSql(sql, vstrs);
	}
	
	/**
	 * Serializes the single-row map from getUniqueMap as JSON.
	 */
	@JavascriptInterface
	public String getUniqueResult(String sql,String[] vstrs)
	{
		DebugLog.logInfo("MobileMethod_Database", "getUniqueResult");
		return JsonUtils.toJsonString(DbOperations.getUniqueMap(sql, vstrs));
	}
}
