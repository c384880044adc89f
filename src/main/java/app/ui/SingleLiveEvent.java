/*
 * A LiveData that delivers each set value at most once. setValue raises a shared pending flag, and
 * every observer is wrapped so that it forwards a change only if it can atomically clear that
 * flag. With several observers, only the first one called gets the value. An observer registered
 * later receives the stored value only after the flag was cleared, so the old event is not
 * replayed to it.
 */
package app.ui;

import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * A LiveData for one-off events (navigate, close, refresh): each value set is delivered once, to the observer that
 * sees it first; an observer registered later does not get an old event again.
 */
public class SingleLiveEvent<T> extends MutableLiveData<T> {

    /**
     * Shared by all wrapped observers; it is true from setValue until the first wrapper takes the
     * event.
     */
    private final AtomicBoolean pending = new AtomicBoolean(false);

    @MainThread
    @Override
    public void observe(@NonNull LifecycleOwner owner, @NonNull final Observer<? super T> observer) {
        super.observe(owner, value -> {
            // compareAndSet lets exactly one wrapper win per event, even when several are
            // dispatched in turn.
            if (pending.compareAndSet(true, false)) {
                observer.onChanged(value);
            }
        });
    }

    @MainThread
    @Override
    public void observeForever(@NonNull final Observer<? super T> observer) {
        super.observeForever(value -> {
            if (pending.compareAndSet(true, false)) {
                observer.onChanged(value);
            }
        });
    }

    @MainThread
    @Override
    public void setValue(@Nullable T value) {
        // The flag is raised before super.setValue, which dispatches on the main thread right
        // away, so the wrappers see it as true.
        pending.set(true);
        super.setValue(value);
    }

    /** Fires the event without a value (observers get null). */
    @MainThread
    public void call() {
        // Goes through setValue, so it also raises pending and is delivered once like any other
        // value.
        setValue(null);
    }

    /** The name the bookmark editor fires {@link #call()} by. */
    @MainThread
    public void n() {
        call();
    }
}
