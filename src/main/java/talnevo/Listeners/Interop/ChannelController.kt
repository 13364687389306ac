/*
 * Turns interop "Create", "Update" and "Delete" actions on a channel into listener changes and
 * client notices. The server's listener list and ChannelListenerCollection are kept in step: a
 * channel's listener is added to both on create and taken from both on delete, so a later
 * handshake can reach it only while it is registered. Members are told about a new or deleted
 * channel through every other channel's listener, so clients connected elsewhere hear of it. Each
 * call opens its own EntityManager, so it reads the channel as the database holds it at that
 * moment.
 */
package talnevo.Listeners.Interop

import org.json.JSONObject

import talnevo.Collections.ChannelListenerCollection
import talnevo.JPA.entities.Channel
import talnevo.JPA.services.EntityManagerFactory
import talnevo.Listeners.WS.ChannelListener
import talnevo.kWebSocket.Server

class ChannelController(private val server: Server) : InteropController {
    override fun handleAction(action: String, data: JSONObject) {
        // The channel id comes from the "data" object of the interop message.
        val cid = data.getInt("cid")
        EntityManagerFactory.create().use { em ->
            val chan = em.find(Channel::class.java, cid)
            // The members connected on the other channels are told through those channels' listeners.
            val others = ChannelListenerCollection.listeners.filterKeys { it != cid }.values

            if (action == "Create") {
                println("[WS] New Channel created (id:$cid)")
                // Registered in the collection and on the server, so the next handshake for this
                // channel finds a listener.
                val cl = ChannelListener(chan.id)
                ChannelListenerCollection.listeners[chan.id] = cl
                server.addListener(cl)
                // Each member gets one notice per other listener, which covers whichever channel
                // that member is connected on.
                chan.members.forEach { user -> others.forEach { it.dispatchNewChannel(chan, user) } }
            } else if (action == "Update") {
                println("[WS] Channel $cid updated")
                // Only clients of this channel are told; an id with no listener does nothing.
                ChannelListenerCollection.listeners[cid]?.dispatchUpdateChannel(chan)
            } else if (action == "Delete") {
                println("[WS] Channel $cid deleted")
                // Members are told before the listener goes, while the channel row may still be
                // found.
                chan?.members?.forEach { user -> others.forEach { it.dispatchDeleteChannel(chan, user) } }
                // With no listener for this id, nothing is left to remove or close.
                val cl = ChannelListenerCollection.listeners.remove(cid) ?: return
                // Removed from the server first, so new handshakes for this channel get 404 before
                // its clients are closed.
                server.removeListener(cl)
                cl.closeChannel()
            }
        }
    }
}
