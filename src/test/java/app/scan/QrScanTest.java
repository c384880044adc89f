/*
 * Tests the QR scanner screen under Robolectric's native graphics mode, so Bitmap pixels and PNG
 * encoding are real and a generated code can be decoded back. openScanner may grant the camera
 * permission first, then opens the scanner from the menu. Image scans build a QR PNG with ZXing,
 * tap the gallery button and answer the open-document request with that file's Uri. Live scans
 * call the barcode view's callback directly. Each test checks the URL the main screen loaded and
 * whether the scanner is still on top.
 */
package app.scan;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;

import androidx.fragment.app.Fragment;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

import browser.MainScreenSupport;
import browser.centent.com.R;
import browser.centent.com.Shell;
import browser.centent.com.ShellTestSupport;
import io.reactivex.rxjava3.plugins.RxJavaPlugins;
import io.reactivex.rxjava3.schedulers.Schedulers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The QR scanner opened from Shell's menu (item 25): decoding a picked image, the camera permission and the torch.
 * The camera is a stand-in, so a live scan is driven through the scanner's callback.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class QrScanTest {
    private Shell shell;

    @Before
    public void setUp() throws Exception {
        // Lets IO work run inline, so a decoded result is ready once the main looper idles.
        RxJavaPlugins.setIoSchedulerHandler(s -> Schedulers.trampoline());
        shell = ShellTestSupport.startAgreed();
    }

    @After
    public void tearDown() {
        RxJavaPlugins.reset();
    }

    private QrScanFragment openScanner(boolean cameraAllowed) {
        if (cameraAllowed) {
            // Granted before opening, so the scanner can start its preview. Without the grant it
            // asks for the permission, which the denial test relies on.
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        }
        // pickMenuItem returns the fragment now on top, checked to be the scanner.
        Fragment top = MainScreenSupport.pickMenuItem(shell, 25, false);
        assertTrue(top instanceof QrScanFragment);
        return (QrScanFragment) top;
    }

    /** A PNG of the text's QR code, or a blank picture for null. */
    private static Uri picture(String text) throws Exception {
        // A 240 by 240 white canvas. With null text it stays blank, so decoding finds no code.
        Bitmap bitmap = Bitmap.createBitmap(240, 240, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        if (text != null) {
            // Encoded at the canvas size, so each matrix cell maps to one pixel: black for set
            // cells, white otherwise.
            BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 240, 240);
            for (int y = 0; y < 240; y++) {
                for (int x = 0; x < 240; x++) {
                    bitmap.setPixel(x, y, matrix.get(x, y) ? Color.BLACK : Color.WHITE);
                }
            }
        }
        // PNG is lossless, so the quality value of 100 has no effect on the output.
        File file = File.createTempFile("qrcode", ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return Uri.fromFile(file);
    }

    /** Taps the gallery button and answers the document picker with the picture. */
    private void pickImage(QrScanFragment scanner, Uri image) {
        ShellTestSupport.click(scanner, R.id.ah);
        // The gallery tap must start an open-document request. It is answered OK with the image
        // Uri, and one idle delivers the decoded result.
        ShadowActivity.IntentForResult picker = shadowOf(shell).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.getAction());
        shadowOf(shell).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(image));
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void picturedUrlIsDecodedAndLoaded() throws Exception {
        QrScanFragment scanner = openScanner(true);
        // Text that is a URL is loaded as is, and the scanner leaves the top of the stack.
        pickImage(scanner, picture("https://example.com/from-qr"));
        assertFalse(ShellTestSupport.top(shell) instanceof QrScanFragment);
        assertEquals("https://example.com/from-qr", MainScreenSupport.loadedUrl(shell));
    }

    @Test
    public void picturedTextIsSearched() throws Exception {
        pickImage(openScanner(true), picture("qr words"));
        // Non-URL text is searched: the loaded URL contains the words. The loaded URL is also the
        // failure message, so a mismatch shows what was loaded.
        assertTrue(MainScreenSupport.loadedUrl(shell), MainScreenSupport.loadedUrl(shell).contains("qr"));
    }

    @Test
    public void pictureWithoutCodeShowsMessage() throws Exception {
        QrScanFragment scanner = openScanner(true);
        pickImage(scanner, picture(null));
        // A picture with no code shows the R.string.ms toast and keeps the scanner open for
        // another try.
        assertEquals(shell.getString(R.string.ms), ShadowToast.getTextOfLatestToast());
        assertTrue(ShellTestSupport.top(shell) instanceof QrScanFragment);
    }

    @Test
    public void liveScanResultIsLoadedOnce() {
        QrScanFragment scanner = openScanner(true);
        // The preview is running because the camera was granted. The result is injected through
        // the scanner's own callback.
        assertTrue(scanner.barcodeView.getBarcodeView().isPreviewActive());
        scanner.barcodeView.getCallback().barcodeResult(
                new Result("https://example.com/live", null, null, BarcodeFormat.QR_CODE));
        ShadowLooper.idleMainLooper();
        assertEquals("https://example.com/live", MainScreenSupport.loadedUrl(shell));
        assertFalse(ShellTestSupport.top(shell) instanceof QrScanFragment);
    }

    @Test
    public void cameraDenialShowsMessage() {
        QrScanFragment scanner = openScanner(false);
        // With no grant, opening the scanner requests CAMERA. The denial is fed back with the
        // request's own code so the scanner recognises it.
        ShadowActivity.PermissionsRequest request = shadowOf(shell).getLastRequestedPermission();
        assertEquals(Manifest.permission.CAMERA, request.requestedPermissions[0]);
        shell.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        ShadowLooper.idleMainLooper();
        assertEquals("Permission denied", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void torchButtonTogglesTorch() {
        QrScanFragment scanner = openScanner(true);
        // Each click flips both the button's selected state and the barcode view's torch; a second
        // click turns both off again.
        ShellTestSupport.click(scanner, R.id.ai);
        assertTrue(scanner.flashButton.isSelected());
        assertTrue(scanner.barcodeView.getBarcodeView().isTorchOn());
        ShellTestSupport.click(scanner, R.id.ai);
        assertFalse(scanner.flashButton.isSelected());
        assertFalse(scanner.barcodeView.getBarcodeView().isTorchOn());
    }
}
