package androidx.work.impl.model;

import androidx.sqlite.SQLiteConnection;

import kotlin.jvm.functions.Function1;

public final /* synthetic */ class h_2 implements Function1 {
    public final /* synthetic */ int a;
    public final /* synthetic */ long b;
    public final /* synthetic */ String c;

    /**
     * Kind 0 calls s and kind 1 calls y. Any other value calls w.
     */
    public /* synthetic */ h_2(long timestamp, String workSpecId, int kind) {
        this.a = kind;
        this.b = timestamp;
        this.c = workSpecId;
    }

    @Override
    public final Object invoke(Object connection) {
        // Every branch passes the id before the timestamp, which is the reverse of the constructor
        // order.
        switch (a) {
            case 0:
                return WorkSpecDao_Impl.s(
                        c,
                        b,
                        (SQLiteConnection) connection
                );

            case 1:
                return WorkSpecDao_Impl.y(
                        c,
                        b,
                        (SQLiteConnection) connection
                );

            default:
                return WorkSpecDao_Impl.w(
                        c,
                        b,
                        (SQLiteConnection) connection
                );
        }
    }
}
