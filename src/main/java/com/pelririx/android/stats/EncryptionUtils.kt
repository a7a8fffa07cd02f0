/*
 * Gets two strings from native code, loading the library whenever an instance is created.
 */
package com.pelririx.android.stats

class EncryptionUtils {
    external fun salt(): String
    external fun password(): String

    init {
        System.loadLibrary("native-lib")
    }
}
