package androidx.room;

import androidx.room.coroutines.AndroidSQLiteDriverConnectionPool;
import androidx.sqlite.db.framework.FrameworkSQLiteOpenHelper;
import androidx.work.impl.WorkContinuationImpl;
import androidx.work.impl.WorkDatabase;
import androidx.work.impl.utils.PreferenceUtils;
import androidx.work.impl.utils.PruneWorkRunnableKt;

import com.amazon.aps.ads.activity.ApsInterstitialActivity;

import kotlin.jvm.functions.Function0;
import kotlin.time.AbstractLongTimeSource;

/**
 * Bound to one target. kind selects both the call and the type the target must have, so the two
 * must be chosen together.
 */
public final class CachedInvoker0 implements Function0 {
    // Selects which call on the target invoke() performs.
    public final int kind;
    public final Object target;

    public CachedInvoker0(final Object target, final int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final Object invoke() {
        // Kinds 0 to 6 are explicit. Any other value treats the target as an
        // AbstractLongTimeSource.
        switch (this.kind) {
            default: {
                return AbstractLongTimeSource.a((AbstractLongTimeSource)this.target);
            }
            case 6: {
                return ApsInterstitialActivity.a((ApsInterstitialActivity)this.target);
            }
            case 5: {
                return PruneWorkRunnableKt.a((WorkDatabase)this.target);
            }
            case 4: {
                // The only branch that calls an instance method directly. Its long result is boxed
                // to fit the Object return of Function0.
                return ((PreferenceUtils)this.target).getLastCancelAllTimeMillis();
            }
            case 3: {
                return WorkContinuationImpl.a((WorkContinuationImpl)this.target);
            }
            case 2: {
                return FrameworkSQLiteOpenHelper.a((FrameworkSQLiteOpenHelper)this.target);
            }
            case 1: {
                return AndroidSQLiteDriverConnectionPool.a((AndroidSQLiteDriverConnectionPool)this.target);
            }
            case 0: {
                return SharedSQLiteStatement.a((SharedSQLiteStatement)this.target);
            }
        }
    }
}
