/*
 * Builds disposal hooks for Rx streams: the bind overloads return AutoDispose converters for
 * lifecycle owners and view models, or a Transformer that cuts a stream off at ON_DESTROY.
 * forLifecycle, forViewModel and c only forward to bind, so each behaves like its bind overload.
 * The Transformer watches the lifecycle only while a subscription is live.
 */
package app.ui.lifecycle;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;

import autodispose2.AutoDispose;
import autodispose2.AutoDisposeConverter;
import autodispose2.androidx.lifecycle.AndroidLifecycleScopeProvider;
import browser.centent.com.common.rx.AutoDisposeViewModel;
import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.core.CompletableSource;
import io.reactivex.rxjava3.core.CompletableTransformer;
import io.reactivex.rxjava3.core.Flowable;
import io.reactivex.rxjava3.core.FlowableTransformer;
import io.reactivex.rxjava3.core.Maybe;
import io.reactivex.rxjava3.core.MaybeSource;
import io.reactivex.rxjava3.core.MaybeTransformer;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.ObservableSource;
import io.reactivex.rxjava3.core.ObservableTransformer;
import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.core.SingleSource;
import io.reactivex.rxjava3.core.SingleTransformer;
import io.reactivex.rxjava3.subjects.CompletableSubject;

import org.reactivestreams.Publisher;

/**
 * Ties Rx subscriptions to a lifecycle so they are disposed when it ends.
 *
 * <ul>
 * <li>{@code bind}/{@code forLifecycle(LifecycleOwner)}: an AutoDispose converter (for {@code to(...)}) ending at the
 * owner's matching end event (ON_DESTROY for subscriptions made while created, ON_STOP while started, ...).</li>
 * <li>{@code bind}/{@code c}/{@code forViewModel(AutoDisposeViewModel)}: an AutoDispose converter ending when the
 * view model is cleared.</li>
 * <li>{@code bind(Lifecycle)}: a transformer (for {@code compose(...)}) that stops the stream when the lifecycle is
 * destroyed.</li>
 * </ul>
 */
public final class LifecycleBinder {

    private LifecycleBinder() {
    }

    public static <T> AutoDisposeConverter<T> bind(LifecycleOwner owner) {
        // The scope provider maps the owner's state at subscription time to the matching end
        // event.
        return AutoDispose.autoDisposable(AndroidLifecycleScopeProvider.from(owner));
    }

    public static <T> AutoDisposeConverter<T> forLifecycle(LifecycleOwner owner) {
        return bind(owner);
    }

    public static <T> AutoDisposeConverter<T> bind(AutoDisposeViewModel viewModel) {
        return AutoDispose.autoDisposable(viewModel);
    }

    public static <T> AutoDisposeConverter<T> forViewModel(AutoDisposeViewModel viewModel) {
        return bind(viewModel);
    }

    /** The name the bookmark editor's view model calls {@link #bind(AutoDisposeViewModel)} by. */
    public static <T> AutoDisposeConverter<T> c(AutoDisposeViewModel viewModel) {
        return bind(viewModel);
    }

    public static <T> Transformer<T> bind(Lifecycle lifecycle) {
        return new Transformer<>(lifecycle);
    }

    /** Ends the stream it is composed into when the lifecycle reaches DESTROYED (at once when it already has). */
    public static final class Transformer<T> implements ObservableTransformer<T, T>, SingleTransformer<T, T>,
            MaybeTransformer<T, T>, FlowableTransformer<T, T>, CompletableTransformer {

        private final Lifecycle lifecycle;

        Transformer(Lifecycle lifecycle) {
            this.lifecycle = lifecycle;
        }

        private Completable destroyed() {
            // defer reads the state at each subscription rather than when the transformer is
            // built, so one Transformer serves streams subscribed at different times.
            return Completable.defer(() -> {
                if (lifecycle.getCurrentState() == Lifecycle.State.DESTROYED) {
                    // If the lifecycle is already destroyed, completing at once ends the upstream
                    // right after subscription.
                    return Completable.complete();
                }
                CompletableSubject end = CompletableSubject.create();
                LifecycleEventObserver observer = (source, event) -> {
                    if (event == Lifecycle.Event.ON_DESTROY) {
                        end.onComplete();
                    }
                };
                lifecycle.addObserver(observer);
                // The observer is removed when the subject completes or the subscriber disposes,
                // so no observer outlives the stream.
                return end.doFinally(() -> lifecycle.removeObserver(observer));
            });
        }

        @Override
        public ObservableSource<T> apply(Observable<T> upstream) {
            // takeUntil completes the Observable normally and disposes the upstream when the
            // lifecycle ends.
            return upstream.takeUntil(destroyed().toObservable());
        }

        @Override
        public SingleSource<T> apply(Single<T> upstream) {
            // A Single cut off this way signals a CancellationException instead of a value.
            return upstream.takeUntil(destroyed());
        }

        @Override
        public MaybeSource<T> apply(Maybe<T> upstream) {
            // A Maybe cut off this way completes empty.
            return upstream.takeUntil(destroyed().toMaybe());
        }

        @Override
        public Publisher<T> apply(Flowable<T> upstream) {
            return upstream.takeUntil(destroyed().toFlowable());
        }

        @Override
        public CompletableSource apply(Completable upstream) {
            return upstream.takeUntil(destroyed());
        }
    }
}
