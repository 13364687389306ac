/*
 * Handles one interop action and its data for a single message type.
 */
package talnevo.Listeners.Interop

import org.json.JSONObject

interface InteropController {
    fun handleAction(action: String, data: JSONObject)
}
