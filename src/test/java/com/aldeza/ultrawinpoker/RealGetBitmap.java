/*
 * Registered as a Robolectric shadow through @Config(shadows = ...), it makes getBitmap decode
 * whatever the content resolver yields for the URI.
 */
package com.aldeza.ultrawinpoker;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.IOException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;
import org.robolectric.util.reflector.Static;

/** Robolectric's own MediaStore shadow answers a blank bitmap for any URI; this runs Android's code. */
@Implements(MediaStore.Images.Media.class)
public class RealGetBitmap {
    @Implementation
    protected static Bitmap getBitmap(ContentResolver resolver, Uri uri) throws IOException {
        // @Direct calls the framework's implementation and not the shadowed one, which would land
        // back in this method.
        return reflector(MediaReflector.class).getBitmap(resolver, uri);
    }

    @ForType(MediaStore.Images.Media.class)
    interface MediaReflector {
        @Static
        @Direct
        Bitmap getBitmap(ContentResolver resolver, Uri uri) throws IOException;
    }
}
