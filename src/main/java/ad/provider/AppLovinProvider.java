/*
 * AdProvider that passes "appLovin" to its parent constructor; INSTANCE holds one prebuilt shared
 * instance.
 */
package ad.provider;

import com.pelririx.android.stats.ads.AdProvider;

public final class AppLovinProvider extends AdProvider {
    public static final AppLovinProvider INSTANCE = new AppLovinProvider();

    public AppLovinProvider() {
        super("appLovin");
    }
}
