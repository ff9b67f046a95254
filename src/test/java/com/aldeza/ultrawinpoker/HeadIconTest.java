/*
 * Tests of the head-icon flow. A gallery pick or a camera capture goes to a crop activity, and the
 * result is saved as a 200 by 200 JPEG named playernewhead.bin in the external cache directory,
 * answered on native_head_icon_result. Results of started activities are played back with the
 * request codes the app used. The camera path first asks for any missing permissions and starts
 * the capture only once they are granted. Native graphics mode lets the bitmaps really be encoded
 * and decoded.
 */
package com.aldeza.ultrawinpoker;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = RealGetBitmap.class)
public class HeadIconTest extends AppTestBase {
    /**
     * Order matters, because the camera request is compared with assertArrayEquals against this
     * array.
     */
    private static final String[] BOTH = {Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE};

    private static void photo(File file) throws Exception {
        // The source is 300 by 150, so a saved 200 by 200 result shows the app resized the image
        // rather than copying it.
        Bitmap bitmap = Bitmap.createBitmap(300, 150, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
    }

    private void answer(Intent request, int resultCode, Intent data) {
        shadowOf(activity).receiveResult(request, resultCode, data);
        idle();
    }

    /** Plays the crop app: it writes back to its input URI and answers with that URI. */
    private void cropAnswers(Uri expected) {
        Intent crop = nextStartedForResult(10006);
        assertEquals("com.android.camera.action.CROP", crop.getAction());
        assertEquals(expected, crop.getData());
        // Answers with the input URI unchanged, so the app reads back the same image it sent to
        // the crop.
        answer(crop, Activity.RESULT_OK, new Intent().setData(crop.getData()));
    }

    private void assertSavedHead() throws Exception {
        File head = new File(activity.getExternalCacheDir(), "playernewhead.bin");
        JSONObject reply = lastReply("native_head_icon_result");
        assertEquals(0, reply.getInt("ret_id"));
        assertEquals(activity.getExternalCacheDir().getAbsolutePath(), reply.getString("file_path"));
        assertEquals("playernewhead.bin", reply.getString("image_name"));
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        // Reads only the header, so the check covers size and format without decoding pixels.
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(head.getPath(), bounds);
        assertEquals(200, bounds.outWidth);
        assertEquals(200, bounds.outHeight);
        assertEquals("image/jpeg", bounds.outMimeType);
    }

    private int lastRetId() throws Exception {
        return lastReply("native_head_icon_result").getInt("ret_id");
    }

    @Test
    public void photoIsPickedCroppedAndSaved() throws Exception {
        start();
        File picked = new File(activity.getExternalCacheDir(), "picked.jpg");
        photo(picked);
        send("select_headicon_from_photo", "{}");
        Intent pick = nextStartedForResult(10004);
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, pick.getData());

        answer(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        cropAnswers(Uri.fromFile(picked));
        assertSavedHead();
    }

    @Test
    public void cancelledPickMissingCropDataAndUnreadableImageFail() throws Exception {
        start();
        send("select_headicon_from_photo", "{}");
        Intent pick = nextStartedForResult(10004);
        // Cancelling the pick answers -4 without starting a crop.
        answer(pick, Activity.RESULT_CANCELED, null);
        assertEquals(-4, lastRetId());

        Uri missing = Uri.fromFile(new File(activity.getExternalCacheDir(), "gone.jpg"));
        // The same pick intent is answered again, now with a URI to a file that does not exist,
        // and the app still starts the crop.
        answer(pick, Activity.RESULT_OK, new Intent().setData(missing));
        Intent crop = nextStartedForResult(10006);
        // A crop result with no data answers -3. One whose URI cannot be read answers -2.
        answer(crop, Activity.RESULT_OK, null);
        assertEquals(-3, lastRetId());
        answer(crop, Activity.RESULT_OK, new Intent().setData(missing));
        assertEquals(-2, lastRetId());
    }

    @Test
    public void cameraAsksOnlyForTheMissingPermission() {
        start();
        // With storage already granted, only the camera permission is requested, under code 20001,
        // and no capture is started yet.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        send("select_headicon_from_camera", "{}");
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(20001, request.requestCode);
        assertArrayEquals(new String[]{Manifest.permission.CAMERA}, request.requestedPermissions);
        assertNull(nextStartedForResult(10005));
    }

    @Test
    public void cameraPhotoIsCroppedAndSavedOnceGranted() throws Exception {
        start();
        send("select_headicon_from_camera", "{}");
        assertArrayEquals(BOTH, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        assertNull(nextStartedForResult(10005));
        shadowOf(activity.getApplication()).grantPermissions(BOTH);
        // Called directly after granting both permissions in the shadow, so the app's own
        // permission check also passes. This call is what starts the capture.
        activity.onRequestPermissionsResult(20001, BOTH,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        idle();

        Intent capture = nextStartedForResult(10005);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        // The capture targets a FileProvider URI. The test plays the camera by writing
        // tempPhoto.jpg into the external cache, the file the crop then reads.
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("com.aldeza.ultrawinpoker.fileprovider", output.getAuthority());
        photo(new File(activity.getExternalCacheDir(), "tempPhoto.jpg"));

        // The capture result carries no data, so the app uses its own output URI, which is what
        // the crop is expected to receive.
        answer(capture, Activity.RESULT_OK, null);
        cropAnswers(output);
        assertSavedHead();
    }
}
