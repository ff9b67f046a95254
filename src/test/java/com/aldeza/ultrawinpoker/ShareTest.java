/*
 * Checks share_native, which composes a picture from a background image under the engine's
 * writable path and the layers listed in extra_data, saves it as share.jpg in the external cache
 * and starts a chooser for result with request code 10003. The chooser's result comes back to the
 * script as native_share_result. image writes solid-colour PNGs where the app looks for them,
 * share wraps the layers in a 200x160 request, and shared decodes the saved file. near and anyNear
 * compare colours with a tolerance.
 */
package com.aldeza.ultrawinpoker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;

import com.cocos.lib.CocosHelper;

import java.io.File;
import java.io.FileOutputStream;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

/**
 * Native graphics mode makes drawing and compressing produce real pixels that the checks can read
 * back.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShareTest extends AppTestBase {
    private static final String ICON = "{\"type\":\"image\",\"content\":\"share/icon.png\",\"x\":10,\"y\":10,\"width\":20,\"height\":20}";
    private static final String TEXT = "{\"type\":\"text\",\"content\":\"WIN\",\"x\":40,\"y\":10,\"fontsize\":40,\"color\":[0,0,255]}";
    /**
     * The QR code covers x 100..190 and y 60..150, and its logo is drawn at the centre, about
     * (145,105).
     */
    private static final String QR = "{\"type\":\"qrcode\",\"content\":\"https://example.com/invite\",\"x\":100,\"y\":60,\"width\":90,\"height\":90,\"logo\":{\"image\":\"share/icon.png\"}}";

    private static void image(String path, int width, int height, int color) throws Exception {
        File file = new File(CocosHelper.getWritablePath(), path);
        file.getParentFile().mkdirs();
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private void share(String... nodes) {
        // json_data travels as a string inside the message, so JSONObject.quote escapes its
        // quotes.
        String jsonData = "{\"imagename\":\"share/bg.png\",\"width\":200,\"height\":160,\"extra_data\":[" + String.join(",", nodes) + "]}";
        send("share_native", "{\"share_key\":5,\"json_data\":" + JSONObject.quote(jsonData) + "}");
    }

    private Bitmap shared() {
        return BitmapFactory.decodeFile(new File(activity.getExternalCacheDir(), "share.jpg").getPath());
    }

    /**
     * Each channel may differ by less than 40, which absorbs lossy JPEG and scaling. For example,
     * pixel (250,10,5) is near RED (255,0,0): the differences are 5, 10 and 5.
     */
    private static boolean near(int pixel, int color) {
        return Math.abs(Color.red(pixel) - Color.red(color)) < 40 && Math.abs(Color.green(pixel) - Color.green(color)) < 40
                && Math.abs(Color.blue(pixel) - Color.blue(color)) < 40;
    }

    /**
     * Right and bottom are exclusive, and the scan returns at the first matching pixel.
     */
    private static boolean anyNear(Bitmap bitmap, int left, int top, int right, int bottom, int color) {
        for (int x = left; x < right; x++) {
            for (int y = top; y < bottom; y++) {
                if (near(bitmap.getPixel(x, y), color)) {
                    return true;
                }
            }
        }
        return false;
    }

    private void startWithImages() throws Exception {
        start();
        image("share/bg.png", 100, 80, Color.RED);
        image("share/icon.png", 40, 40, Color.GREEN);
    }

    @Test
    public void shareDrawsEveryLayerAndOpensTheChooser() throws Exception {
        startWithImages();
        share(ICON, TEXT, QR, "{\"type\":\"sticker\"}");

        Intent chooser = nextStartedForResult(10003);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.aldeza.ultrawinpoker.provider", stream.getAuthority());

        Bitmap picture = shared();
        assertEquals(200, picture.getWidth());
        assertEquals(160, picture.getHeight());
        // (5,150) lies outside the 100x80 source, so it is red only if the background is stretched
        // to the whole 200x160 canvas.
        assertTrue(near(picture.getPixel(5, 150), Color.RED));
        assertTrue(near(picture.getPixel(20, 20), Color.GREEN));
        // The exact glyph pixels vary, so the test only asks for some blue in the text's box.
        assertTrue(anyNear(picture, 40, 10, 100, 50, Color.BLUE));
        // A QR code needs both dark and light modules, so black and white must both appear in its
        // area.
        assertTrue(anyNear(picture, 100, 60, 190, 150, Color.BLACK));
        assertTrue(anyNear(picture, 100, 60, 190, 150, Color.WHITE));
        assertTrue(near(picture.getPixel(145, 105), Color.GREEN));
    }

    @Test
    public void theNewVersionFolderWinsAndAMissingLayerImageIsLeftOut() throws Exception {
        startWithImages();
        image("new_version/share/bg.png", 100, 80, Color.YELLOW);
        share(ICON.replace("share/icon.png", "share/none.png"));
        Bitmap picture = shared();
        assertTrue(near(picture.getPixel(20, 20), Color.YELLOW));
    }

    @Test
    public void missingImageOrExtraDataSharesNothing() throws Exception {
        start();
        // No background exists yet, so nothing is shared; the second request has a background but
        // no extra_data.
        share(ICON);
        image("share/bg.png", 100, 80, Color.RED);
        send("share_native", "{\"share_key\":5,\"json_data\":\"{\\\"imagename\\\":\\\"share/bg.png\\\"}\"}");
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(new File(activity.getExternalCacheDir(), "share.jpg").exists());
    }

    @Test
    public void shareResultDependsOnTimeAndResultCode() throws Exception {
        startWithImages();
        share(ICON);
        Intent chooser = nextStartedForResult(10003);
        // RESULT_OK right after the share still counts as a cancel (-1).
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, null);
        idle();
        assertEquals("{\"ret_id\":-1,\"ret_str\":\"cancel\",\"share_key\":5}", lastReply("native_share_result").toString());

        // Once mShareTime is moved 3000 ms earlier, even RESULT_CANCELED counts as success (0),
        // while RESULT_FIRST_USER reports -2 "failed".
        ShareCtrl.ins().mShareTime -= 3000;
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_CANCELED, null);
        idle();
        assertEquals("{\"ret_id\":0,\"ret_str\":\"\",\"share_key\":5}", lastReply("native_share_result").toString());

        shadowOf(activity).receiveResult(chooser, Activity.RESULT_FIRST_USER, null);
        idle();
        assertNotNull(lastReply("native_share_result"));
        assertEquals(-2, lastReply("native_share_result").getInt("ret_id"));
        assertEquals("failed", lastReply("native_share_result").getString("ret_str"));
    }
}
