/*
 * Creates the container id once per process with View.generateViewId, so it stays fixed while the
 * process runs.
 */
package lib.kit.ui.util;

import android.view.View;

/**
 * View ids of the main activity's fragment containers.
 */
public final class ContainerIds {
    public static final int main = View.generateViewId();

    private ContainerIds() {
    }
}
