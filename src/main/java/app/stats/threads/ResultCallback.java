/*
 * Receives a StatsResult through onResult or an IOException through onError.
 */
package app.stats.threads;

import java.io.IOException;

public interface ResultCallback {

    void onResult(StatsResult result);

    void onError(IOException e);

}
