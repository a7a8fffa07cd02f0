package async.util;

import android.os.HandlerThread;

public final class PriorityThreads {
    public final HandlerThread mainThread;

    /**
     * HandlerThread priorities use the Linux nice scale, so -1 and -2 run ahead of the default 0.
     */
    public PriorityThreads() {
        mainThread = new HandlerThread("PriorityHandlerThread", 0);
        HandlerThread secondaryThread = new HandlerThread("PriorityHandlerThread-1", -1);
        HandlerThread tertiaryThread = new HandlerThread("PriorityHandlerThread-2", -2);
        mainThread.start();
        secondaryThread.start();
        tertiaryThread.start();
    }
}
