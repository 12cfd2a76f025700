/*
 * The first call reads the file, writing a random UUID into it first if it is absent, and caches
 * the text in a static field; later calls return the cache. Because id is synchronized, two first
 * calls cannot race on the file.
 */
package sg.com.gartetec.mtcs.util;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.UUID;

/**
 * An id made once per install and kept in a private file, so it stays until the app is removed.
 */
public class Installation {
    private static final String INSTALLATION_FILE = "INSTALLATION";

    private static String id;

    public static synchronized String id(Context context) {
        if (id == null) {
            File installation = new File(context.getFilesDir(), INSTALLATION_FILE);
            try {
                if (!installation.exists()) {
                    FileOutputStream out = new FileOutputStream(installation);
                    out.write(UUID.randomUUID().toString().getBytes());
                    out.close();
                }
                FileInputStream in = new FileInputStream(installation);
                // Sized by the file's length; a UUID string is 36 bytes.
                byte[] bytes = new byte[(int) installation.length()];
                int read = in.read(bytes);
                in.close();
                id = new String(bytes, 0, read);
            } catch (IOException e) {
                // The id stays null, so the next call tries the file again.
                throw new RuntimeException(e);
            }
        }
        return id;
    }
}
