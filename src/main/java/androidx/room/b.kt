package androidx.room

import androidx.room.support.AutoClosingRoomOpenHelper
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement
import androidx.sqlite.db.SupportSQLiteDatabase
import androidx.work.WorkQuery
import androidx.work.impl.WorkDatabase
import androidx.work.impl.utils.StatusRunnable
import com.google.android.gms.tasks.CancellationTokenSource
import java.util.Locale
import java.util.UUID
import java.util.concurrent.Callable
import java.util.concurrent.CompletableFuture
import kotlin.jvm.internal.Ref
import kotlin.jvm.internal.TypeReference
import kotlin.reflect.KTypeProjection
import kotlinx.coroutines.future.a
import kotlinx.coroutines.tasks.c

// Merged callback: [arity] selects which call is made with [receiver] and the argument.
class b(val receiver: Any?, val arity: Int) : (Any?) -> Any? {
    /**
     * A receiver or argument of the wrong type for [arity] fails its cast with ClassCastException,
     * and a null argument fails the non-null casts.
     */
    override fun invoke(p1: Any?): Any? {
        when (this.arity) {
            0 -> return AmbiguousColumnResolver.c(this.receiver as Ref.ObjectRef<*>, p1 as List<*>)
            1 -> return CoroutinesRoom.Companion.a(this.receiver as Callable<*>, p1 as SQLiteConnection)
            2 -> return RoomConnectionManager.a(this.receiver as RoomConnectionManager, p1 as SupportSQLiteDatabase)
            3 -> return RoomSQLiteQuery.a(this.receiver as RoomSQLiteQuery, p1 as SQLiteStatement)
            4 -> return AutoClosingRoomOpenHelper.AutoClosingSupportSQLiteDatabase.d(this.receiver as Locale, p1 as SupportSQLiteDatabase)
            5 -> return StatusRunnable.f(this.receiver as UUID, p1 as WorkDatabase)
            6 -> return StatusRunnable.c(this.receiver as WorkQuery, p1 as WorkDatabase)
            7 -> return StatusRunnable.d(this.receiver as List<*>, p1 as WorkDatabase)
            8 -> return TypeReference.a(this.receiver as TypeReference, p1 as KTypeProjection)
            // Any arity other than 0 to 9 reaches the final branch, which, like this one, needs a
            // Throwable argument.
            9 -> return a(this.receiver as CompletableFuture<*>, p1 as Throwable)
            else -> return c(this.receiver as CancellationTokenSource, p1 as Throwable)
        }
    }
}
