package androidx.room;

import androidx.sqlite.db.framework.FrameworkSQLiteDatabase;

import kotlin.jvm.functions.Function0;

import kotlinx.coroutines.debug.internal.DebugProbesImpl;

/**
 * Holds no bound values. kind alone selects a no-argument static call, so equal kinds give
 * equivalent instances.
 */
public final class SwitchingInvoker0 implements Function0 {
    // Selects which static call invoke() performs.
    public final int kind;

    public SwitchingInvoker0(final int kind) {
        this.kind = kind;
    }

    @Override
    public final Object invoke() {
        // Kinds 0 to 6 are explicit. Any other value, including a negative one, takes the default
        // branch.
        switch (this.kind) {
            default: {
                return DebugProbesImpl.a();
            }
            case 6: {
                return FrameworkSQLiteDatabase.a();
            }
            case 5: {
                return FrameworkSQLiteDatabase.d();
            }
            case 4: {
                return TriggerBasedInvalidationTracker.d();
            }
            case 3: {
                return TriggerBasedInvalidationTracker.f();
            }
            case 2: {
                return TriggerBasedInvalidationTracker.a();
            }
            case 1: {
                return TriggerBasedInvalidationTracker.b();
            }
            case 0: {
                return TriggerBasedInvalidationTracker.e();
            }
        }
    }
}
