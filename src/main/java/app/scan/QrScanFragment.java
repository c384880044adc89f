/*
 * Camera QR scanner screen. Text comes from a continuously decoding barcode view or from an image
 * picked from the gallery. It is handed to the parent fragment manager as a fragment result under
 * "qrcode", and then the screen closes through the back action. Scanning starts at once when
 * camera permission is held, otherwise after the permission request is granted. A torch toggle and
 * a gallery button sit beside the framing square, whose size and the buttons' margins follow the
 * orientation.
 */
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

import androidx.activity.result.ActivityResultLauncher;

import browser.centent.com.R;

import com.tuyafeng.scanner.DecoratedBarcodeView;
import com.tuyafeng.support.widget.TYFActionBar;

import com.tuyafeng.scanner.BarcodeCallback;
import com.google.zxing.Result;
import com.google.zxing.ResultPoint;
import com.tuyafeng.scanner.DecoderFactory;
import com.google.zxing.Dimension;
import com.tuyafeng.scanner.BitmapDecoder;

import core.common.ui.result.PickImageContract;
import lib.support.ui.util.ActionBarIcons;
import lib.support.ui.util.DimenUtils;
import lib.support.ui.util.ToastUtils;
import lib.base.ui.util.IOUtils;

import io.reactivex.rxjava3.core.Maybe;

import app.browser.icon.DrawableUtils;
import app.ui.lifecycle.LifecycleBinder;

import app.script.rules.ActionBarUtils;
import app.browser.base.util.PermissionUtils;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.List;

public class QrScanFragment extends Fragment {

    public DecoratedBarcodeView barcodeView;

    public ImageView flashButton;
    public ImageView galleryButton;

    public boolean flashOn = false;
    /**
     * 0 means not yet sized, so the first updateFrameSize call always applies. Afterwards it holds
     * .6 or .75, and calls with an unchanged orientation return early.
     */
    public double frameScale = 0;

    /**
     * Last text handed back. The scan callback ignores a result equal to it, so repeated decoding
     * of the same code does not return it twice.
     */
    public String resultText;

    public final BarcodeCallback
            scanCallback = new BarcodeCallback() {
        @Override
        public void possibleResultPoints(List<ResultPoint> results) {

        }

        @Override
        public void barcodeResult(Result result) {
            if (result.getText() != null && !result.getText().equals(resultText)) {
                resultText = result.getText();
                barcodeView.setStatusText(result.getText());
                returnResult();
            }
        }
    };

    /**
     * Both launchers are registered while the fragment is constructed, since the Activity Result
     * API requires registration before the fragment is created.
     */
    public final ActivityResultLauncher<Void>
            galleryLauncher = registerForActivityResult(new PickImageContract(), this::decodeImage);
    public final ActivityResultLauncher<String>
            permissionLauncher = registerForActivityResult(new androidx.activity.result.contract.ActivityResultContracts.RequestPermission(), this::onPermissionResult);

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.u, container, false);
        return ActionBarIcons.wrapRoot(this, view, true);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        TYFActionBar bar = view.findViewById(R.id.dv);
        ActionBarUtils.setTitle(bar, R.string.nj);
        bar.setBackgroundColor(Color.TRANSPARENT);
        bar.setContentColor(Color.WHITE);

        barcodeView = view.findViewById(R.id.ad);
        barcodeView.getBarcodeView().setDecoderFactory(
                new DecoderFactory(2052));
        // Continuous mode keeps reporting decoded frames to scanCallback instead of stopping after
        // one result, which is why barcodeResult filters repeats.
        barcodeView.decodeContinuous(scanCallback);

        flashButton = view.findViewById(R.id.ai);
        flashButton.setImageDrawable(DrawableUtils.createIcon(
                requireContext(), R.drawable.dl, R.string.rz));

        flashButton.setOnClickListener(this::toggleFlash);

        galleryButton = view.findViewById(R.id.ah);
        galleryButton.setImageDrawable(DrawableUtils.createIcon(
                requireContext(), R.drawable.cd, R.string.qq));

        galleryButton.setOnClickListener(this::openGallery);
        ActionBarIcons.tintBackground(galleryButton, -1);

        updateFrameSize(getResources().getConfiguration());
        // The root needs focus for the key listener below to receive key events.
        view.requestFocus();

        view.setOnKeyListener(this::onKey);

        // Without camera permission the preview stays paused until onPermissionResult resumes it
        // after a grant; a denial only shows the permission message.
        if (DimenUtils.hasPermission(requireContext(), Manifest.permission.CAMERA)) {
            barcodeView.resume();
        } else {
            barcodeView.pause();
            permissionLauncher.launch(Manifest.permission.CAMERA);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // stop the scan
        barcodeView.pause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // resume the scan
        barcodeView.resume();
    }

    public final void returnResult() {
        if (resultText == null || resultText.isEmpty()) {
            return;
        }

        barcodeView.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP,
                HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING);

        Bundle args = new Bundle();
        args.putString("qrcode", resultText);

        // The request key and the bundle key are both "qrcode", so the caller must listen for that
        // key on the same fragment manager to get the text.
        getParentFragmentManager().setFragmentResult(
                "qrcode", args);
        requireActivity().onBackPressed();
    }

    /**
     * Decodes the picked image off the main thread and delivers the text to onImageDecoded. When
     * decodeBitmap yields null, Maybe.fromCallable completes without a value, so the map and
     * onImageDecoded are skipped and no toast appears. A missing file surfaces as
     * FileNotFoundException and is logged by Timber.e.
     */
    private void decodeImage(Uri source) {
        if (source == null) {
            return;
        }

        // Decoding runs through a Maybe and ends with the lifecycle of getViewLifecycleOwner().
        Maybe.fromCallable(() -> decodeBitmap(source))
                .map((bmp) -> {
                    String text = BitmapDecoder.decode(bmp);
                    // The bitmap is recycled only after BitmapDecoder.decode has read it, and only when it exists
                    // and is not already recycled.
                    if (bmp != null && !bmp.isRecycled()) {
                        bmp.recycle();
                    }
                    return text;
                })
                .subscribeOn(io.reactivex.rxjava3.schedulers.Schedulers.io())
                .observeOn(io.reactivex.rxjava3.android.schedulers.AndroidSchedulers.mainThread())
                .to(LifecycleBinder.forLifecycle(getViewLifecycleOwner()))
                .subscribe(this::onImageDecoded, timber.log.Timber::e);
    }

    /**
     * Reads the whole stream into a Bitmap and then closes it. BitmapFactory.decodeStream returns
     * null for data it cannot decode.
     */
    private Bitmap decodeBitmap(Uri source) throws FileNotFoundException {
        InputStream in = requireContext().getContentResolver().openInputStream(source);
        Bitmap bitmap = BitmapFactory.decodeStream(in);
        IOUtils.close(in);

        return bitmap;
    }

    /**
     * Setting resultText here also makes the camera callback ignore the same code afterwards.
     */
    private void onImageDecoded(String result) {
        if (result == null || result.isEmpty()) {
            ToastUtils.show(requireContext(), R.string.ms);
        } else {
            this.resultText = result;
            returnResult();
        }
    }

    private void onPermissionResult(Boolean granted) {
        if (!granted) {
            PermissionUtils.showPermissionDenied(getActivity());
        } else if (barcodeView != null) {
            barcodeView.resume();
        }
    }

    /**
     * Only ACTION_DOWN events go to the barcode view, and its return value decides whether the key
     * is consumed. Key-up and other actions pass on unhandled.
     */
    private boolean onKey(View view, int keyCode, KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            return barcodeView.onKeyDown(keyCode, event);
        }
        return false;
    }

    /**
     * ActivityNotFoundException, thrown when no activity can handle the pick request, is logged
     * instead of crashing the screen.
     */
    private void openGallery(View view) {
        try {
            galleryLauncher.launch(null);
        } catch (ActivityNotFoundException e) {
            timber.log.Timber.e(e);
        }
    }

    private void toggleFlash(View view) {
        toggleTorch();
    }

    public final void toggleTorch() {
        // The state flips first, so setTorchOn() or setTorchOff() is chosen for the new state, and the button
        // selection and tint follow it.
        flashOn = !flashOn;
        if (flashOn) {
            barcodeView.setTorchOn();
        } else {
            barcodeView.setTorchOff();
        }

        flashButton.setSelected(flashOn);

        ActionBarIcons.tintImage(
                DimenUtils.getColor(requireContext(), flashOn ? R.color.p
                        : android.R.color.white), flashButton);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        updateFrameSize(newConfig);
    }

    /**
     * The square's side is the shorter screen edge times .75 in portrait or .6 in landscape,
     * capped at 320dp. Example: a 1080x2340 px portrait screen at density 3 gives 1080 x .75 =
     * 810, under the 960 px cap. With dp(48) = 144 px, diff = 405 - 72 = 333, so the flash button
     * gets a right margin and the gallery button a left margin of 333 px, and both get a bottom
     * margin of dp(32) = 96 px.
     */
    public final void updateFrameSize(Configuration config) {
        int screenWidth = ActionBarIcons.screenWidth(requireContext());
        int screenHeight = ActionBarIcons.screenHeight(requireContext());

        int padding;
        boolean landscape = config.orientation == Configuration.ORIENTATION_LANDSCAPE;
        double scale = landscape ? .6 : .75;
        // Only an orientation change alters the scale, so a screen size change in the same
        // orientation does not recompute the frame.
        if (frameScale == scale) {
            return;
        }
        frameScale = scale;

        int size = (int) (Math.min(screenWidth, screenHeight) * scale);
        size = Math.min(size, ActionBarIcons.dp(requireContext(), 320));

        barcodeView.getBarcodeView().setFramingRectSize(new Dimension(size, size));
        padding = ActionBarIcons.dp(requireContext(), landscape ? 8.0f : 32.0f);

        int buttonSize = ActionBarIcons.dp(requireContext(), 48);
        int diff = (size / 2) - (buttonSize / 2);
        ((ViewGroup.MarginLayoutParams) flashButton.getLayoutParams())
                .setMargins(0, 0, diff, padding);
        ((ViewGroup.MarginLayoutParams) galleryButton.getLayoutParams())
                .setMargins(diff, 0, 0, padding);
    }

}
