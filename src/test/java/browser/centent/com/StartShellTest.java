/*
 * Launches Shell in Robolectric with native graphics on a 360 by 640 dp screen at xhdpi. It lays
 * the window's decor view out at 720 by 1280 pixels, draws it into an ARGB bitmap and writes that
 * bitmap as a PNG. Native graphics mode makes the drawing produce real pixels.
 */
package browser.centent.com;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start command of the README: launches Shell and writes what it shows to target/shell.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartShellTest {

    @Test
    public void startShellAndWriteScreenshot() throws Exception {
        Shell shell = Robolectric.buildActivity(Shell.class).setup().get();
        ShadowLooper.idleMainLooper();
        View root = shell.getWindow().getDecorView();
        // 360 by 640 dp at xhdpi's factor of 2 is 720 by 1280 pixels, so this measure matches the
        // configured screen.
        root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 720, 1280);
        Bitmap bitmap = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The relative path resolves against the test run's working directory, and the target
        // folder must already exist or FileOutputStream throws.
        File out = new File("target/shell.png");
        try (FileOutputStream stream = new FileOutputStream(out)) {
            // PNG is lossless, so the quality value of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
    }
}
