package app.lifecycle

abstract class MapLookup(valueMap: LinkedHashMap<Any?, Any?>) {
    private val valueMap: Map<Any?, Any?> = valueMap

    /**
     * Returns null both for an unknown key and for a key mapped to null.
     */
    fun fromString(x: Any?): Any? {
        return valueMap[x]
    }
}
