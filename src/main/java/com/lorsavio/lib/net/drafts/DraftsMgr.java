/*
 * Manages drafts: each draft is stored as a DraftsInfo row in draftsdatainfo, and its photos are
 * stored as .jpg copies in a drafts photo directory. The static initializer picks that directory
 * once, using the external files dir "drafts" with "photos/" under it when available and the
 * internal files dir otherwise. saveDraft writes the row first and then copies each photo under
 * its base name. getPhotoFile later finds a photo by that name, trying the chosen directory and
 * then the alternatives.
 */
package com.lorsavio.lib.net.drafts;

import android.content.Context;

import com.lorsavio.base.AbstractBasicApplication;
import com.lorsavio.lib.tool.BaseActivity;
import com.lorsavio.lib.tool.bean.DraftsInfo;
import com.lorsavio.lib.tool.database.DbOperations;
import com.lorsavio.net.handle.NetResultListener;
import com.lorsavio.utils.DebugLog;
import com.lorsavio.utils.FileUtil;

import java.io.File;
import java.io.IOException;
import java.util.List;

/**
 * 草稿管理
 */
public class DraftsMgr {
    /**
     * Always ends in "photos/", so photo names can be appended directly to build file paths.
     */
    private static String photoDir = "";

    static {
        File extFile = AbstractBasicApplication.app.getExternalFilesDir("drafts");
        if(extFile != null){
            photoDir = extFile.getPath() + File.separator + "photos/";
        } else {
            File file = AbstractBasicApplication.app.getFilesDir();
            photoDir = file.getPath() + File.separator + "drafts" + File.separator + "photos/";
        }
    }

    /**
     * 保存草稿
     * @param info 草稿信息
     * @param photofiles 照片文件
     * @param l 存储结果
     */
    public static void saveDraft(Context ctx, DraftsInfo info, List<File> photofiles, NetResultListener l){
        DebugLog.logInfo("DraftsMgr", "saveDraft");
        // Only a BaseActivity context supplies showClass; with any other context the info keeps
        // whatever showclass it already had.
        if(ctx instanceof BaseActivity){
            info.setShowclass(((BaseActivity) ctx).showClass);
        }
        DebugLog.logInfo("DraftsMgr", info.getConfigcode() + info.getJsondata());
        // The record is written before the photos are copied, and the listener reports failure
        // if the record or any photo copy fails.
        boolean ree = DbOperations.insertReplace(info);
        for(File file : photofiles){
            // The copy takes the source's base name plus ".jpg". For example, IMG_1.png is stored
            // as IMG_1.jpg.
            String name = FileUtil.getNameWithoutExtension(file.getName());
            // &= does not short-circuit, so every remaining photo is still copied after an earlier
            // failure.
            ree &= copyPhoto(file, name);
        }
        if(ree){
            // The listener is called on the caller's thread with null arguments, and l is
            // dereferenced without a check.
            l.onSucc(null);
        } else {
            l.onFail(null, null);
        }
    }

    public static boolean deleteDraft(String id){
        return DbOperations.execSql("delete from draftsdatainfo where id=?",new String[]{id});
    }

    public static boolean deleteAll(){
        // '1'='1' is true for every row, so all draft rows are removed; photo files on disk are
        // not touched here.
        return DbOperations.execSql("delete from draftsdatainfo where '1'='1'",null);
    }

    public static List<DraftsInfo> getDrafts(){
        // Newest drafts first, ordered by datatime descending.
        return DbOperations.queryList(DraftsInfo.class, "select * from draftsdatainfo order by datatime desc",null);
    }

    public static boolean copyPhoto(File file, String newFile){
        try {
            File photoDir = new File(DraftsMgr.photoDir);
            if(!photoDir.exists()){
                photoDir.mkdirs();
            }

            File filenew = new File(DraftsMgr.photoDir + newFile + ".jpg");
            // An existing file with the same name counts as success and is not overwritten. So two
            // sources with the same base name keep the first copy.
            if(filenew.exists()){
                return true;
            }
            filenew.createNewFile();
            return FileUtil.copyFile(file, filenew);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    public static File getPhotoFile(String newFile){
        File file = new File(DraftsMgr.photoDir + newFile + ".jpg");
        // Tries the directory chosen at startup first, then the internal drafts path, then a path
        // recomputed from current external storage availability. If none exists, the last
        // candidate is returned anyway, so callers must check exists().
        if(!file.exists()){
            file = new File(AbstractBasicApplication.app.getFilesDir().getPath() + File.separator + "drafts" + File.separator + "photos/" + newFile + ".jpg");
            if(!file.exists()){
                File extFile = AbstractBasicApplication.app.getExternalFilesDir("drafts");
                String photoDir = AbstractBasicApplication.app.getFilesDir().getPath() + File.separator + "drafts" + File.separator + "photos/";
                if(extFile != null){
                    photoDir = extFile.getPath() + File.separator + "photos/";
                }
                file = new File(photoDir + newFile + ".jpg");
            }
        }
        return file;
    }
}
