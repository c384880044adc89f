/*
 * Shared marker that MapPreferenceStore stores when a string value is null.
 */
package app.settings2;

public class NullValue {

    public static final NullValue INSTANCE = new NullValue();
}
