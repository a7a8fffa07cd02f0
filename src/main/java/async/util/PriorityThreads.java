/*
 * Constructing it creates and starts three Android HandlerThreads at default, more-favorable and
 * foreground priority, each named with the same prefix; the default-priority one is exposed as
 * mainThread.
 */
package async.util;

import android.os.HandlerThread;
import android.os.Process;

public final class PriorityThreads {
    public final HandlerThread mainThread;

    public PriorityThreads() {
        mainThread = new HandlerThread("PriorityHandlerThread", Process.THREAD_PRIORITY_DEFAULT);
        HandlerThread secondaryThread = new HandlerThread("PriorityHandlerThread-1", Process.THREAD_PRIORITY_MORE_FAVORABLE);
        HandlerThread tertiaryThread = new HandlerThread("PriorityHandlerThread-2", Process.THREAD_PRIORITY_FOREGROUND);
        mainThread.start();
        secondaryThread.start();
        tertiaryThread.start();
    }
}
