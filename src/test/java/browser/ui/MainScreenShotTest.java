/*
 * Renders three states of the main window as PNG files in the directory given by the "shots"
 * property: the loaded page, the menu sheet's dialog, and the screen after slot 3 is pressed.
 * Native graphics mode makes the canvas hold real pixels. The qualifier gives 360dp width, which
 * at xhdpi's 2x density is the 720 pixels used for every measure.
 */
package browser.ui;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;

import browser.MainScreenSupport;
import browser.centent.com.Shell;

/**
 * Draws the main screen and the menu sheet to files named by the system property "shots" (skipped without it).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class MainScreenShotTest {

    /**
     * Menu files are measured AT_MOST, so the dialog's decor view takes its content height up to
     * 1280; every other state must fill exactly 1280. The bitmap is 1280 tall in both cases.
     */
    private static void draw(View root, String name) throws Exception {
        root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, name.startsWith("menu") ? View.MeasureSpec.AT_MOST : View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 720, root.getMeasuredHeight());
        Bitmap bitmap = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The file is created inside the property's directory, so that directory must already
        // exist; try-with-resources closes the stream even when compress throws.
        try (FileOutputStream out = new FileOutputStream(new File(System.getProperty("shots"), name))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    @Test
    public void drawMainScreenAndMenu() throws Exception {
        if (System.getProperty("shots") == null) {
            return;
        }
        Shell shell = MainScreenSupport.start();
        MainScreenSupport.browser(shell).load("https://example.test/");
        // Runs the main-thread work queued by the load before the first draw.
        ShadowLooper.idleMainLooper();
        draw(shell.getWindow().getDecorView(), "main.png");
        draw(MainScreenSupport.openMenu(shell).getDialog().getWindow().getDecorView(), "menu.png");
        // Slot 3 opens the tabs sheet, so the third file is named after it.
        MainScreenSupport.pressSlot(shell, 3);
        draw(shell.getWindow().getDecorView(), "tabs.png");
    }
}
