package androidx.work.impl.model;

import androidx.collection.ArrayMap;
import androidx.sqlite.SQLiteConnection;

import kotlin.jvm.functions.Function1;

/**
 * Captures the DAO and an open connection, so the callback only receives the ArrayMap.
 */
public final /* synthetic */ class i implements Function1 {
    public final /* synthetic */ int a;
    public final /* synthetic */ WorkSpecDao_Impl b;
    public final /* synthetic */ SQLiteConnection c;

    public /* synthetic */ i(
            WorkSpecDao_Impl dao,
            SQLiteConnection connection,
            int kind
    ) {
        this.a = kind;
        this.b = dao;
        this.c = connection;
    }

    @Override
    public final Object invoke(Object map) {
        // Kind 0 calls q; any other value calls n.
        switch (a) {
            case 0:
                return WorkSpecDao_Impl.q(b, c, (ArrayMap) map);
            default:
                return WorkSpecDao_Impl.n(b, c, (ArrayMap) map);
        }
    }
}
