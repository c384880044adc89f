/*
 * Reads the stored device id when the object is built, and creates and saves one on first use. The
 * model name is read from Build on every call.
 */
package lib.support.account;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import java.util.UUID;

/**
 * Who is syncing: a random id made once per installation (preferences "account", key "device_id") and the device
 * model, sent with each bookmark upload so the server can tell devices apart.
 */
public class AccountInfo {
    private final String deviceId;

    public AccountInfo(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("account", Context.MODE_PRIVATE);
        String id = prefs.getString("device_id", null);
        // Only the first construction per installation generates an id. apply writes it in the
        // background without blocking.
        if (id == null) {
            id = UUID.randomUUID().toString();
            prefs.edit().putString("device_id", id).apply();
        }
        deviceId = id;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getDeviceName() {
        // Manufacturer and model joined by a single space, read fresh on each call.
        return Build.MANUFACTURER + " " + Build.MODEL;
    }
}
