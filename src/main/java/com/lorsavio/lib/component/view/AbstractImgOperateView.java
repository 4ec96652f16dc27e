/*
 * Lets the user pick a local image or take a photo, crops it to a square and hands the result to
 * the subclass through onBitmapReady. The flow runs through request codes 0 (picker), 1 (camera)
 * and 3 (crop), so the host Activity must pass its onActivityResult calls to handleActivityResult.
 * imageFile is shared state that each step replaces, and savePath should be set before the menu is
 * shown, since every new file is created under it.
 */
package com.lorsavio.lib.component.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.AttributeSet;
import android.view.View;

import com.lorsavio.lib.component.R;
import com.lorsavio.lib.component.pickimg.PhotoWallActivity;
import com.lorsavio.lib.component.view.callback.BitmapCallback;
import com.lorsavio.lib.tool.util.FileIntentUtils;
import com.lorsavio.lib.tool.util.ImageHelper;
import com.lorsavio.utils.StringUtils;

import java.io.File;
import java.util.List;

public abstract class AbstractImgOperateView extends CommonImageView implements BitmapCallback {

    protected File imageFile;
    protected Context context;
    protected String savePath;

    public AbstractImgOperateView(Context context) {
        this(context, null);
    }

    public AbstractImgOperateView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Kept because each step casts it to Activity to start another Activity for a result.
        this.context = context;
    }

    protected void showImageSourceMenu() {
        ContextMenuView menu = new ContextMenuView(context);
        menu.setTitle("设置头像");
        menu.addItem("选择本地图片");
        menu.addItem("拍照");
        menu.setOnMenuItemClickListener(new ContextMenuView.OnMenuItemClickListener() {
            @Override
            public void action(int position, String title) {
                if (position == 0){
                    Intent intent = new Intent(context, PhotoWallActivity.class);
                    ((Activity) context).startActivityForResult(intent, 0);

                }else if (position == 1){
                    Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    //建立存储文件
                    imageFile = new File(savePath, StringUtils.generateGuid() + ".jpg");
                    // The camera writes straight into imageFile, which is why request code 1 can
                    // crop it without reading any data from the result.
                    captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, FileIntentUtils.getUriForFile(context, imageFile));
                    ((Activity)context).startActivityForResult(captureIntent, 1);
                }
            }
        });
        // context must be an Activity whose layout contains main_layout.
        View root = ((Activity)context).findViewById(R.id.main_layout);
        menu.showAtView(root);
    }

    public  File getFile(){
        return imageFile;
    }

    public void setSavePath (String path){
        // A null path is ignored, so the previous savePath is kept.
        if (path != null)  savePath = path;
    }

    public void handleActivityResult(int requestCode, int resultCode, Intent data){
        // Only a cancel stops here; any other result code carries on into the request-code
        // branches.
        if (resultCode == Activity.RESULT_CANCELED)  return;
        if (requestCode == 0){
            if (data == null)  return;
            //返回的是多张图片
            List<String> paths = data.getStringArrayListExtra("RESULT_DATA");
            if (paths != null && !paths.isEmpty()){
                //存储为固定尺寸图片
                Bitmap bmp = ImageHelper.decodeSampledFile(paths.get(0), 720, 720);
                imageFile = new File(savePath, StringUtils.generateGuid() + ".jpg");
                ImageHelper.saveBitmapToFile(bmp, imageFile, 80);
                // The crop starts only if the save actually produced the file.
                if (imageFile.exists())
                    startCrop();
            }
        }else if (requestCode == 1){
            startCrop();
        }else if (requestCode == 3){
            //将裁剪结果加载到控件上
            loadBitmapFromFile();
        }
    }


    private void loadBitmapFromFile(){
        try {
            //读取截图保存到文件中的图片
            Bitmap bitmap = ImageHelper.decodeSampledFile(imageFile.getPath(), 0, 0);
            onBitmapReady(bitmap);
        } catch (Exception e) {
            // On failure the trace is printed and onBitmapReady is not called.
            e.printStackTrace();
        }

    }

    private void startCrop(){
        Intent intent = new Intent("com.android.camera.action.CROP");
        // The current imageFile is the crop source, so this must run before imageFile is
        // reassigned below.
        FileIntentUtils.setIntentDataAndType(context, intent, "image/*", imageFile, true);
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        // Together with the 1:1 aspect ratio, this asks for a 320x320 square.
        intent.putExtra("outputX", 320);
        intent.putExtra("outputY", 320);
        // 建立存储文件
        imageFile = new File(savePath, StringUtils.generateGuid() + ".jpg");
        Uri fdCrop = Uri.fromFile(imageFile);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, fdCrop);
        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());//输出格式
        ((Activity)context).startActivityForResult(intent, 3);
    }


}
