/*
 * Contract for an object that processes an Intent and returns a boolean result.
 */
package app.ui.fragment;

import android.content.Intent;

/**
 * Intent 处理器
 */
public interface IntentHandler {
    boolean handleIntent(Intent intent);
}
