/*
 * AdProvider that passes "admob" to its parent constructor; INSTANCE holds one prebuilt shared
 * instance.
 */
package ad.provider;

import com.pelririx.android.stats.ads.AdProvider;

public final class AdMobProvider extends AdProvider {
    public static final AdMobProvider INSTANCE = new AdMobProvider();

    public AdMobProvider() {
        super("admob");
    }
}
