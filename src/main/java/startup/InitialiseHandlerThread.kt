package startup

import android.content.Context
import android.os.Handler
import app.stats.coroutines.SdkState
import app.stats.threads.PriorityHandlerThreads
import com.pelririx.android.stats.PelririxStats
import coroutines.InitialiseCoroutine
import kotlinx.coroutines.runBlocking

/**
 * Moves the state on at once, so a second initialise call is ignored, then runs the
 * initialisation on the SDK's handler thread.
 */
internal fun InitialiseHandlerThread(context: Context, coroutine: InitialiseCoroutine) {
    PelririxStats.sdkState = SdkState.INITIALISING
    Handler(PriorityHandlerThreads().thread.looper).post {
        runBlocking { coroutine.run() }
    }
}
