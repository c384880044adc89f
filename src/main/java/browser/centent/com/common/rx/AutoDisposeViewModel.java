package browser.centent.com.common.rx;

import autodispose2.lifecycle.LifecycleEndedException;

import b.i.u;

import c.t.d_2;
import c.t.e_2;
import c.t.f_2;

import f.a.a.b.k_2;
import f.a.a.j.a_2;

/**
 * Exposes a lifecycle with two events, CREATED then CLEARED, for binding subscriptions to this
 * ViewModel.
 */
public class AutoDisposeViewModel extends u implements e_2<AutoDisposeViewModel.ViewModelEvent> {

    /**
     * CREATED maps to CLEARED as the end event; any other last event throws, so binding after
     * clearing fails instead of waiting forever.
     */
    public static final d_2<ViewModelEvent> LIFECYCLE_END_MAPPER =
            lastEvent -> {
                if (lastEvent != ViewModelEvent.CREATED) {
                    throw new LifecycleEndedException(
                            "Cannot bind to ViewModel lifecycle after onCleared.");
                }
                return ViewModelEvent.CLEARED;
            };

    /**
     * Seeded with CREATED so a() reports CREATED until h() runs.
     */
    public final a_2<ViewModelEvent> lifecycleSubject = a_2.P(ViewModelEvent.CREATED);

    @Override
    public d_2<ViewModelEvent> b() {
        return LIFECYCLE_END_MAPPER;
    }

    @Override
    public k_2<ViewModelEvent> c() {
        return lifecycleSubject.u();
    }

    @Override
    public f.a.a.b.d_2 d() {
        return f_2.c(this);
    }

    // Emits CLEARED when the ViewModel is cleared.
    @Override
    public void h() {
        // CLEARED is emitted before super.h() so bound subscribers see the end event before the
        // superclass's clearing runs.
        lifecycleSubject.onNext(ViewModelEvent.CLEARED);
        super.h();
    }

    @Override
    public ViewModelEvent a() {
        return lifecycleSubject.Q();
    }

    public enum ViewModelEvent {
        CREATED,
        CLEARED
    }
}
