package my.id.amethyst.proxionline;

import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The README's start command: launches the app from its launcher intent with the stand-ins
 * running, prints the texts on screen and writes a PNG of the window. With -Dkey=... it types that
 * key and taps Login first. Not part of the test run (its name matches no test pattern).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    @Test public void start() throws Exception {
        Harness.setUp();
        MainActivity activity = Harness.launch().get();
        String key = System.getProperty("key", "");
        if (!key.isEmpty()) {
            activity.keyField.setText(key);
            activity.submitLicense();
            Harness.settle(activity);
        }
        View window = activity.getWindow().getDecorView();
        window.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2200, View.MeasureSpec.EXACTLY));
        window.layout(0, 0, 1080, 2200);
        Bitmap picture = Bitmap.createBitmap(1080, 2200, Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(picture));
        File out = new File("target/screen.png").getAbsoluteFile();
        try (FileOutputStream stream = new FileOutputStream(out)) { assertTrue(picture.compress(Bitmap.CompressFormat.PNG, 100, stream)); }
        System.out.println("SCREEN TEXT: " + Harness.screen(activity));
        System.out.println("SCREEN PNG: " + out);
    }
}
