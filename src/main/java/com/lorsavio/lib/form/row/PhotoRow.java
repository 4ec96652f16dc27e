/*
 * A form row that wraps an ImageOperateView for taking or picking photos. bind reads the camera
 * options from PhotoTakeRowInfo, and createView applies them to the view. The images live only in
 * the view: getValue, the JSON fill, the SQL builders, isEmpty and save/restore all read from it.
 * setParams loads images either from local draft files or from a server string, and setValue does
 * nothing.
 */
package com.lorsavio.lib.form.row;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;

import com.alibaba.fastjson.JSONObject;
import com.lorsavio.lib.component.view.ImageOperateView;
import com.lorsavio.lib.form.rowinfo.AbstractRowInfo;
import com.lorsavio.lib.form.rowinfo.PhotoTakeRowInfo;
import com.lorsavio.lib.form.view.FormView;
import com.lorsavio.lib.net.drafts.DraftsMgr;
import com.lorsavio.lib.tool.bean.CommonSavedState;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PhotoRow extends Row {
    private ImageOperateView imageView;
    /**
     * The same map is refilled and returned by every getValue call, so a caller holding an earlier
     * result sees later contents.
     */
    private HashMap<String,Object> extraMap = new HashMap<>();
    private boolean canSelect = false;
    private boolean autoTakeImg = false;
    private boolean canModify = false;
    /**
     * Kept at 20 when the row info's max count is 0.
     */
    private int maxImgCount = 20;

    /**
     * Returns the draft photo file for this name only if it exists on disk, otherwise null.
     */
    private File getExistingFile(String fileName) {
        File newFile = DraftsMgr.getPhotoFile(fileName);
        if(newFile.exists()) {
            return newFile;
        }else {
            return null;
        }
    }

    @Override
    public View createView(Context context) {
        imageView = new ImageOperateView(context);
        imageView.setDescribe(rowInfo.getLabel(), rowInfo.isRequired(), rowInfo.getLabelColor());
        // Editing existing images requires both canModify and a row that is not read-only.
        imageView.setCanUpdate(canModify && !rowInfo.isReadOnly());
        if(canSelect) {
            imageView.setCanSelectImg(true);
        }

        imageView.setNeedTimeInfo(true);
        imageView.setAutoTakeimg(autoTakeImg);

        // The request code follows the section rule: sectionId + id when the section id is at
        // least 1000 (section 1000 and id 3 give 1003), otherwise id alone.
        int sectionId=rowInfo.getSectionid();
        if(sectionId>=1000){
            int requestCode=sectionId+id;
            imageView.setData(requestCode);
        }else{
            imageView.setData(id);
        }

        // Only a limit above one switches the camera type to 2; a limit of one leaves it unset
        // here.
        if(maxImgCount >1){
            imageView.setCameraType(2);
        }
        imageView.setMaxImgCount(maxImgCount);
        return imageView;
    }

    @Override
    public void fillFromJson(JSONObject o) {
        // JSON receives the file-name string, not the map that getValue returns.
        o.put(this.getKey(), getAllFileNames());
    }

    @Override
    public void restoreState(CommonSavedState savedState) {
        imageView.restoreState(savedState);
    }

    @Override
    public Object getValue() {
        extraMap.put("type", "img");
        List<File> listFiles=((ImageOperateView)getView()).getAllFileList1();
        ArrayList<String> fileNames=((ImageOperateView)getView()).getFileNameList();
        String stringFileName =  ((ImageOperateView)getView()).getAllFileNameList();
        extraMap.put("imgName", fileNames);
        extraMap.put("imgs", listFiles);
        extraMap.put("imgStringNmae", stringFileName);
        return extraMap;
    }

    @Override
    public View getView() {
        return imageView;
    }

    @Override
    public boolean isEmpty() {
        List<File> l = imageView.getAllFileList1();
        if(l==null || l.isEmpty()) {
            return true;
        }else {
            return false;
        }
    }

    @Override
    public void saveState(CommonSavedState savedState) {
        imageView.saveState(savedState);
    }

    @Override
    public void appendKeys(StringBuilder sb, List<String> parameters) {
        // For key "pics" this adds "pics=?," and binds the name string; the trailing comma is left
        // in the builder.
        sb.append(this.key).append("=?,");
        parameters.add(imageView.getAllFileNameList());
    }

    @Override
    public void appendFieldsAndValues(StringBuilder s1, StringBuilder s2, List<String> parameters) {
        // Appends the column and a placeholder, each with a trailing comma, and binds the name
        // string as the parameter.
        s1.append(this.key).append(",");
        s2.append("?,");
        parameters.add(imageView.getAllFileNameList());
    }

    @Override
    public void setParams(Map<String, String> params) {
        if(params.containsKey(this.key)) {
            String p1 = params.get(this.key);
            // Names are treated as local draft files only when the marker param equals
            // "IMAGETYPE_DRAFT"; names whose file is missing are skipped, and in every other case
            // the whole string goes to loadServerImages.
            if("IMAGETYPE_DRAFT".equals(params.get("{IMAGETYPE_KEK}"))) {
                Map<String,File> map = new HashMap<>();
                String []fileNames = p1.split(",");
                for(String fileName:fileNames) {
                    if(getExistingFile(fileName)!=null) {
                        map.put(fileName,getExistingFile(fileName));
                    }
                }
                imageView.loadFileMap(map);
            }else{
                imageView.loadServerImages(p1);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results other than RESULT_OK, such as a cancelled camera, are ignored.
        if(resultCode==Activity.RESULT_OK){
            imageView.handleCameraResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void bind(FormView formView, AbstractRowInfo rowInfo) {
        super.bind(formView, rowInfo);
        PhotoTakeRowInfo rowInfo2 = (PhotoTakeRowInfo)rowInfo;
        this.autoTakeImg = rowInfo2.isAutoTakeImg();
        this.canSelect = rowInfo2.isCanSelect();
        this.canModify = rowInfo2.isCanModify();
        int t = rowInfo2.getMaxPicCount();
        if(t!=0){
            maxImgCount =t;
        }
        // A default empty-message is written into the shared row info when none is configured.
        if(TextUtils.isEmpty(rowInfo2.getEmptyMsg())){
            rowInfo.setEmptyMsg("图片不能为空！");
        }

    }

    public String getAllFileNames() {
        return imageView.getAllFileNameList();
    }

    public List<File> getAllFiles() {
        return imageView.getAllFileList1();
    }

    /**
     * Intentionally empty: images enter only through the view, setParams or restoreState.
     */
    @Override
    public void setValue(Object value) {

    }
}
