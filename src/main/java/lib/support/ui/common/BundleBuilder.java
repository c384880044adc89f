/*
 * Wraps one Bundle. Each put method writes into it and returns the builder, so calls chain, and
 * the put overloads pick the typed method by the Java type of the value.
 */
package lib.support.ui.common;

import android.os.Bundle;

/**
 * Fluent {@link Bundle} building: {@code BundleBuilder.create().putString("id", id).build()}.
 */
public final class BundleBuilder {
    private final Bundle bundle = new Bundle();

    public static BundleBuilder create() {
        return new BundleBuilder();
    }

    /**
     * Same as create: each call makes a new builder with an empty Bundle.
     */
    public static BundleBuilder builder() {
        return new BundleBuilder();
    }

    public BundleBuilder putString(String key, String value) {
        bundle.putString(key, value);
        return this;
    }

    public BundleBuilder put(String key, String value) {
        return putString(key, value);
    }

    public BundleBuilder putInt(String key, int value) {
        bundle.putInt(key, value);
        return this;
    }

    public BundleBuilder put(String key, int value) {
        return putInt(key, value);
    }

    public BundleBuilder putLong(String key, long value) {
        bundle.putLong(key, value);
        return this;
    }

    public BundleBuilder put(String key, long value) {
        return putLong(key, value);
    }

    public BundleBuilder putBoolean(String key, boolean value) {
        bundle.putBoolean(key, value);
        return this;
    }

    public BundleBuilder put(String key, boolean value) {
        return putBoolean(key, value);
    }

    public Bundle build() {
        // Returns the wrapped Bundle itself, so puts made on the builder after build still change
        // it.
        return bundle;
    }
}
