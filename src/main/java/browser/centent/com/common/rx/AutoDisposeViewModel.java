/*
 * Exposes a ViewModel's life as an AutoDispose scope. A BehaviorSubject holds CREATED until
 * onCleared() pushes CLEARED, and lifecycle() hands out a read-only view of it. requestScope()
 * resolves the scope from the current event through LIFECYCLE_END_MAPPER. Binding after clearing
 * fails because the mapper throws LifecycleEndedException for any last event other than CREATED.
 */
package browser.centent.com.common.rx;

import autodispose2.lifecycle.LifecycleEndedException;

import androidx.lifecycle.ViewModel;

import autodispose2.lifecycle.CorrespondingEventsFunction;
import autodispose2.lifecycle.LifecycleScopeProvider;
import autodispose2.lifecycle.LifecycleScopes;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.subjects.BehaviorSubject;

public class AutoDisposeViewModel extends ViewModel implements LifecycleScopeProvider<AutoDisposeViewModel.ViewModelEvent> {

    /**
     * For CREATED the end event is CLEARED, so a subscription bound while CREATED is disposed when
     * CLEARED is emitted.
     */
    public static final CorrespondingEventsFunction<ViewModelEvent> LIFECYCLE_END_MAPPER =
            lastEvent -> {
                if (lastEvent != ViewModelEvent.CREATED) {
                    throw new LifecycleEndedException(
                            "Cannot bind to ViewModel lifecycle after onCleared.");
                }
                return ViewModelEvent.CLEARED;
            };

    /**
     * Seeded with CREATED so peekLifecycle() reports CREATED until onCleared() runs.
     */
    public final BehaviorSubject<ViewModelEvent> lifecycleSubject = BehaviorSubject.createDefault(ViewModelEvent.CREATED);

    @Override
    public CorrespondingEventsFunction<ViewModelEvent> correspondingEvents() {
        return LIFECYCLE_END_MAPPER;
    }

    @Override
    public Observable<ViewModelEvent> lifecycle() {
        // hide() stops callers from casting the result back to the subject and emitting events
        // themselves.
        return lifecycleSubject.hide();
    }

    @Override
    public io.reactivex.rxjava3.core.CompletableSource requestScope() {
        // Reads peekLifecycle(), maps it through correspondingEvents() and completes when
        // lifecycle() emits that end event.
        return LifecycleScopes.resolveScopeFromLifecycle(this);
    }

    // Emits CLEARED when the ViewModel is cleared.
    @Override
    public void onCleared() {
        // CLEARED is emitted before super.onCleared() so bound subscribers see the end event before the
        // superclass's clearing runs.
        lifecycleSubject.onNext(ViewModelEvent.CLEARED);
        super.onCleared();
    }

    @Override
    public ViewModelEvent peekLifecycle() {
        return lifecycleSubject.getValue();
    }

    public enum ViewModelEvent {
        CREATED,
        CLEARED
    }
}
