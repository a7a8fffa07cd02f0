/*
 * AdProvider that passes "unknown" to its parent constructor; INSTANCE holds one prebuilt shared
 * instance.
 */
package ad.provider;

import com.pelririx.android.stats.ads.AdProvider;

public final class UnknownProvider extends AdProvider {
    public static final UnknownProvider INSTANCE = new UnknownProvider();

    public UnknownProvider() {
        super("unknown");
    }
}
