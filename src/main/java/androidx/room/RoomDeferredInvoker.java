package androidx.room;

import androidx.work.Data;
import androidx.work.WorkRequest;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.WorkerUpdater;
import androidx.work.impl.utils.WorkProgressUpdater;

import java.util.UUID;

import kotlin.jvm.functions.Function0;

/**
 * Holds up to three values and forwards them to one call chosen by kind. The stored types must
 * match that branch's casts, or invoke throws ClassCastException.
 */
public final class RoomDeferredInvoker implements Function0 {
   // Selects which deferred call invoke() performs.
   public final int kind;
   public final Object receiver;
   public final Object value;
   public final Object subject;

   /**
    * Fixes kind to 1, so the values land in the slots the kind-1 branch reads.
    */
   public RoomDeferredInvoker(WorkRequest request, WorkManagerImpl workManager, String name) {
      this.kind = 1;
      this.receiver = workManager;
      this.value = name;
      this.subject = request;
   }

   /**
    * Parameter order is receiver, kind, subject, value. Swapping subject and value breaks the
    * casts in invoke.
    */
   public RoomDeferredInvoker(Object receiver, int kind, Object subject, Object value) {
      this.kind = kind;
      this.receiver = receiver;
      this.subject = subject;
      this.value = value;
   }

   @Override
   public final Object invoke() {
      switch (this.kind) {
         case 0: {
            BaseRoomConnectionManager.DriverWrapper wrapper = (BaseRoomConnectionManager.DriverWrapper)this.subject;
            String name = (String)this.value;
            return BaseRoomConnectionManager.DriverWrapper.a((BaseRoomConnectionManager)this.receiver, wrapper, name);
         }
         case 1: {
            WorkManagerImpl workManager = (WorkManagerImpl)this.receiver;
            String name = (String)this.value;
            return WorkerUpdater.a((WorkRequest)this.subject, workManager, name);
         }
         // Any kind other than 0 or 1 expects a WorkProgressUpdater receiver, a UUID subject and a
         // Data value.
         default:
            return WorkProgressUpdater.a((WorkProgressUpdater)this.receiver, (UUID)this.subject, (Data)this.value);
      }
   }
}
