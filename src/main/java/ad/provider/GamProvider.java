/*
 * AdProvider that passes "gam" to its parent constructor; INSTANCE holds one prebuilt shared
 * instance.
 */
package ad.provider;

import com.pelririx.android.stats.ads.AdProvider;

public final class GamProvider extends AdProvider {
    public static final GamProvider INSTANCE = new GamProvider();

    public GamProvider() {
        super("gam");
    }
}
