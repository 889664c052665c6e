package io.cloudx.sdk.internal.util

import android.os.Handler
import android.os.Looper
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.withContext

internal object ThreadUtils {
    /** A scope whose children fail alone, on the main thread. */
    fun createMainScope(name: String) = CoroutineScope(SupervisorJob() + Dispatchers.Main + CoroutineName(name))

    fun createIOScope(name: String) = CoroutineScope(SupervisorJob() + Dispatchers.IO + CoroutineName(name))

    /** Runs [block] now when on the main thread, else posts it there. */
    fun runOnMain(block: () -> Unit) {
        if (Looper.myLooper() == Looper.getMainLooper()) block() else Handler(Looper.getMainLooper()).post(block)
    }
}

internal suspend fun <T> withIOContext(action: suspend () -> T): T = withContext(Dispatchers.IO) { action() }

internal suspend fun <T> withMainContext(action: suspend () -> T): T = withContext(Dispatchers.Main) { action() }
