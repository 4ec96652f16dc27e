/*
 * A form row for taking or choosing photos through an ImageOperateView. createView configures the
 * view from the row's FormPhotoTakerRowInfo, and camera results are forwarded to the view.
 * getValue reports the view's file names, and initSubmitFiles hands its files to the upload.
 * readFrom restores either a local file list stored under the key plus SUFFIX_FILE or a string of
 * cloud image names under the plain key.
 */
package com.lorsavio.lib.formsupport;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.alibaba.fastjson.JSONObject;
import com.lorsavio.form.bean.FormPhotoTakerRowInfo;
import com.lorsavio.form.row.Row;
import com.lorsavio.lib.component.view.ImageOperateView;

import java.io.File;
import java.util.List;
import java.util.Map;

/**
 * 表单拍照控件
 */
public class FormPhotoTakerRow extends Row {
    private ImageOperateView view;
    private static final int REQUESTCODE_PHOTOTAKER = 1430;
    /**
     * Appended to the row key to name the holder entry for local files: key "photo" gives
     * "photo_{suffix_file}".
     */
    public static final String SUFFIX_FILE = "_{suffix_file}";
    @Override
    public View createView(Context context) {
        view = new ImageOperateView(context);
        view.setData(REQUESTCODE_PHOTOTAKER);
        FormPhotoTakerRowInfo photoTakerRowInfo = (FormPhotoTakerRowInfo) rowInfo;
        // Without row info, the view keeps its own defaults for label, count and modes.
        if(null != photoTakerRowInfo){
            view.setLabel(photoTakerRowInfo.getLabel());
            view.setRequired(photoTakerRowInfo.isRequired());
            view.setMaxImgCount(photoTakerRowInfo.getMaxCount());
            view.setReadOnly(photoTakerRowInfo.isReadonly());
            view.setCanSelectImg(photoTakerRowInfo.isCanSelectImg());
        }
        view.setGotoActionListener(new ImageOperateView.OnGotoActionListener() {
            @Override
            public void gotoAction(Intent intent, Integer requestCode) {
                formView.startRowActivity(FormPhotoTakerRow.this, intent, requestCode);
            }
        });
        return view;
    }

    @Override
    public void setValue(Object value) {

    }

    @Override
    public void setReadOnly(boolean readOnly) {
        view.setReadOnly(readOnly);
    }

    /**
     * 获得为空时显示的文字
     */
    @Override
    public String getEmptyAlert() {
        // Example: with no required message and the label "Photo", the alert is "Photo不能为空！"; with
        // neither a message nor a label, the generic photo prompt is used.
        String msg = rowInfo.getRequiredMsg();
        if(TextUtils.isEmpty(msg)){
            String label = rowInfo.getLabel();
            if(TextUtils.isEmpty(label)){
                msg = "请拍照！";
            }
            else{
                msg = label + "不能为空！";
            }
        }
        return msg;
    }

    @Override
    public Object getValue() {
        //返回所有拍照图片的文件名列表
        return view.getAllFileNameList();
    }

    @Override
    public void clear() {
        view.resetList();
    }

    @Override
    public View getView() {
        return view;
    }


    /**
     * 设置需要提交的文件
     */
    @Override
    public void initSubmitFiles(@NonNull List<File> files, @Nullable Map<String, List<File>> alternateMap) {
        // The view's files are appended to the caller's list, and that same list object, with
        // whatever it already held, is stored in the map under this row's key.
        files.addAll(view.getAllFileList1());
        if(null != alternateMap){
            alternateMap.put(key, files);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        view.handleCameraResult(requestCode,resultCode,data);
    }

    @Override
    public void readFrom(JSONObject holder) {

        String rowKey = key + SUFFIX_FILE;
        // The local file list takes precedence; the cloud entry is read only when no local list is
        // stored.
        if(holder.containsKey(rowKey)){
            Object subItem = holder.get(rowKey);
            if(subItem instanceof List){
                try {
                    // The cast is unchecked, so element types are not verified here; exceptions
                    // thrown while loading are caught and printed instead of being passed on.
                    List<File> subArray = (List<File>) subItem;
                    view.loadFiles(subArray);
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        }
        else{
            if(holder.containsKey(key)){
                Object subItem = holder.get(key);
                if(subItem instanceof String){
                    String filenames = (String) subItem;
                    view.loadCloudImages(filenames);
                }
            }
        }
    }
}
