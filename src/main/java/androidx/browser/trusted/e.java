package androidx.browser.trusted;

import android.app.Activity;

import com.android.client.AndroidSdk;
import com.norvomex.base.games.auth.IFirebaseUnlink;
import com.norvomex.core.Builder;

/**
 * One Runnable type for many deferred calls. The class id picks which static helper gets the two
 * stored objects, so a single class covers every pairing.
 */
public final class e implements Runnable {
    // Selects which deferred action run() performs on f$0 and f$1.
    public final int $r8$classId;
    public final Object f$0;
    public final Object f$1;

    /**
     * The id comes last. The two objects are stored and later passed in the order given.
     */
    public e(Object obj, Object obj2, int i2) {
        this.$r8$classId = i2;
        this.f$0 = obj;
        this.f$1 = obj2;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // Each case casts f$0 and f$1 to the types its helper expects. An instance built with a
        // mismatched id therefore throws ClassCastException when run, not when constructed.
        switch (this.$r8$classId) {
            case 14:
                // The string comes first and the callback second.
                AndroidSdk.unlinkFirebase((String) this.f$0, (IFirebaseUnlink) this.f$1);
                break;
            case 15:
                AndroidSdk.initWithBuilder((Activity) this.f$0, (Builder) this.f$1);
                break;
        }
    }
}
