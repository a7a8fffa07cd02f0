package com.pelririx.android.stats.ads

/**
 * Abstract, so the Java providers of ad.provider can extend it.
 */
abstract class AdProvider(val name: String)
