package androidx.work;

import androidx.concurrent.futures.CallbackToFutureAdapter;
import androidx.lifecycle.MutableLiveData;

import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.internal.ConfigFetchHandler;

import java.util.Date;
import java.util.Map;
import java.util.concurrent.Executor;

import kotlin.jvm.functions.Function0;

/**
 * Holds five captured values for one of two callbacks. The fields must hold the types that the
 * intended method casts them to. Calling the other method on the same instance throws
 * ClassCastException.
 */
public final /* synthetic */ class c implements CallbackToFutureAdapter.Resolver, Continuation {
    public final /* synthetic */ Object a;
    public final /* synthetic */ Object b;
    public final /* synthetic */ Object c;
    public final /* synthetic */ Object d;
    public final /* synthetic */ Object e;

    public /* synthetic */ c(Object owner, Object source, Object key, Object input, Object target) {
        this.a = owner;
        this.b = source;
        this.c = key;
        this.d = input;
        this.e = target;
    }

    @Override
    public Object attachCompleter(CallbackToFutureAdapter.Completer completer) {
        // Fields a to e are passed in order, with the completer last.
        return OperationKt.a(
                (Executor) this.a,
                (Tracer) this.b,
                (String) this.c,
                (Function0) this.d,
                (MutableLiveData) this.e,
                completer
        );
    }

    @Override
    public Object then(Task task) {
        // Here a to e must be the handler, two tasks, a Date and a Map, followed by the finished
        // task.
        return ConfigFetchHandler.a(
                (ConfigFetchHandler) this.a,
                (Task) this.b,
                (Task) this.c,
                (Date) this.d,
                (Map) this.e,
                task
        );
    }
}
