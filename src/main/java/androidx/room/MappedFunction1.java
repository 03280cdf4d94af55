package androidx.room;

import androidx.sqlite.SQLiteConnection;
import androidx.sqlite.SQLiteStatement;
import androidx.work.Data;
import androidx.work.impl.constraints.WorkConstraintsTracker;
import androidx.work.impl.constraints.controllers.ConstraintController;
import androidx.work.impl.model.SystemIdInfoDao_Impl;
import androidx.work.impl.model.WorkProgressDao_Impl;
import androidx.work.impl.model.WorkSpecDao_Impl;
import androidx.work.impl.utils.PreferenceUtils;

import java.util.Map;

import kotlin.coroutines.CoroutineContext;
import kotlin.jvm.functions.Function1;
import kotlin.time.InstantKt;

import kotlinx.coroutines.CoroutineDispatcher;
import kotlinx.coroutines.ExecutorCoroutineDispatcher;
import kotlinx.coroutines.debug.internal.DebugProbesImpl;

/**
 * Holds no state besides kind. The single input is cast according to kind, so an input of the
 * wrong type throws ClassCastException when invoked.
 */
public final class MappedFunction1 implements Function1 {
    // Selects which mapping invoke() applies.
    public final int kind;

    public MappedFunction1(final int kind) {
        this.kind = kind;
    }

    @Override
    public final Object invoke(final Object o) {
        // Kinds 0 to 25 are explicit, and any other value, including a negative one, takes the
        // default branch. Expected input types: 0 to 2 SQLiteStatement, 3 Map.Entry, 4
        // ConstraintController, 5 to 16 SQLiteConnection, 17 Long, 18 to 23 Character, 24 and 25
        // CoroutineContext.Element, and otherwise a coroutine owner.
        switch (this.kind) {
            default: {
                return DebugProbesImpl.b((DebugProbesImpl.CoroutineOwner)o);
            }
            case 25: {
                return ((ExecutorCoroutineDispatcher.Key)null).a((CoroutineContext.Element)o);
            }
            case 24: {
                return ((CoroutineDispatcher.Key)null).a((CoroutineContext.Element)o);
            }
            case 23: {
                return InstantKt.d((Character)o);
            }
            case 22: {
                return InstantKt.f((Character)o);
            }
            case 21: {
                return InstantKt.a((Character)o);
            }
            case 20: {
                return InstantKt.c((Character)o);
            }
            case 19: {
                return InstantKt.e((Character)o);
            }
            case 18: {
                return InstantKt.b((Character)o);
            }
            case 17: {
                return PreferenceUtils.a((Long)o);
            }
            case 16: {
                return WorkSpecDao_Impl.v((SQLiteConnection)o);
            }
            case 15: {
                return WorkSpecDao_Impl.i((SQLiteConnection)o);
            }
            case 14: {
                return WorkSpecDao_Impl.B((SQLiteConnection)o);
            }
            case 13: {
                return WorkSpecDao_Impl.l((SQLiteConnection)o);
            }
            case 12: {
                return WorkSpecDao_Impl.z((SQLiteConnection)o);
            }
            case 11: {
                return WorkSpecDao_Impl.a((SQLiteConnection)o);
            }
            case 10: {
                return WorkSpecDao_Impl.E((SQLiteConnection)o);
            }
            case 9: {
                return WorkSpecDao_Impl.H((SQLiteConnection)o);
            }
            case 8: {
                return WorkSpecDao_Impl.c((SQLiteConnection)o);
            }
            case 7: {
                return WorkSpecDao_Impl.x((SQLiteConnection)o);
            }
            case 6: {
                return WorkProgressDao_Impl.c((SQLiteConnection)o);
            }
            case 5: {
                return SystemIdInfoDao_Impl.c((SQLiteConnection)o);
            }
            case 4: {
                return WorkConstraintsTracker.a((ConstraintController)o);
            }
            case 3: {
                return Data.a((Map.Entry)o);
            }
            case 2: {
                return TriggerBasedInvalidationTracker.c((SQLiteStatement)o);
            }
            case 1: {
                return TransactorKt.a((SQLiteStatement)o);
            }
            case 0: {
                return RoomRawQuery.a((SQLiteStatement)o);
            }
        }
    }
}
