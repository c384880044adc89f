package app.scan;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.HapticFeedbackConstants;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import b.a.e.b_2;

import browser.centent.com.R;

import com.tuyafeng.scanner.DecoratedBarcodeView;
import com.tuyafeng.support.widget.TYFActionBar;

import d.h.f.a_2;
import d.h.f.d_2;
import d.h.f.e_2;
import d.h.f.k_2;
import d.h.f.u;
import d.h.f.y;

import lib.support.contract.PickImageContract;
import lib.support.util.ActionBarIcons;
import lib.support.util.DimenUtils;
import lib.support.util.ToastUtils;

import f.a.a.b.g_2;

import app.browser.graphics.DrawableUtils;
import app.browser.base.rx.LifecycleBinder;

import app.script.rules.ActionBarUtils;
import app.browser.base.util.PermissionUtils;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.List;

/**
 * Live camera QR scanner that can also decode a picked image. The first non-empty text it finds is
 * handed back to the caller, and the fragment then closes.
 */
public class QrScanFragment extends Fragment {

    public DecoratedBarcodeView barcodeView;

    public ImageView flashButton;
    public ImageView galleryButton;

    public boolean flashOn = false;
    public double frameScale = 0;

    public String resultText;

    public final a_2
            scanCallback = new a_2() {
        @Override
        public void a(List<e_2> results) {

        }

        @Override
        public void b(d_2 result) {
            // Ignores null text and repeats of the last result, so a code held in view returns
            // only once.
            if (result.a() != null && !result.a().equals(resultText)) {
                resultText = result.a();
                barcodeView.setStatusText(result.a());
                returnResult();
            }
        }
    };

    public final b_2<Void>
            galleryLauncher = t2(new PickImageContract(), this::decodeImage);
    public final b_2<String>
            permissionLauncher = t2(new b.a.e.d.e_2(), this::onPermissionResult);

    @Override
    public View x1(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.u, container, false);
        return ActionBarIcons.wrapRoot(this, view, true);
    }

    @Override
    public void S1(View view, Bundle savedInstanceState) {
        super.S1(view, savedInstanceState);

        TYFActionBar bar = view.findViewById(R.id.dv);
        ActionBarUtils.setTitle(bar, R.string.nj);
        bar.setBackgroundColor(Color.TRANSPARENT);
        bar.setContentColor(Color.WHITE);

        barcodeView = view.findViewById(R.id.ad);
        barcodeView.getBarcodeView().setDecoderFactory(
                new k_2(2052));
        barcodeView.b(scanCallback);

        flashButton = view.findViewById(R.id.ai);
        flashButton.setImageDrawable(DrawableUtils.createIcon(
                c0(), R.drawable.dl, R.string.rz));

        flashButton.setOnClickListener(this::toggleFlash);

        galleryButton = view.findViewById(R.id.ah);
        galleryButton.setImageDrawable(DrawableUtils.createIcon(
                c0(), R.drawable.cd, R.string.qq));

        galleryButton.setOnClickListener(this::openGallery);
        ActionBarIcons.tintBackground(galleryButton, -1);

        updateFrameSize(M0().getConfiguration());
        view.requestFocus();

        view.setOnKeyListener(this::onKey);

        // Without camera permission, scanning stays stopped until onPermissionResult resumes it
        // after a grant.
        if (DimenUtils.hasPermission(c0(), Manifest.permission.CAMERA)) {
            barcodeView.e();
        } else {
            barcodeView.d();
            permissionLauncher.a(Manifest.permission.CAMERA);
        }
    }

    @Override
    public void J1() {
        super.J1();
        // stop the scan
        barcodeView.d();
    }

    @Override
    public void O1() {
        super.O1();
        // resume the scan
        barcodeView.e();
    }

    /**
     * Does nothing unless resultText is non-empty.
     */
    public final void returnResult() {
        if (resultText == null || resultText.isEmpty()) {
            return;
        }

        barcodeView.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP,
                HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING);

        Bundle args = new Bundle();
        args.putString("qrcode", resultText);

        // The text is stored under "qrcode" in the bundle, and "qrcode" is also the first
        // argument, so a receiver must use that key for both. Backing out right after means a
        // result is delivered only once.
        G0().q1(
                "qrcode", args);
        e0().onBackPressed();
    }

    private void decodeImage(Uri source) {
        if (source == null) {
            return;
        }

        // Decoding runs through g_2 and ends with the lifecycle of W0().
        g_2.h(() -> decodeBitmap(source))
                .j((bmp) -> {
                    String text = y.c(bmp);
                    // The bitmap is recycled only after y.c has read it, and only when it exists
                    // and is not already recycled.
                    if (bmp != null && !bmp.isRecycled()) {
                        bmp.recycle();
                    }
                    return text;
                })
                .n(f.a.a.i.a_2.b())
                .k(f.a.a.a.d.b_2.b())
                .p(LifecycleBinder.forLifecycle(W0()))
                .b(this::onImageDecoded, l.a.a_2::i);
    }

    private Bitmap decodeBitmap(Uri source) throws FileNotFoundException {
        InputStream in = c0().getContentResolver().openInputStream(source);
        Bitmap bitmap = BitmapFactory.decodeStream(in);

        return bitmap;
    }

    /**
     * A picture with no readable code shows a toast and keeps the scanner open.
     */
    private void onImageDecoded(String result) {
        if (result == null || result.isEmpty()) {
            ToastUtils.show(c0(), R.string.ms);
        } else {
            this.resultText = result;
            returnResult();
        }
    }

    private void onPermissionResult(Boolean granted) {
        if (!granted) {
            PermissionUtils.showPermissionDenied(e0());
        } else if (barcodeView != null) {
            barcodeView.e();
        }
    }

    /**
     * Only key-down events reach the barcode view; every other action reports unhandled.
     */
    private boolean onKey(View view, int keyCode, KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            return barcodeView.onKeyDown(keyCode, event);
        }
        return false;
    }

    private void openGallery(View view) {
        try {
            galleryLauncher.a(null);
        } catch (ActivityNotFoundException e) {
            l.a.a_2.i(e);
        }
    }

    private void toggleFlash(View view) {
        toggleTorch();
    }

    public final void toggleTorch() {
        // The state flips first, so g() or f() is chosen for the new state, and the button
        // selection and tint follow it.
        flashOn = !flashOn;
        if (flashOn) {
            barcodeView.g();
        } else {
            barcodeView.f();
        }

        flashButton.setSelected(flashOn);

        ActionBarIcons.tintImage(
                DimenUtils.getColor(c0(), flashOn ? R.color.p
                        : android.R.color.white), flashButton);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        updateFrameSize(newConfig);
    }

    public final void updateFrameSize(Configuration config) {
        int screenWidth = ActionBarIcons.screenWidth(c0());
        int screenHeight = ActionBarIcons.screenHeight(c0());

        int padding;
        boolean landscape = config.orientation == Configuration.ORIENTATION_LANDSCAPE;
        double scale = landscape ? .6 : .75;
        // frameScale starts at 0, so the first call always lays out. Later calls redo the layout
        // only when orientation changes; a size change without one is ignored.
        if (frameScale == scale) {
            return;
        }
        frameScale = scale;

        // Example on a 1080x2340 px portrait screen: 1080 * 0.75 = 810. If 320dp is 960px, 810 is
        // kept. Landscape on the same screen gives 1080 * 0.6 = 648.
        int size = (int) (Math.min(screenWidth, screenHeight) * scale);
        size = Math.min(size, ActionBarIcons.dp(c0(), 320));

        barcodeView.getBarcodeView().setFramingRectSize(new u(size, size));
        padding = ActionBarIcons.dp(c0(), landscape ? 8.0f : 32.0f);

        int buttonSize = ActionBarIcons.dp(c0(), 48);
        // Each button sits half the frame width minus half its own width from the centre. Example:
        // with 810 and 144, 405 - 72 = 333.
        int diff = (size / 2) - (buttonSize / 2);
        ((ViewGroup.MarginLayoutParams) flashButton.getLayoutParams())
                .setMargins(0, 0, diff, padding);
        ((ViewGroup.MarginLayoutParams) galleryButton.getLayoutParams())
                .setMargins(diff, 0, 0, padding);
    }

}
