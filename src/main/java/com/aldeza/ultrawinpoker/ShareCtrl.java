/*
 * Builds a share picture for the game script, opens the system share chooser with it, then reports
 * the outcome back to the script. shareNative loads a base image through getShareImageFile and may
 * rescale it. It then runs the image, text and QR-code drawing helpers in the order the JSON lists
 * them, each drawing onto a mutable copy. bitMap2File saves the result as share.jpg, which is
 * offered through a FileProvider URI. onActivityResult turns the chooser's return into a code and
 * jsbToScriptShareResult posts it on the game thread; both rely on the key and launch time that
 * shareNative stores in the shared singleton.
 */
package com.aldeza.ultrawinpoker;

import android.app.Activity;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.text.TextPaint;
import android.util.Log;

import androidx.core.content.FileProvider;

import com.cocos.game.AppActivity;
import com.cocos.lib.CocosHelper;
import com.cocos.lib.JsbBridge;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Process-wide singleton reached through ins(); the share-key and share-time fields carry state
 * from shareNative to the later result callback, so a second share started before the first result
 * arrives overwrites them.
 */
public class ShareCtrl {
    /**
     * Set by Init; the methods here reach the activity through AppActivity.ins() instead.
     */
    public AppActivity mActivity = null;
    /**
     * Caller-supplied key of the latest share, echoed back as share_key in every result message;
     * -1 until shareNative first runs.
     */
    public int mShareKey = -1;
    public static ShareCtrl instance;
    /**
     * Wall-clock milliseconds at which the chooser was launched; onActivityResult treats a return
     * within 3000 ms of it as a cancel.
     */
    long mShareTime = 0;   

    /**
     * Lazily creates the single instance; synchronized so two threads calling it first can't build
     * two instances. A construction failure is only logged, and null is returned in that case.
     */
    public static synchronized  ShareCtrl ins() {
        try {
            if(instance == null) {
                instance = new ShareCtrl();                
            }
            
        }catch(Exception ex) {
            ex.printStackTrace();            
        }
        
        return instance;
    }

    /**
     * Only records the activity reference; nothing else is set up here.
     */
    public void Init(AppActivity activity) {
        mActivity = activity;
        
    }

    /**
     * Writes bmp as a JPEG to share.jpg in the external cache dir, replacing any earlier copy, and
     * returns that File even when writing fails. Success shows only in the file existing
     * afterwards: an open failure leaves no file and a write failure deletes it. On success bmp is
     * recycled, so the caller must not draw with it again.
     */
    public File bitMap2File(Bitmap bmp) {
        Bitmap.CompressFormat format = Bitmap.CompressFormat.JPEG;
        FileOutputStream stream = null;
        String dir = AppActivity.ins().getApplication().getExternalCacheDir().getAbsolutePath();
        File file = new File(dir, "share.jpg");

        Log.i("mio_uwpoker", file.getAbsolutePath());
        // Deleted up front so a stale image from an earlier share can't be sent if this write
        // fails.
        if (file.exists()) {
            file.delete();
        }

        try {
            stream = new FileOutputStream(file);
            // Quality 100 is the JPEG maximum; JPEG stores no alpha, so transparent areas of the
            // composed image are not preserved.
            bmp.compress(format, 100, stream);
            stream.flush();
            stream.close();
            // Recycled only after the bytes are flushed and the stream closed; the bitmap is
            // unusable from here on.
            bmp.recycle();
            Log.i("mio_uwpoker", "bitMap2File succ");
        } catch (FileNotFoundException e) {
            Log.i("mio_uwpoker", "bitMap2File file not found, err = " + e.getLocalizedMessage());
            e.printStackTrace();
        } catch (IOException e) {
            Log.i("mio_uwpoker", "bitMap2File io failed, err = " + e.getLocalizedMessage());
            e.printStackTrace();
            try {
                stream.close();
            } catch (IOException closeErr) {
            }
            // A partial file is not left behind, so callers can decide success with exists().
            file.delete();
        } finally {
            // Returning from finally also discards any unchecked exception thrown in the try, so
            // callers see only the File.
            return file;
        }
    }


    /**
     * Opens filePath from the first place it exists: the hot-update copy under the writable path's
     * new_version folder, then the APK assets, then directly under the writable path. Returns null
     * when none match or opening fails; the caller owns the returned stream and must close it.
     */
    public InputStream getShareImageFile(String filePath) {
        try {
            String fileFullPath = CocosHelper.getWritablePath() + "/new_version/" + filePath;
            File testFile= new File(fileFullPath);
            if (testFile.exists()) {
                Log.d("mio_uwpoker", "getShareImageFile hotupdate find file exist " + fileFullPath);                
                return new FileInputStream(testFile);
            }
    
            // Assets are checked between the two writable-path locations, so a bundled file wins
            // over a same-named one in the writable root but loses to a hot-update copy.
            if (isFileExistInAssetsPath(filePath)) {
                Log.d("mio_uwpoker", "getShareImageFile assets find file exist " + filePath);
                return AppActivity.ins().getResources().getAssets().open(filePath);
            }

            String fileFullPath2 = CocosHelper.getWritablePath() + "/" + filePath;
            File testFile2 = new File(fileFullPath2);
            if (testFile2.exists()) {
                Log.d("mio_uwpoker", "getShareImageFile writeablepath find file exist " + fileFullPath2);
                return new FileInputStream(testFile2);
            }
    
        } catch (FileNotFoundException e) {
            Log.e("mio_uwpoker", "getShareImageFile find file but new stream failed. err = " + e.getLocalizedMessage());
        } catch (IOException e){
            Log.e("mio_uwpoker", "getShareImageFile open assets file failed. err = " + e.getLocalizedMessage());
        }
    
        return null;
    }

    /**
     * Draws the picture named by "content" onto a mutable copy of bitmap at (x, y), which defaults
     * to (0, 0). The picture keeps its own size unless "width" or "height" is given. Returns the
     * original bitmap unchanged when the picture is not found or a JSON or close error occurs,
     * since all of those happen before the copy.
     */
    public Bitmap handleExtraData_Image(Bitmap bitmap, JSONObject extra_node)
    {
        try {
            int x = 0;
            int y = 0;

            if (extra_node.has("x")) {
                x = extra_node.getInt("x");
            }

            if (extra_node.has("y")) {
                y = extra_node.getInt("y");
            }

            String imageFileName = extra_node.getString("content");
            InputStream inputStream = getShareImageFile(imageFileName);
            if (inputStream == null) {
                Log.e("mio_uwpoker", "handleExtraData_Image can't find image " + imageFileName);
                return bitmap;
            }
            
            Bitmap myBitmap = BitmapFactory.decodeStream(inputStream);
            inputStream.close();

            int width = myBitmap.getWidth();
            int height = myBitmap.getHeight();

            if (extra_node.has("width")) {
                width = extra_node.getInt("width");
            }

            if (extra_node.has("height")) {
                height = extra_node.getInt("height");
            }

            // Pre-scales with a matrix so the picture matches the requested box; e.g. a 200x100
            // picture given only width 100 gets factors 0.5 and 1.0 and becomes 100x100.
            if (width != myBitmap.getWidth() || height != myBitmap.getHeight()) {
                float scaleWidth = ((float) width) / myBitmap.getWidth();
                float scaleHeight = ((float) height) / myBitmap.getHeight();
                Matrix matrix = new Matrix();
                matrix.postScale(scaleWidth, scaleHeight);
                myBitmap = Bitmap.createBitmap(myBitmap, 0, 0, myBitmap.getWidth(), myBitmap.getHeight(), matrix, true);
            }

            // The copy leaves the caller's bitmap untouched; the previous bitmap is not recycled
            // here.
            Bitmap.Config bitmapConfig = bitmap.getConfig();
            // set default bitmap config if none
            if(bitmapConfig == null) {
                bitmapConfig = Bitmap.Config.ARGB_8888;
            }
            // resource bitmaps are imutable,
            // so we need to convert it to mutable one
            bitmap = bitmap.copy(bitmapConfig, true);

            // The box is exactly width by height, so after the pre-scale drawBitmap places the
            // picture without further stretching.
            RectF dstRect = new RectF(x, y, x + width, y + height);
            Canvas canvas = new Canvas(bitmap);
            canvas.drawBitmap(myBitmap, null, dstRect, null);            
            
        } catch (JSONException e) {
            Log.e("mio_uwpoker", "handleExtraData_Image json err = " + e.getLocalizedMessage());   
        } catch (IOException e) {
            Log.e("mio_uwpoker", "handleExtraData_Image close file failed. err = " + e.getLocalizedMessage());   
        }

        return bitmap;
    }

    /**
     * Encodes the trimmed "content" as a width by height QR code (150x150 by default), draws it at
     * (x, y) on a mutable copy of bitmap, and optionally centers a logo on it. A JSON or encoding
     * error before the copy returns the original bitmap. A failure after the copy, such as a logo
     * without "image", returns the copy with whatever was already drawn.
     */
    public Bitmap handleExtraData_Qrcode(Bitmap bitmap, JSONObject extra_node)
    {
        try {
            String qrcode_content = extra_node.getString("content").trim();
            int x = 0;
            int y = 0;
            int width = 150;
            int height = 150;    
                    
            if (extra_node.has("x")) {
                x = extra_node.getInt("x");
            }

            if (extra_node.has("y")) {
                y = extra_node.getInt("y");
            }

            if (extra_node.has("width")) {
                width = extra_node.getInt("width");
            }

            if (extra_node.has("height")) {
                height = extra_node.getInt("height");
            }

            JSONObject logo_json = null;
                
            if (extra_node.has("logo")) {
                logo_json = extra_node.getJSONObject("logo");
            }

            /* 生成二维码图片 */
            MultiFormatWriter multiFormatWriter = new MultiFormatWriter();
            // Level H is the highest of the four QR error-correction levels; the margin is counted
            // in modules.
            Hashtable hst = new Hashtable();
            hst.put(EncodeHintType.CHARACTER_SET, "utf-8"); // 字符编码
            hst.put(EncodeHintType.MARGIN, 1); // 边框距
            hst.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.H);            
            BitMatrix bm = multiFormatWriter.encode(qrcode_content, BarcodeFormat.QR_CODE, width, height, hst);

            // 这里创建一个int[]的pixel数组，来存储我们二维码中相应的点，
            // 值得注意的是，二维码中，false代表的是空白部分，true代表的是黑色像素点，
            // 所以我们在转化的时候，也要注意，true的地方，我们填充上黑色，false的地方，则填充上白色，这样就生成了二维码
            int[] pixels = new int[width * height];
            // row walks x across width and col walks y down height; BitMatrix.get takes (x, y),
            // and that pixel is stored at col * width + row. E.g. with width 150, bit (3, 2) lands
            // at index 2 * 150 + 3 = 303.
            for (int row = 0; row < width; row++) {
                for (int col = 0; col < height; col++) {
                    if (bm.get(row, col)) {
                        pixels[col * width + row] = 0xff000000;
                    } else {
                        pixels[col * width + row] = 0xffffffff;
                    }
                }
            }
            // setPixels with a stride of width copies the array one row at a time into a bitmap of
            // exactly width by height.
            Bitmap qr_bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            qr_bitmap.setPixels(pixels, 0, width, 0, 0, width, height);

            Bitmap.Config bitmapConfig = bitmap.getConfig();
            // set default bitmap config if none
            if(bitmapConfig == null) {
                bitmapConfig = Bitmap.Config.ARGB_8888;
            }
            // resource bitmaps are imutable,
            // so we need to convert it to mutable one
            bitmap = bitmap.copy(bitmapConfig, true);

            //将二维码画出来            
            RectF dstRect = new RectF(x, y, x + width, y + height);
            Canvas canvas = new Canvas(bitmap);
            // The code is drawn before the logo so the logo ends up on top of it.
            canvas.drawBitmap(qr_bitmap, null, dstRect, null);            

            // The logo uses the same canvas, so it paints into the copy that already holds the QR
            // code; if the logo image is missing, that copy is returned without a logo.
            if (logo_json != null) {
                String imageFileName = logo_json.getString("image");
                InputStream inputStream = getShareImageFile(imageFileName);
                if (inputStream == null) {
                    Log.e("mio_uwpoker", "handleExtraData_Image can't find image " + imageFileName);
                    return bitmap;
                }
                
                Bitmap myBitmap = BitmapFactory.decodeStream(inputStream);
                inputStream.close();

                // Defaults to one fifth of the code's size: 150 / 5 = 30 pixels per side for the
                // default code.
                int logo_width = width / 5;
                int logo_height = height / 5;

                if (logo_json.has("width")) {
                    logo_width = logo_json.getInt("width");
                }

                if (logo_json.has("height")) {
                    logo_height = logo_json.getInt("height");
                }

                if (logo_width != myBitmap.getWidth() || logo_height  != myBitmap.getHeight()) {
                    float scaleWidth = ((float) logo_width) / myBitmap.getWidth();
                    float scaleHeight = ((float) logo_height) / myBitmap.getHeight();
                    Matrix matrix = new Matrix();
                    matrix.postScale(scaleWidth, scaleHeight);
                    myBitmap = Bitmap.createBitmap(myBitmap, 0, 0, myBitmap.getWidth(), myBitmap.getHeight(), matrix, true);
                }

                // Centers the logo in the QR box; with x = 0, width 150 and a 30-pixel logo,
                // logo_x = 0 + 75 - 15 = 60, so the logo spans 60 to 90.
                int logo_x = x + width / 2 - logo_width / 2;
                int logo_y = y + height / 2 - logo_height / 2;

                RectF logoRect = new RectF(logo_x, logo_y, logo_x + logo_width, logo_y + logo_height);
                canvas.drawBitmap(myBitmap, null, logoRect, null);
            }

        } catch (JSONException e) {
            Log.e("mio_uwpoker", "handleExtraData_Qrcode json err = " + e.getLocalizedMessage());            
        } catch (WriterException e) {
            Log.e("mio_uwpoker", "handleExtraData_Qrcode generate qrcode err = " + e.getLocalizedMessage());      
        } catch (IOException e) {
            Log.e("mio_uwpoker", "handleExtraData_Qrcode close file failed. err = " + e.getLocalizedMessage());   
        }

        return bitmap;
    }

    /**
     * Draws "content" as one line of text onto a mutable copy of bitmap, with the top-left of its
     * measured bounds placed near (x, y); the font size defaults to 20 pixels. Color and shadow
     * are optional. Every JSON read happens before the copy, so on a JSON error the original
     * bitmap is returned untouched.
     */
    public Bitmap handleExtraData_Text(Bitmap bitmap, JSONObject extra_node)
    {
        try {
            String text = extra_node.getString("content");
            int x = 0;
            int y = 0;
            int fontsize = 20;
            JSONArray color_arry = null;
            JSONObject shadow_obj = null;

            if (extra_node.has("x")) {
                x = extra_node.getInt("x");
            }          

            if (extra_node.has("y")) {
                y = extra_node.getInt("y");
            }      

            if (extra_node.has("fontsize")) {
                fontsize = extra_node.getInt("fontsize");
            }      

            if (extra_node.has("color")) {
                color_arry = extra_node.getJSONArray("color");
            }

            if (extra_node.has("shadow")) {
                shadow_obj = extra_node.getJSONObject("shadow");
            }

            TextPaint textPaint = new TextPaint();

            textPaint.setAntiAlias(true);
            // With center alignment, the x passed to drawText is the horizontal middle of the
            // text; the ax calculation below relies on this.
            textPaint.setTextAlign(Paint.Align.CENTER);           
            // text size in pixels
            textPaint.setTextSize(fontsize); 
            textPaint.setDither(true);
            textPaint.setFilterBitmap(true);

            if (color_arry != null) {
                // Missing channels fall back to 0 for red, green and blue and 255 for alpha, so
                // [255, 0] gives opaque red.
                int r = 0, g = 0, b = 0, a = 255;

                if (color_arry.length() > 0) {
                    r = color_arry.getInt(0);
                }

                if (color_arry.length() > 1) {
                    g = color_arry.getInt(1);
                }

                if (color_arry.length() > 2) {
                    b = color_arry.getInt(2);
                }

                if (color_arry.length() > 3) {
                    a = color_arry.getInt(3);
                }
                
                textPaint.setColor(Color.argb(a, r, g, b));
            }

            if (shadow_obj != null) {
                // The width becomes the shadow's blur radius with zero offset, so the shadow
                // surrounds the glyphs instead of being displaced.
                int shadow_width = 1;

                if (shadow_obj.has("width")) {
                    shadow_width = shadow_obj.getInt("width");
                }

                JSONArray shadow_color_node = null;
                if (shadow_obj.has("color")) {
                    shadow_color_node = shadow_obj.getJSONArray("color");                
                }

                // With no color array the shadow is opaque gray (180, 180, 180); a partial array
                // keeps that gray for the channels it lacks and 255 for alpha.
                int shadow_color = 0;
                if (shadow_color_node != null) {
                    int r = 180, g = 180, b = 180, a = 255;

                    if (shadow_color_node.length() > 0) {
                        r = shadow_color_node.getInt(0);
                    }

                    if (shadow_color_node.length() > 1) {
                        g = shadow_color_node.getInt(1);
                    }

                    if (shadow_color_node.length() > 2) {
                        b = shadow_color_node.getInt(2);
                    }

                    if (shadow_color_node.length() > 3) {
                        a = shadow_color_node.getInt(3);
                    }

                    shadow_color = Color.argb(a, r, g, b);
                } else {
                    shadow_color = Color.argb(255, 180, 180, 180);
                }

                textPaint.setShadowLayer(shadow_width, 0, 0, shadow_color);
            }

            // Measured after every paint setting is applied, so the bounds reflect the final font
            // size.
            Rect textBounds = new Rect();
            textPaint.getTextBounds(text, 0, text.length(), textBounds);

            //actual x, y
            int ax = x + textBounds.width() / 2;
            // x acts as the left edge and y as the top: with 80x20 bounds and (10, 5), the text is
            // centered on ax = 10 + 40 = 50 with its baseline at ay = 5 + 20 = 25.
            int ay = y + textBounds.height();

            Bitmap.Config bitmapConfig = bitmap.getConfig();
            // set default bitmap config if none
            if(bitmapConfig == null) {
                bitmapConfig = Bitmap.Config.ARGB_8888;
            }
            // resource bitmaps are imutable,
            // so we need to convert it to mutable one
            bitmap = bitmap.copy(bitmapConfig, true);

            Canvas canvas = new Canvas(bitmap);
            canvas.drawText(text, ax , ay , textPaint);
            
        } catch (JSONException e) {
            Log.e("mio_uwpoker", "handleExtraData_Text json err = " + e.getLocalizedMessage());   
        }
   
        return bitmap;
    }

    /**
     * Checks whether inFileName exists in the APK assets by listing one directory level per path
     * segment and appending each matched segment to assetsPath. Returns true only if every segment
     * matched; e.g. "img/ui/bg.png" needs "img" in the root listing, "ui" in list("img") and
     * "bg.png" in list("img/ui"). A path naming an asset directory also returns true. A listing
     * error returns false.
     */
    public boolean isFileExistInAssetsPath(String inFileName) {        
        int currentCmpIndex = 0;
        try {
            // Doubled slashes are collapsed first so that splitting does not create an empty
            // segment between them.
            String[] nameSegs = inFileName.replaceAll("//", "/").split("/");

            String assetsPath = "";
            AssetManager assetsManager = AppActivity.ins().getAssets();
            String[] files;
            for (currentCmpIndex = 0; currentCmpIndex < nameSegs.length; currentCmpIndex++) {
                files = assetsManager.list(assetsPath);
                int nameCompareIndex;
                for (nameCompareIndex = 0; nameCompareIndex < files.length; nameCompareIndex++) {
                    if (files[nameCompareIndex].equals(nameSegs[currentCmpIndex])) {
                        if (assetsPath.equals("")) {
                            assetsPath = assetsPath + nameSegs[currentCmpIndex];
                        } else {
                            assetsPath = assetsPath + "/" + nameSegs[currentCmpIndex];
                        }
                        break;
                    }
                }

                // The inner loop ran off the end, meaning this segment was not found, so the walk
                // stops with currentCmpIndex below nameSegs.length.
                if (nameCompareIndex == files.length) {
                    break;
                }
            }

            return currentCmpIndex == nameSegs.length;
        } catch (IOException e) {
            Log.e("mio_uwpoker", "isFileExistInAssetsPath file not exist, err = " + e.getLocalizedMessage());
        }
        
        return false;
    }

    /**
     * Posts a "native_share_result" message to the script on the game thread, carrying ret_id,
     * ret_str and the share key. The codes sent from this class are 0 with an empty string, -1
     * "cancel" and -2 "failed".
     */
    public void jsbToScriptShareResult(int retId, String retStr) {
        Log.i("mio_uwpoker", "jsbToScriptShareResult");

        CocosHelper.runOnGameThreadAtForeground(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject retObj = new JSONObject();
                    retObj.put("ret_id", retId);
                    retObj.put("ret_str", retStr);
                    // mShareKey is read when the runnable runs, not when it was posted, so a share
                    // started in between changes the key reported.
                    retObj.put("share_key", mShareKey);                    
                    JsbBridge.sendToScript("native_share_result", retObj.toString());
                } catch (JSONException e) {
                    Log.e("mio_uwpoker", "jsbToScriptShareResult Json Exception: " +e.getLocalizedMessage());
                }
            }
        });
    }

    /**
     * Maps the chooser's return to a script result; requestCode is only logged. RESULT_OK and
     * RESULT_CANCELED give 0 with an empty string, unless they arrive within 3000 ms of the
     * launch, which gives -1 "cancel"; any other code gives -2 "failed". E.g. returning 1500 ms
     * after launch gives -1, while 5000 ms gives 0.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.i("mio_uwpoker", "system share ReqCode " + requestCode + " result Code " + resultCode);
        String ret_str = "";
        int ret_id = 0;        
        if (resultCode == Activity.RESULT_OK || resultCode == Activity.RESULT_CANCELED) {          
            if ( System.currentTimeMillis() - mShareTime < 3000 ) {
                ret_str = "cancel";
                ret_id = -1;
            }                 
        } else {
            ret_id = -2;
            ret_str = "failed";
        }
        jsbToScriptShareResult(ret_id, ret_str);
    }
    
    /**
     * Builds the share image from "imagename", draws each "extra_data" node onto it, and opens the
     * system share chooser. On a missing image or bad JSON it returns without sending any result
     * to the script; when share.jpg can't be written it sends -2 instead of sharing.
     */
    public void shareNative(int share_key, String argJson) {
        try {
            // Stored before any other work, so every result sent for this share, including the -2
            // below, carries this key.
            mShareKey = share_key;

            JSONObject shareParam = new JSONObject(argJson);
            String imageFileName = shareParam.getString("imagename");
            InputStream inputStream = getShareImageFile(imageFileName);
            // A missing base image ends the call silently: no chooser opens and the script
            // receives no result.
            if (inputStream == null) {
                Log.e("mio_uwpoker", "shareNative can't find image " + imageFileName);
                return;
            }
            
            Bitmap myBitmap = BitmapFactory.decodeStream(inputStream);
            inputStream.close();

            int width = myBitmap.getWidth();
            int height = myBitmap.getHeight();

            if (shareParam.has("width")) {
                width = shareParam.getInt("width");
            }

            if (shareParam.has("height")) {
                height = shareParam.getInt("height");
            }

            // Uses the same matrix rescale as image nodes, so extra_data coordinates are in pixels
            // of the rescaled base.
            if (width != myBitmap.getWidth() || height != myBitmap.getHeight()) {
                float scaleWidth = ((float) width) / myBitmap.getWidth();
                float scaleHeight = ((float) height) / myBitmap.getHeight();
                Matrix matrix = new Matrix();
                matrix.postScale(scaleWidth, scaleHeight);
                myBitmap = Bitmap.createBitmap(myBitmap, 0, 0, myBitmap.getWidth(), myBitmap.getHeight(), matrix, true);
            }

            // "extra_data" is required; without it getJSONArray throws and nothing is shared.
            JSONArray extraData_Array = shareParam.getJSONArray("extra_data");
            Log.i("mio_uwpoker", "extraData len " + extraData_Array.length());

            // Nodes are drawn in array order, so later nodes paint over earlier ones. Each handler
            // returns a bitmap that replaces myBitmap; a node that failed returns the one it was
            // given. Unknown types are logged and skipped.
            for (int i = 0; i < extraData_Array.length(); ++i) {
                JSONObject extra_node = extraData_Array.getJSONObject(i);
                String node_type = extra_node.getString("type");
                if (node_type.equals("image")) {
                    myBitmap = handleExtraData_Image(myBitmap, extra_node);
                } else if (node_type.equals("text")) {
                    myBitmap = handleExtraData_Text(myBitmap, extra_node);
                } else if (node_type.equals("qrcode")) {
                    myBitmap = handleExtraData_Qrcode(myBitmap, extra_node);
                } else {
                    Log.e("mio_uwpoker", "shareNative unknown extra_data type is " + node_type);
                }
            }

            Intent share = new Intent(Intent.ACTION_SEND);
            share.setType("image/*");
            share.putExtra(Intent.EXTRA_SUBJECT, "Share");

            // bitMap2File recycles myBitmap on success and signals failure only by the file's
            // absence, hence the exists() check.
            File shareFile = bitMap2File(myBitmap);            
            if (!shareFile.exists()) {
                jsbToScriptShareResult(-2, "failed");
                return;
            }
            // The authority is the package name plus ".provider"; FileProvider throws
            // IllegalArgumentException unless a provider with that authority, whose paths cover
            // the external cache, is declared.
            Uri contentUri = FileProvider.getUriForFile(AppActivity.ins().getBaseContext(), AppActivity.ins().getApplicationContext().getPackageName() + ".provider", shareFile);
            share.putExtra(Intent.EXTRA_STREAM, contentUri);
            // Recorded just before launch so onActivityResult can measure how long the chooser
            // stayed open; 10003 is the request code the chooser's result carries.
            mShareTime = System.currentTimeMillis();
            AppActivity.ins().startActivityForResult(Intent.createChooser(share, "Share to"), 10003);
            
        } catch (JSONException e) {            
            Log.e("mio_uwpoker", "shareNative json err = " + e.getLocalizedMessage());            
        } catch (IOException e) {
            Log.e("mio_uwpoker", "shareNative close file failed. err = " + e.getLocalizedMessage());   
        }
    }
}
