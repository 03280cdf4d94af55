package androidx.work;

import kotlin.jvm.functions.Function0;

public final /* synthetic */ class e implements Function0 {
    /**
     * Kind 0 calls Worker.c; any other value calls Worker.b.
     */
    public final /* synthetic */ int a;
    public final /* synthetic */ Worker b;

    public /* synthetic */ e(Worker worker, int kind) {
        this.a = kind;
        this.b = worker;
    }

    @Override
    public final Object invoke() {
        switch (a) {
            case 0:
                return Worker.c(b);
            default:
                return Worker.b(b);
        }
    }
}
