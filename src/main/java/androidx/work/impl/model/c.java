package androidx.work.impl.model;

import androidx.room.RoomRawQuery;
import androidx.sqlite.SQLiteConnection;

import kotlin.jvm.functions.Function1;

/**
 * Captures an argument, a raw query and the DAO, so the query can run later on a connection
 * supplied by the caller.
 */
public final /* synthetic */ class c implements Function1 {
    public final /* synthetic */ int a;
    public final /* synthetic */ String b;
    public final /* synthetic */ RoomRawQuery c;
    public final /* synthetic */ RawWorkInfoDao_Impl d;

    public /* synthetic */ c(
            String argument,
            RoomRawQuery query,
            RawWorkInfoDao_Impl dao,
            int kind
    ) {
        this.a = kind;
        this.b = argument;
        this.c = query;
        this.d = dao;
    }

    @Override
    public final Object invoke(Object connection) {
        // Kind 0 calls d and kind 1 calls b. Any other value, including negatives, calls c.
        switch (a) {
            case 0:
                return RawWorkInfoDao_Impl.d(
                        b,
                        c,
                        d,
                        (SQLiteConnection) connection
                );

            case 1:
                return RawWorkInfoDao_Impl.b(
                        b,
                        c,
                        d,
                        (SQLiteConnection) connection
                );

            default:
                return RawWorkInfoDao_Impl.c(
                        b,
                        c,
                        d,
                        (SQLiteConnection) connection
                );
        }
    }
}
