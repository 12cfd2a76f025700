/*
 * Starts the launcher screen through launch(), draws its whole window into a bitmap, saves that as
 * a PNG under target and prints the visible texts in the window. GraphicsMode NATIVE makes
 * Robolectric paint real pixels, and both the drawing and the text walk start from the window's
 * decor view.
 */
package sg.com.gartetec.mtcs;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The app's start on this machine (the README's start command, not a test): the stand-in server
 * comes up, Robolectric starts the application and the launcher's screen, and the screen is
 * written to target/start-screen.png and its texts printed.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends AppTest {

    @Test
    public void start() throws Exception {
        Activity activity = launch().get();
        View screen = activity.getWindow().getDecorView();

        // The bitmap takes the decor view's laid-out size, so the PNG covers the whole window.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/start-screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen " + activity.getClass().getSimpleName()
                + " (target/start-screen.png):");
        printTexts(screen);
    }

    /**
     * Walks the view tree depth first and prints each shown TextView, with its hint in brackets
     * when it has one; isShown() is false under a hidden ancestor, so nothing below a hidden group
     * is printed.
     */
    private static void printTexts(View view) {
        if (view instanceof TextView && view.isShown()) {
            TextView textView = (TextView) view;
            System.out.println("  " + textView.getText() + (textView.getHint() != null ? " [" + textView.getHint() + "]" : ""));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
