/*
 * Wraps a fixed map so values are looked up by key, with null for absent keys.
 */
package app.lifecycle

abstract class MapLookup<K, V>(valueMap: Map<K, V>) {
    private val valueMap: Map<K, V> = valueMap

    fun fromString(key: K): V? {
        return valueMap[key]
    }
}
