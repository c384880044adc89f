/*
 * Turns a TextView's TextWatcher callbacks into an Observable of its text. Each subscription
 * attaches its own watcher and detaches it on dispose, and subscribing must happen on the main
 * thread. textChanges is the same as of.
 */
package app.browser.common.rx;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.TextView;

import io.reactivex.rxjava3.android.MainThreadDisposable;
import io.reactivex.rxjava3.core.Observable;

/**
 * The text of a TextView as an Observable: the current text on subscribe, then each change.
 */
public final class TextChangeObservable {
    private TextChangeObservable() {
    }

    public static Observable<CharSequence> of(TextView view) {
        return Observable.create(emitter -> {
            // Off the main thread this throws, and Observable.create delivers that to the
            // subscriber as onError.
            MainThreadDisposable.verifyMainThread();
            TextWatcher watcher = new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    if (!emitter.isDisposed()) {
                        // toString takes a snapshot, because s is the view's live buffer and later
                        // edits would change it under downstream consumers.
                        emitter.onNext(s.toString());
                    }
                }

                @Override
                public void afterTextChanged(Editable s) {
                }
            };
            // MainThreadDisposable runs onDispose on the main thread even when disposed from
            // another thread, so the watcher is always removed where it was added.
            emitter.setDisposable(new MainThreadDisposable() {
                @Override
                protected void onDispose() {
                    view.removeTextChangedListener(watcher);
                }
            });
            view.addTextChangedListener(watcher);
            // Emitted after the watcher is attached, so no edit can slip in between reading the
            // text and starting to listen.
            emitter.onNext(view.getText().toString());
        });
    }

    public static Observable<CharSequence> textChanges(TextView view) {
        return of(view);
    }
}
