/*
 * Replaces whatever fills ContainerIds.main with a new instance of a fragment class and records it
 * on the back stack, so Back returns to the previous screen. Every open, start, show, navigate and
 * launch overload funnels into the four-argument openWithArgs, passing null for missing args or
 * tag. findHost walks up the fragment tree, and restart recreates the host activity.
 */
package lib.support.ui.util;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import lib.kit.ui.util.ContainerIds;

/**
 * Opens a screen in the main container of the host's fragment manager, with back stack. The method names are the
 * ones the screens call.
 */
public final class FragmentUtils {
    private FragmentUtils() {
    }

    public static void openWithArgs(Fragment from, Class<? extends Fragment> target, Bundle args, String tag) {
        // The manager that holds from is used, so the new screen goes into the same container
        // level; commit is asynchronous, so the new fragment is not attached yet when this method
        // returns.
        from.getParentFragmentManager().beginTransaction()
                .setReorderingAllowed(true)
                .replace(ContainerIds.main, target, args, tag)
                .addToBackStack(tag)
                .commit();
    }

    public static void openWithArgs(Fragment from, Class<? extends Fragment> target, Bundle args) {
        // A null tag leaves both the fragment and its back-stack entry unnamed, so neither can be
        // found or popped by tag.
        openWithArgs(from, target, args, null);
    }

    public static void open(Fragment from, Class<? extends Fragment> target, Bundle args) {
        openWithArgs(from, target, args, null);
    }

    public static void open(Fragment from, Class<? extends Fragment> target) {
        openWithArgs(from, target, null, null);
    }

    public static void startFragment(Fragment from, Class<? extends Fragment> target, Bundle args) {
        openWithArgs(from, target, args, null);
    }

    public static void startFragment(Fragment from, Class<? extends Fragment> target) {
        openWithArgs(from, target, null, null);
    }

    public static void show(Fragment from, Class<? extends Fragment> target, Bundle args) {
        openWithArgs(from, target, args, null);
    }

    public static void navigate(Fragment from, Class<? extends Fragment> target) {
        openWithArgs(from, target, null, null);
    }

    public static void navigateWithArgs(Fragment from, Class<? extends Fragment> target, Bundle args) {
        openWithArgs(from, target, args, null);
    }

    public static void openScreen(Fragment from, Class<? extends Fragment> target) {
        openWithArgs(from, target, null, null);
    }

    public static void launch(Fragment from, Class<? extends Fragment> target, Bundle args) {
        openWithArgs(from, target, args, null);
    }

    public static void start(Fragment from, Class<? extends Fragment> target, Bundle args) {
        openWithArgs(from, target, args, null);
    }

    /**
     * The top-level screen that holds the given fragment (the one in the main container).
     */
    public static Fragment findHost(Fragment fragment) {
        // A fragment with no parent is returned as it is; otherwise the loop climbs until
        // getParentFragment gives null.
        while (fragment.getParentFragment() != null) {
            fragment = fragment.getParentFragment();
        }
        return fragment;
    }

    /**
     * Recreates the activity, so that a changed setting such as the language takes effect.
     */
    public static void restart(Fragment from) {
        // requireActivity throws IllegalStateException when from is not attached to an activity.
        from.requireActivity().recreate();
    }
}
