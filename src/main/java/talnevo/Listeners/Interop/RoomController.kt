/*
 * Handles interop messages about rooms. A "Create" action finds the ChannelListener registered
 * under the message's "cid" and has it dispatch the new room id "rid"; "Delete" and "Update" only
 * log.
 */
package talnevo.Listeners.Interop

import org.json.JSONObject

import talnevo.Collections.ChannelListenerCollection
import talnevo.JPA.services.EntityManagerFactory
import talnevo.Listeners.WS.ChannelListener

class RoomController: InteropController {
    override fun handleAction(action: String, data: JSONObject) {
        EntityManagerFactory.create().close()

        // Action names are matched case-sensitively, and any other action only opens and closes an
        // entity manager.
        if (action == "Create") {
            println("[WS] New Room created (id:${data.getInt("rid")})")
            val listener = ChannelListenerCollection.listeners[data.getInt("cid")] as ChannelListener
            listener.dispatchUpdateRoom(data.getInt("rid"))
        } else if (action == "Delete") {
            println("[WS] Room ${data.getInt("rid")} deleted")
        } else if (action == "Update") {
            println("[WS] Room ${data.getInt("rid")} updated")
        }

    }
}
