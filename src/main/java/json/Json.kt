package json

import org.json.JSONObject

/**
 * A JSONObject built as Json { "key" put value }.
 */
class Json(build: Json.() -> Unit) : JSONObject() {
    init {
        build()
    }

    infix fun String.put(value: Any?) {
        put(this, value)
    }
}
