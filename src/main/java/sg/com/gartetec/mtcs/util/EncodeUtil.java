/*
 * JPEG at quality 100, then Base64 without line breaks, so the text fits in JSON.
 */
package sg.com.gartetec.mtcs.util;

import android.graphics.Bitmap;
import android.util.Base64;

public class EncodeUtil {

    /**
     * The bitmap as a JPEG, in Base64 text.
     */
    public static String encodeBitmapAsBase64String(Bitmap bitmap) {
        return Base64.encodeToString(BitmapUtil.getBitmapAsBytes(bitmap, 100), Base64.NO_WRAP);
    }
}
