/*
 * Static helpers fetch content over HTTP through OkHttpMgr and either save it to a file, copy it
 * to a caller's stream, decode it as a Bitmap or read it as a String; two more build server URLs
 * from the application's base URL and tenant id. The file paths share one sequence: create the
 * parent directory, keep or replace an existing file, stream the body through fetchToFile, and in
 * finally delete the file whenever the result is still false. Most methods catch exceptions and
 * log them, returning null or false instead.
 */
package com.lorsavio.lib.tool.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.lorsavio.lib.tool.BaseApplication;
import com.lorsavio.net.util.OkHttpMgr;
import com.lorsavio.utils.DebugLog;
import com.lorsavio.utils.FileUtil;
import com.lorsavio.utils.StringUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class DownloadUtil {

	/**
	 * The target name is fileName when given, otherwise the URI's last path segment; an existing
	 * file counts as success and no request is made.
	 */
	public static String downloadUriToDir(Uri uri, String toDir, String fileName){

		File file;
		if(fileName != null){
			file = new File(toDir + File.separator + fileName);
		}else{
			file = new File(toDir + File.separator + uri.getLastPathSegment());
		}
		// A mkdirs failure is only logged; opening the file for writing later then throws and is
		// caught below.
		if (!file.getParentFile().exists()) {
			log("mkdir:" + file.getParentFile().getAbsolutePath());
			if (!file.getParentFile().mkdirs()) {
				log("download mkdirs fail");
			}			
		}

		boolean result = false;
		try {
				if (file.exists()) { 
					if(DebugLog.enabled)
						log("file is already exist and need not update:" + file.getAbsolutePath());
					result = true;
				}else{
					result = downloadToFileDefault(uri.toString(), file);
					if(DebugLog.enabled)
						log("download file " + result + ":" + file.getAbsolutePath());
				}
			return file.getPath();
		} catch (Exception e) {
			e.printStackTrace();
			if(DebugLog.enabled)
				log("download failed \n" + e.toString());
		}finally{
			// Runs after both success and exception, removing a partial or empty file whenever
			// result is false; if delete itself throws, deleteOnExit is used instead.
			try{
				if(!result && file.exists())
					file.delete();
				
			}catch(Exception e){
				e.printStackTrace();
				file.deleteOnExit();
			}
		}
		return null;
	}
	/**
	 * 下载单个文件
	 * @param url 文件网络地址
	 */
	public static String downloadUrlToDir(String url, String toDir, String fileName) {
		DebugLog.logInfo("Download", "downloading from:" + url);
		Uri uri = Uri.parse(url);
		return downloadUriToDir(uri, toDir, fileName);
	}
	
	/**
	 * Keeps an existing file; the update variant deletes and refetches it, and both pass 20 and 40
	 * as the connect and read timeouts.
	 */
	public static boolean downloadToFile(String url, File toFile) {
		return downloadToFileWithUpdate(url, toFile, false);
	}
	public static boolean downloadToFileWithUpdate(String url, File toFile, boolean isUpdate) {
		return downloadToFileWithTimeout(url,toFile,isUpdate,20,40);
	}
	
	
	public static boolean downloadToFileWithTimeout(String url, File tofile, boolean isUpdate, int connectTime, int readTime) {
		DebugLog.logInfo("Download", "downloading from:" + url);
		Uri uri = Uri.parse(url);
		if (!tofile.getParentFile().exists()) {
			log("mkdir:" + tofile.getParentFile().getPath());
			if (!tofile.getParentFile().mkdirs()) {
				log("download mkdirs fail");
			}			
		}

		boolean result = false;
		try {
			if(!isUpdate){
				if (tofile.exists()) { 
					if(DebugLog.enabled)
						log("file is already exist and need not update:" + tofile.getPath());
					// result is set before returning so the finally block does not delete the
					// existing file.
					result = true;
					return true;
				}
			}else{
				// Deleting first means fetchToFile writes a new file rather than reporting the
				// stale one.
				if(tofile.exists())
					FileUtil.deleteFile(tofile);
			}
			result = fetchToFile(uri.toString(), tofile,connectTime,readTime);
			if(DebugLog.enabled)
				log("download file " + result + ":" + tofile.getPath());
			return result;
		} catch (Exception e) {
			e.printStackTrace();
			if(DebugLog.enabled)
				log("download failed \n" + e.toString());
		}finally{
			try{
				if(!result && tofile.exists())
					tofile.delete();
				
			}catch(Exception e){
				e.printStackTrace();
				tofile.deleteOnExit();
			}
		}
		return false;		
	}
	/**
	 * Returns null when no stream is opened, when decoding fails or on any exception.
	 */
	public static Bitmap downloadBitmap(String picUrl) {
		Bitmap bm = null;
        try {
        	InputStream stream = OkHttpMgr.getTimeoutInstance(5L,10L).getInputStream(picUrl, null);
            if(stream != null) {
            	try {
            		bm = BitmapFactory.decodeStream(stream);
            	} finally {
            		stream.close();
            	}
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bm;

		
	}
	
	/**
	 * Copies the body to ouputStream through 8192-byte buffers; true only if at least one byte
	 * arrived.
	 */
	public static boolean downloadToStream(String url, OutputStream ouputStream) {
		InputStream stream;
		BufferedInputStream input = null;
		BufferedOutputStream bos = null;
		try {
			stream = OkHttpMgr.getTimeoutInstance(5L,10L).getInputStream(url, null);
			if(stream == null){
				return false;
			}
			input = new BufferedInputStream(stream,8192);
			int resultLength = 0;	
            bos = new BufferedOutputStream(ouputStream,8192);
            int data = 0;
            
            while ((data = input.read()) != -1) {
                resultLength++;

                bos.write(data);
            }
            return resultLength > 0;
		} catch (IOException e) {
			e.printStackTrace();
		}finally{
			try {
				// Closing bos also closes the caller's ouputStream, so it cannot be written to
				// after this call.
				if(bos != null)
					bos.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			try {
				if(input != null)
					input.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return false;
	}

	/**
	 * For tenant T, picPath "a" and picName "b.jpg" this builds
	 * "sfa/oss/mobi/download.mvc?key=T/a/b.jpg" and joins it to the base URL.
	 */
	public static String getOssDownloadUrl(String picPath,String picName){
		StringBuilder sbUrl = new StringBuilder();
		sbUrl.append("sfa/oss/mobi/download.mvc");
		sbUrl.append("?key=");
		sbUrl.append(BaseApplication.getTenantId());
		sbUrl.append("/");
		sbUrl.append(picPath);
		sbUrl.append("/");
		sbUrl.append(picName);

		return StringUtils.joinUrl(BaseApplication.getBaseUrl(), sbUrl.toString());
	}

	private static boolean downloadToFileDefault(String fileUrl, File toFile)
			throws Exception {
		return fetchToFile(fileUrl, toFile,20,40);
	}
	private static boolean fetchToFile(String fileUrl, File toFile, int connectTime, int readTime)
			throws Exception {
		if(DebugLog.enabled)
			log("getDataSource start");
	    // Only the file paths encode the URL before the request; the stream, Bitmap and String
	    // helpers send it as given.
	    fileUrl = StringUtils.encodeUrl(fileUrl, "utf-8");
	    boolean ret= false;
	    InputStream accessInputStream = OkHttpMgr.getTimeoutInstance(connectTime,readTime).getInputStream(fileUrl, null);
		if (accessInputStream != null) {
			FileOutputStream fo = null;
			int resultLength = 0;
			try {
				fo = new FileOutputStream(toFile);
				byte[] readBuf = new byte[1024*4];
				int length = -1;
				// Reads 4 KB at a time until read returns 0 or -1; resultLength counts bytes so an
				// empty body yields false.
				while ((length = accessInputStream.read(readBuf)) > 0) {
					resultLength += length;
					fo.write(readBuf, 0, length);
				}
				fo.flush();
			} finally {
				// The input is closed first, and the nested finally still closes the file even if
				// that close throws.
				try {
					accessInputStream.close();
				} finally {
					if (fo != null)
						fo.close();
				}
			}
			if(resultLength > 0)
				ret = true;
	    } else {
	    	DebugLog.logInfo("Download", "getDataSource openConnection error-->url:" + fileUrl);
	    }
		return ret;
	}




	private static void log(String msg) {
		DebugLog.logDebug("Download", msg);
	}

	public static String getH5FormFileUrl(String key) {
		String fileUrl = StringUtils.joinUrl(BaseApplication.getBaseUrl(),"data-service/h5-form/" +
				"biz/get-file?tenant_id=" + BaseApplication.getTenantId() + "&key=" + key);
		return fileUrl;
	}

	/**
	 * Buffers the whole body in memory and returns null if no stream opens or any step throws.
	 */
	public static String downloadString(String url) {
		try {
			InputStream accessInputStream = OkHttpMgr.getTimeoutInstance(10L, 10L).getInputStream(url, null);
			if (accessInputStream == null) return null;
			BufferedInputStream bis = new BufferedInputStream(accessInputStream);
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			byte[] buf = new byte[1024];
			int readLen;
			try {
				while ((readLen = bis.read(buf)) != -1) {
					bos.write(buf, 0, readLen);
				}
			} finally {
				accessInputStream.close();
			}
			// Decodes the bytes with the platform default charset.
			String data = new String(bos.toByteArray());
			bis.close();
			bos.close();
			return data;

		} catch (Exception e) {
			e.printStackTrace();		
		}
		return null;
	}

}
