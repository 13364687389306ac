package talnevo.Listeners.Interop

import talnevo.Utils.jsonFromMessage
import talnevo.kWebSocket.Client
import talnevo.kWebSocket.Event
import talnevo.kWebSocket.Listeners.Listener

/**
 * Takes every client of the interop port and hands each {"type", "action", "data"} message to the
 * controller of its type.
 */
class InteropDispatcher : Listener() {
    val controllers: MutableMap<String, InteropController> = mutableMapOf()

    override fun processConnection(c: Client) {}

    override fun processEvent(e: Event) {
        val json = jsonFromMessage(e.message)
        controllers[json.getString("type")]?.handleAction(json.getString("action"), json.getJSONObject("data"))
    }

    override fun processClosed(e: Event) {}

    override fun filter(c: Client) = true
}
