package androidx.work.impl.utils;

import androidx.work.impl.WorkManagerImpl;

import kotlin.jvm.functions.Function0;

public final /* synthetic */ class b implements Function0 {
    public final /* synthetic */ int a;
    public final /* synthetic */ WorkManagerImpl c;
    public final /* synthetic */ String b;

    /**
     * Argument order picks the branch. (manager, tag) sets kind 0, which calls h.
     */
    public /* synthetic */ b(WorkManagerImpl manager, String tag) {
        this.a = 0;
        this.c = manager;
        this.b = tag;
    }

    /**
     * (tag, manager) sets kind 1, which calls a.
     */
    public /* synthetic */ b(String tag, WorkManagerImpl manager) {
        this.a = 1;
        this.b = tag;
        this.c = manager;
    }

    @Override
    public final Object invoke() {
        switch (a) {
            case 0:
                return CancelWorkRunnable.h(c, b);
            default:
                return CancelWorkRunnable.a(c, b);
        }
    }
}
