package com.pelririx.android.stats.ads

/**
 * Sealed, so subclasses must live in this package and module.
 */
sealed class AdProvider(val name: String)
