/*
 * Starts three HandlerThreads at default, more favourable and foreground priority when
 * constructed; only the default-priority one stays reachable through the thread field.
 */
package app.stats.threads;

import android.os.HandlerThread;
import android.os.Process;

public final class PriorityHandlerThreads {

    public final HandlerThread thread = new HandlerThread("PriorityHandlerThread", Process.THREAD_PRIORITY_DEFAULT);

    public PriorityHandlerThreads() {
        Thread moreFavorableThread = new HandlerThread("PriorityHandlerThread-1", Process.THREAD_PRIORITY_MORE_FAVORABLE);
        Thread foregroundThread = new HandlerThread("PriorityHandlerThread-2", Process.THREAD_PRIORITY_FOREGROUND);
        thread.start();
        moreFavorableThread.start();
        foregroundThread.start();
    }

}
