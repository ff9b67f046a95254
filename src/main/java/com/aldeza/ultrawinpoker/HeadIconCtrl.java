/*
 * Lets script pick a head icon from the gallery or the camera, crops it with the system crop
 * activity, and saves it as a 200x200 JPEG named playernewhead.bin in the app's external cache
 * directory. Init must run first, because intent launches and FileProvider calls go through the
 * stored activity. Gallery picks use request 10004 and camera shots use 10005, with the shot
 * written to tempPhoto.jpg. onActivityResult hands the image URI to startPhotoZoom, which uses
 * 10006, and on the crop result bitMap2File writes the file. jsbToScriptSelectHeadIconResult then
 * posts native_head_icon_result with ret_id 0 on success or a negative code otherwise.
 */
package com.aldeza.ultrawinpoker;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.cocos.game.AppActivity;
import com.cocos.lib.CocosHelper;
import com.cocos.lib.JsbBridge;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class HeadIconCtrl {

    /**
     * Created on the first ins() call, without locking.
     */
    private static HeadIconCtrl instance;

    public static final int NONE = 0;
    public static final String IMAGE_UNSPECIFIED = "image/*";

    /**
     * Script receives this as image_name and the cache directory as file_path, and joins the two
     * to get the saved file.
     */
    public static final String IMAGE_NAME = "playernewhead.bin";

    /**
     * Static, so it is shared by every instance; only Init sets it, and every intent launch
     * dereferences it.
     */
    private static Activity mActivity = null;

    public static HeadIconCtrl ins() {
        if (instance == null) {
            instance = new HeadIconCtrl();
        }

        return instance;
    }

    /**
     * Must run before either select method or onActivityResult, since each of them uses mActivity.
     */
    public void Init(Activity act) {
        mActivity = act;
    }

    /**
     * Deletes any earlier file, scales the bitmap to 200x200, writes it as a quality-100 JPEG and
     * recycles the scaled bitmap. The File is returned whether or not the write succeeded, so
     * callers test exists().
     */
    public File bitMap2File(Bitmap bitmap) {
        String strDirectory = AppActivity.ins().getApplication().getExternalCacheDir().getAbsolutePath();
        File f = new File(strDirectory, IMAGE_NAME);
        Log.i("mio_uwpoker", f.getAbsolutePath());
        if (f.exists()) {
            f.delete();
        }

        FileOutputStream fos = null;
        try {
            // For example, a 1080x1080 crop is scaled by about 0.185 on both axes to reach
            // 200x200.
            Bitmap bitmap200 = setBitMapSize(bitmap, 200 , 200);
            fos = new FileOutputStream(f);
            bitmap200.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            fos.flush();
            fos.close();
            bitmap200.recycle();
        } catch (FileNotFoundException e) {
            Log.i("mio_uwpoker", e.getLocalizedMessage());
            e.printStackTrace();
        } catch (IOException e) {
            Log.i("mio_uwpoker", e.getLocalizedMessage());
            e.printStackTrace();
            try {
                fos.close();
            } catch (IOException closeErr) {
            }
            // A partial file would pass the callers' exists() check.
            f.delete();
        }finally {
            // Returning from finally also discards any unchecked exception thrown in the try
            // block, so the caller only sees whether the file exists.
            Log.i("mio_uwpoker", "bitMap2File 3");
            return f;
        }
    }

    /**
     * Posts to the Cocos game thread and sends ret_id, ret_str, file_path and image_name as JSON;
     * a JSONException is only logged, and script then receives no message.
     */
    public void jsbToScriptSelectHeadIconResult(final int retId, final String retStr, final String imageName, final String filePath) {
        CocosHelper.runOnGameThreadAtForeground(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject rstObj = new JSONObject();
                    rstObj.put("ret_id", retId);
                    rstObj.put("ret_str", retStr);
                    rstObj.put("file_path", filePath);
                    rstObj.put("image_name", imageName);
                    JsbBridge.sendToScript("native_head_icon_result", rstObj.toString());
                } catch (JSONException e) {
                    Log.e("mio_uwpoker", "jsbToScriptSelectHeadIconResult Json Exception: " + e.getLocalizedMessage());
                }
            }
        });
    }

    /**
     * 10005 is the camera, 10006 the crop and 10004 the gallery; any other code returns without
     * sending anything to script.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 10005) {
            if (resultCode == Activity.RESULT_OK) {
                // Rebuilds the tempPhoto.jpg URI that selectHeadIconFromCamera passed as
                // EXTRA_OUTPUT, because the camera's result intent is not read here.
                String strSDCardPath = AppActivity.ins().getApplication().getExternalCacheDir().getAbsolutePath();
                File temp = new File(strSDCardPath, "tempPhoto" + ".jpg");
                Uri fileUri =null;
                if (Build.VERSION.SDK_INT < 24){
                    fileUri = Uri.fromFile(temp);
                }else{
                    fileUri = FileProvider.getUriForFile(mActivity.getApplicationContext(), mActivity.getPackageName() + ".fileprovider", temp);

                }
                // The crop reads from and writes back to this same URI.
                startPhotoZoom(fileUri);
                return;
            }
        } else if (requestCode == 10006){
            Log.i("mio_uwpoker", "HeadIconCtrl onActivityResult requestCode == " + requestCode);
            if (resultCode == Activity.RESULT_OK && data != null) {
                try {
                    // The crop result comes back as a URI in the intent's data.
                    Bitmap croppedBitmap = MediaStore.Images.Media.getBitmap(mActivity.getContentResolver(), data.getData()); // 获得图片
                    ByteArrayOutputStream stream = new ByteArrayOutputStream();
                    croppedBitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream); // 将图片压缩到流中
                    String strSDCardPath = AppActivity.ins().getApplication().getExternalCacheDir().getAbsolutePath();
                    File headIconFile = new File(strSDCardPath, IMAGE_NAME);
                    // Deleting first means the exists() check below reflects only this write.
                    if (headIconFile.exists()) {
                        headIconFile.delete();
                    }
                    // The returned File is ignored because headIconFile names the same path.
                    ins().bitMap2File(croppedBitmap);
                    if (headIconFile.exists()){
                        jsbToScriptSelectHeadIconResult(0, "HeadIconCtrl onActivityResult", IMAGE_NAME, strSDCardPath);
                        return;
                    }
                    jsbToScriptSelectHeadIconResult(-1, "HeadIconCtrl onActivityResult fail ", "", "");
                    return;
                }catch (IOException e){
                    // -2 reports a bitmap that could not be opened from the crop URI.
                    jsbToScriptSelectHeadIconResult(-2, "open saved bitMapFile fail", "", "");
                }
            }else{
                // -3 covers both a cancelled crop and a result with no data.
                jsbToScriptSelectHeadIconResult(-3, "extras == null", "", "");
            }
            return;
        }else if (requestCode == 10004) {
            // The picked URI goes straight to the crop; a cancel or null data falls through to the
            // -4 below.
            if (resultCode == Activity.RESULT_OK && data != null) {
                startPhotoZoom(data.getData());
                Log.i("mio_uwpoker", "HeadIconCtrl onActivityResult requestCode == " + requestCode);
                return;
            }
        } else {
            return;
        }

        // Reached only for a cancelled or data-less camera or gallery result.
        jsbToScriptSelectHeadIconResult(-4, " cancel ", "", "");
    }

    /**
     * Answers the request made with code 20001 and retries the camera flow once every result is
     * granted; a denial is sent to script as -4. An empty result array also counts as granted;
     * selectHeadIconFromCamera re-checks and returns if anything is still missing.
     */
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
            boolean bGrantAll = true;
            if (requestCode == 20001){
                // The loop stops at the first denied entry.
                for (int i=0; i<grantResults.length;++i){
                    if (grantResults[i] != PackageManager.PERMISSION_GRANTED){
                        bGrantAll = false;
                        break;
                    }
                }

                if (bGrantAll){
                    selectHeadIconFromCamera();
                } else {
                    jsbToScriptSelectHeadIconResult(-4, " cancel ", "", "");
                }
            }
    }

    public void selectHeadIconFromCamera() {
        Log.i("mio_uwpoker", "selectHeadIconFromCamera");
        // Requests whichever of CAMERA and WRITE_EXTERNAL_STORAGE is missing, both together when
        // both are, all under code 20001.
        if (ContextCompat.checkSelfPermission(AppActivity.ins(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(AppActivity.ins(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            Log.i("mio_uwpoker", "selectHeadIconFromCamera fail no permission");
            ActivityCompat.requestPermissions(AppActivity.ins(), new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 20001);
        } else if (ContextCompat.checkSelfPermission(AppActivity.ins(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED){
            Log.i("mio_uwpoker", "selectHeadIconFromCamera fail no permission");
            ActivityCompat.requestPermissions(AppActivity.ins(), new String[]{Manifest.permission.CAMERA}, 20001);
        } else if (ContextCompat.checkSelfPermission(AppActivity.ins(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            Log.i("mio_uwpoker", "selectHeadIconFromCamera fail no permission");
            ActivityCompat.requestPermissions(AppActivity.ins(), new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 20001);
        }

        // requestPermissions does not wait for an answer, so if anything was missing this returns,
        // and onRequestPermissionsResult calls back in once all are granted.
        if (ContextCompat.checkSelfPermission(AppActivity.ins(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED
            || ContextCompat.checkSelfPermission(AppActivity.ins(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            return;
        }

        Intent intentFromCapture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        Uri imgUri=null;
        String strSDCardPath = AppActivity.ins().getApplication().getExternalCacheDir().getAbsolutePath();
        File temp = new File(strSDCardPath, "tempPhoto" + ".jpg");

        // From API 24 the content URI is granted read and write to every activity that matches
        // ACTION_IMAGE_CAPTURE, so the camera app can write the file.
        if (Build.VERSION.SDK_INT < 24){
            imgUri = Uri.fromFile(temp);
        }else {
            imgUri = FileProvider.getUriForFile(mActivity.getApplicationContext(), mActivity.getPackageName() + ".fileprovider", temp);

            List<ResolveInfo> resInfoList = mActivity.getPackageManager().queryIntentActivities(intentFromCapture, PackageManager.MATCH_DEFAULT_ONLY);
            for (ResolveInfo resolveInfo : resInfoList) {
                String packageName = resolveInfo.activityInfo.packageName;
                mActivity.grantUriPermission(packageName, imgUri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION|Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }
        }

        intentFromCapture.putExtra(MediaStore.EXTRA_OUTPUT, imgUri);

        mActivity.startActivityForResult(intentFromCapture, 10005);
    }

    public void selectHeadIconFromPhoto() {
        Log.i("mio_uwpoker", "selectHeadIconFromPhoto");
        Intent intentFromGallery = new Intent(Intent.ACTION_PICK, null);
        intentFromGallery.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, IMAGE_UNSPECIFIED);
        mActivity.startActivityForResult(intentFromGallery, 10004);
    }

    /**
     * Each axis is scaled on its own, so a non-square image is stretched rather than cropped:
     * 400x300 into 200x200 uses factors 0.5 and about 0.667.
     */
    public Bitmap setBitMapSize(Bitmap bitmap,int width,int height){
        int bitmapWidth = bitmap.getWidth();
        int bitmapHeight = bitmap.getHeight();



        Matrix matrix = new Matrix();
        matrix.postScale(width/(float)bitmapWidth,height/(float)bitmapHeight);
        return Bitmap.createBitmap(bitmap,0,0,bitmapWidth,bitmapHeight,matrix,true);
    }

    /**
     * Asks for a 1:1 crop at 200x200 with return-data false, so the result arrives under 10006 as
     * a URI rather than as inline bitmap data.
     */
    public void startPhotoZoom(Uri uri) {
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, "image/*");
        // crop为true是设置在开启的intent中设置显示的view可以剪裁
        intent.putExtra("crop", "true");

        // aspectX aspectY 是宽高的比例
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);

        // outputX outputY 是裁剪图片宽高
        intent.putExtra("outputX", 200);
        intent.putExtra("outputY", 200);
        intent.putExtra("scale", false);
        intent.putExtra("return-data", false);
        intent.putExtra("circleCrop ", "false");

        // The output target is the input URI, so the cropped image overwrites the source location.
        intent.putExtra("output", uri);
        // 调用系统组建(系统自带的图片裁剪)
        mActivity.startActivityForResult(intent, 10006);
    }

}
