package androidx.work.impl.utils;

import androidx.work.impl.WorkDatabase;
import androidx.work.impl.WorkManagerImpl;

import java.util.UUID;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

public final /* synthetic */ class c implements Function0 {
    public final /* synthetic */ int a;
    public final /* synthetic */ Object b;
    public final /* synthetic */ Object c;

    /**
     * Kind 0 expects a WorkManagerImpl and a UUID. Any other kind expects a Function1 and a
     * WorkDatabase, in that order.
     */
    public /* synthetic */ c(Object primary, Object secondary, int kind) {
        this.a = kind;
        this.b = primary;
        this.c = secondary;
    }

    @Override
    public final Object invoke() {
        switch (a) {
            case 0:
                return CancelWorkRunnable.c(
                        (WorkManagerImpl) b,
                        (UUID) c
                );

            default:
                return StatusRunnable.e(
                        (Function1) b,
                        (WorkDatabase) c
                );
        }
    }
}
