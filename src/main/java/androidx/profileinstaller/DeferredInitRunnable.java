package androidx.profileinstaller;

import android.content.Context;

import com.norvomex.base.util.AdvertisingIdManager;

/**
 * Wraps one context-based initialization step so it runs later, on whichever thread executes this
 * Runnable.
 */
public final class DeferredInitRunnable implements Runnable {
   // Selects which initialization step runs.
   public final int kind;
   public final Context context;

   public DeferredInitRunnable(Context context, int kind) {
      this.kind = kind;
      this.context = context;
   }

   @Override
   public final void run() {
      // Any kind other than 0 or 1 runs the default step.
      switch (this.kind) {
         case 0:
            ProfileInstallerInitializer.b(this.context);
            return;
         case 1:
            ProfileInstallerInitializer.a(this.context);
            return;
         default:
            AdvertisingIdManager.b(this.context);
            return;
      }
   }
}
