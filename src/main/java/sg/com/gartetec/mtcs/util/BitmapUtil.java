/*
 * Image helpers: decoding a file at a fixed size, and compressing a bitmap to JPEG bytes in
 * memory.
 */
package sg.com.gartetec.mtcs.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.File;

public class BitmapUtil {

    /**
     * Decodes the image file and scales it to exactly width by height.
     */
    public static Bitmap decodeWithFixedResize(File file, int width, int height) {
        Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
        // The aspect ratio is not kept: 640 by 480 scaled to 300 by 300 squeezes the width. The
        // true argument filters the scaling.
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }

    /**
     * The bitmap compressed as a JPEG of the given quality (0 to 100).
     */
    public static byte[] getBitmapAsBytes(Bitmap bitmap, int quality) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
        return out.toByteArray();
    }
}
