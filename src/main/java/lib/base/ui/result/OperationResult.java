/*
 * Carries one result object from background work, with null standing for failure, so a success
 * whose value is null cannot be told apart from a failure. Both pairs of names read the same
 * field.
 */
package lib.base.ui.result;

/** The outcome of a background operation: a value, or none when it failed. */
public final class OperationResult {
    private final Object value;

    private OperationResult(Object value) {
        this.value = value;
    }

    /** Success when value is non-null. */
    public static OperationResult of(Object value) {
        return new OperationResult(value);
    }

    public boolean isSuccess() {
        return value != null;
    }

    public Object getValue() {
        return value;
    }

    /** The same as isSuccess (TranslateFragment's name). */
    public boolean isPresent() {
        return value != null;
    }

    /** The same as getValue (TranslateFragment's name). */
    public Object get() {
        return value;
    }
}
