/*
 * Callback with one method that receives a LoadResult and one that receives an IOException.
 */
package async.util;

import java.io.IOException;

public interface AdLoadListener {
    void onSuccess(LoadResult result);
    void onError(IOException err);
}
