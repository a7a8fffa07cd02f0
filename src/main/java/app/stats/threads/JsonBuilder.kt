/*
 * Builds a new JSONObject by running the given block on it.
 */
package app.stats.threads

import org.json.JSONObject

fun JsonBuilder(build: JSONObject.() -> Unit): JSONObject = JSONObject().apply(build)
