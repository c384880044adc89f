/*
 * Shows a bar of buttons from an inflated layout and routes each tap through one shared click
 * handler to a Listener. One button moves the bar between top and bottom by swapping the vertical
 * gravity bits, and turns its own icon to match: 0 degrees when the bar sits at the bottom, 180
 * otherwise. Destroying the view reports onClose and then drops the listener.
 */
package browser.ui.sheets;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.view.ViewCompat;

import browser.centent.com.R;

/**
 * Control bar with four action buttons and a toggle that moves the bar between top and bottom.
 */
public class ControlBarFragment extends BaseSheetFragment {

    public interface Listener {
        void onSecondButtonClick();

        void onThirdButtonClick();

        void onClose();

        void onFirstButtonClick();
    }

    public static final String TAG = ControlBarFragment.class.getSimpleName();

    /**
     * Held until onDestroyView; while it is null every callback is skipped.
     */
    public Listener listener;

    @Override
    public void onDestroyView() {
        if (listener != null) {
            listener.onClose();
            // Cleared after onClose, so a later destroy or a stray click cannot report a close a
            // second time.
            listener = null;
        }
        super.onDestroyView();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // One handler serves all five views and tells them apart by view id; with no listener
        // every button does nothing, including the gravity one.
        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener == null) {
                    return;
                }
                int id = v.getId();
                if (id == R.id.ef) {
                    listener.onFirstButtonClick();
                } else if (id == R.id.et) {
                    listener.onSecondButtonClick();
                } else if (id == R.id.er) {
                    listener.onThirdButtonClick();
                } else if (id == R.id.e9) {
                    listener.onClose();
                } else if (id == R.id.c9) {
                    flipGravity();
                }
            }
        };

        view.findViewById(R.id.ef).setOnClickListener(clickListener);
        view.findViewById(R.id.et).setOnClickListener(clickListener);
        view.findViewById(R.id.er).setOnClickListener(clickListener);
        view.findViewById(R.id.e9).setOnClickListener(clickListener);
        view.findViewById(R.id.c9).setOnClickListener(clickListener);
        // Sets the icon's starting angle from the current gravity without animation; flipGravity
        // animates later changes.
        view.findViewById(R.id.c9).setRotation((gravity & Gravity.BOTTOM) == Gravity.BOTTOM ? 0.0f : 180.0f);
    }

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.c, parent, false);
    }

    /**
     * Only a vertical TOP or BOTTOM is swapped, and horizontal bits are kept:
     * TOP|CENTER_HORIZONTAL (0x31) becomes (0x31 & ~0x30) | 0x50 = 0x51, which is
     * BOTTOM|CENTER_HORIZONTAL. A gravity with neither bit, such as CENTER_VERTICAL (0x10), goes
     * to setGravity unchanged.
     */
    public final void flipGravity() {
        int newGravity = gravity;
        if ((newGravity & Gravity.TOP) == Gravity.TOP) {
            newGravity = (newGravity & ~Gravity.TOP) | Gravity.BOTTOM;
        } else if ((newGravity & Gravity.BOTTOM) == Gravity.BOTTOM) {
            newGravity = (newGravity & ~Gravity.BOTTOM) | Gravity.TOP;
        }
        setGravity(newGravity);
        // Gravity changes even when getView() returns null; only the icon turn is skipped.
        if (getView() != null) {
            View controlIcon = getView().findViewById(R.id.c9);
            boolean isBottom = (newGravity & Gravity.BOTTOM) == Gravity.BOTTOM;
            // A 240 ms turn that follows the same angle rule as onViewCreated.
            ViewCompat.animate(controlIcon).rotation(isBottom ? 0.0f : 180.0f).setDuration(240L).start();
        }
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }
}
