package androidx.work.impl.model

import androidx.sqlite.SQLiteConnection
import androidx.work.Data
import androidx.work.WorkInfo
import java.util.concurrent.CompletableFuture
import kotlin.jvm.internal.Ref
import kotlin.sequences.`SequencesKt___SequencesKt$minus$1`
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.android.HandlerContext
import kotlinx.coroutines.android.`HandlerContext$scheduleResumeAfterDelay$$inlined$Runnable$1`
import kotlinx.coroutines.future.b

// Merged callback: [id] selects which call is made with [receiver], [argument] and the input.
class a_2(val receiver: Any?, val argument: Any?, val id: Int) : (Any?) -> Any? {
    override fun invoke(obj: Any?): Any? {
        // Ids 0 to 7 work on the SQLiteConnection passed in; 8 forwards the input uncast; 9 and
        // every other id need a Throwable.
        when (this.id) {
            0 -> {
                val connection = obj as SQLiteConnection
                return DependencyDao_Impl.b(this.receiver as DependencyDao_Impl, this.argument as Dependency, connection)
            }
            1 -> {
                val connection = obj as SQLiteConnection
                return PreferenceDao_Impl.c(this.receiver as PreferenceDao_Impl, this.argument as Preference, connection)
            }
            2 -> {
                val connection = obj as SQLiteConnection
                return SystemIdInfoDao_Impl.e(this.receiver as SystemIdInfoDao_Impl, this.argument as SystemIdInfo, connection)
            }
            3 -> {
                val connection = obj as SQLiteConnection
                return WorkNameDao_Impl.c(this.receiver as WorkNameDao_Impl, this.argument as WorkName, connection)
            }
            4 -> {
                val connection = obj as SQLiteConnection
                return WorkProgressDao_Impl.d(this.receiver as WorkProgressDao_Impl, this.argument as WorkProgress, connection)
            }
            5 -> {
                val connection = obj as SQLiteConnection
                // Here and in id 6, [receiver] is a value rather than a DAO and [argument] is a
                // String; the call goes through the WorkSpecDao_Impl class.
                return WorkSpecDao_Impl.R(this.receiver as Data, this.argument as String, connection)
            }
            6 -> {
                val connection = obj as SQLiteConnection
                return WorkSpecDao_Impl.d(this.receiver as WorkInfo.State, this.argument as String, connection)
            }
            7 -> {
                val connection = obj as SQLiteConnection
                return WorkTagDao_Impl.a(this.receiver as WorkTagDao_Impl, this.argument as WorkTag, connection)
            }
            // Neither [argument] nor the input is cast, so any value, including null, is passed
            // on.
            8 -> return `SequencesKt___SequencesKt$minus$1`.a(this.receiver as Ref.BooleanRef, this.argument, obj)
            9 -> return HandlerContext.b(this.receiver as HandlerContext, this.argument as `HandlerContext$scheduleResumeAfterDelay$$inlined$Runnable$1`, obj as Throwable)
            else -> return b(this.receiver as CompletableFuture<*>, this.argument as Deferred<*>, obj as Throwable)
        }
    }
}
