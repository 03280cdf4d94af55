package androidx.work.impl.model;

import androidx.room.AmbiguousColumnResolver;
import androidx.sqlite.SQLiteConnection;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kotlin.jvm.functions.Function1;

public final /* synthetic */ class d implements Function1 {
    public final /* synthetic */ int a;
    public final /* synthetic */ int c;
    /**
     * Holds a String for kinds 0 to 3 and an ArrayList for the default branch. A mismatched type
     * throws in invoke.
     */
    public final /* synthetic */ Serializable b;

    /**
     * This constructor always sets kind 2, so it always calls WorkSpecDao_Impl.f.
     */
    public /* synthetic */ d(int number, String argument) {
        this.a = 2;
        this.c = number;
        this.b = argument;
    }

    public /* synthetic */ d(Serializable argument, int number, int kind) {
        this.a = kind;
        this.b = argument;
        this.c = number;
    }

    @Override
    public final Object invoke(Object value) {
        // Kinds 0 and 1 go to SystemIdInfoDao_Impl and kinds 2 and 3 to WorkSpecDao_Impl. Every
        // other value goes to AmbiguousColumnResolver with a List argument.
        switch (a) {
            case 0:
                return SystemIdInfoDao_Impl.a(
                        (String) b,
                        c,
                        (SQLiteConnection) value
                );

            case 1:
                return SystemIdInfoDao_Impl.d(
                        (String) b,
                        c,
                        (SQLiteConnection) value
                );

            case 2:
                return WorkSpecDao_Impl.f(
                        (String) b,
                        c,
                        (SQLiteConnection) value
                );

            case 3:
                return WorkSpecDao_Impl.A(
                        (String) b,
                        c,
                        (SQLiteConnection) value
                );

            default:
                return AmbiguousColumnResolver.a(
                        (ArrayList) b,
                        c,
                        (List) value
                );
        }
    }
}
