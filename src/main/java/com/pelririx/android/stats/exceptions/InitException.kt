/*
 * Internal message-only exception, separate from AdUnitException but built the same way.
 */
package com.pelririx.android.stats.exceptions

internal class InitException(message: String) : Exception(message)
