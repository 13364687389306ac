/*
 * Starts a WebSocket server on port 9999 and an interop server on port 9998. It then rebuilds one
 * ChannelListener for each Channel row stored in the database and registers it both in
 * ChannelListenerCollection and on the server. An InteropDispatcher routes "Channel" and "Room"
 * interop messages to their controllers, and server.block keeps the process running.
 */
import talnevo.Collections.ChannelListenerCollection
import talnevo.JPA.entities.Channel
import talnevo.JPA.services.EntityManagerFactory
import talnevo.Listeners.Interop.ChannelController
import talnevo.Listeners.Interop.InteropDispatcher
import talnevo.Listeners.Interop.RoomController
import talnevo.Listeners.WS.ChannelListener
import talnevo.kWebSocket.Server

fun main(args: Array<String>) {
    val server = Server("0.0.0.0", 9999, null)
    server.startInteropServer("0.0.0.0", 9998)
    println("[JPA] Initialisation")
    val em = EntityManagerFactory.create()

    println("[JPA] Successfully Initialized")
    println("[WS] Recovering existing data")
    /* Recover existing data in DB */
    val query = em.criteriaBuilder.createQuery()
    query.from(Channel::class.java)
    val channels = em.createQuery(query).resultList
    println("   Recovered ${channels.size} rooms, creating listeners")

    // Each listener is keyed by channel id in the shared map, which is how RoomController later
    // finds the listener for an incoming "cid".
    channels.forEach { channel ->

        val cl = ChannelListener((channel as Channel).id)

        ChannelListenerCollection.listeners[channel.id] = cl
        server.addListener(cl)
    }
    println("[WS] All listeners were created")
    println("[WS] Creating Interop listeners")
    val interopDispatcher = InteropDispatcher()
    interopDispatcher.controllers["Channel"] = ChannelController(server)
    interopDispatcher.controllers["Room"] = RoomController()
    server.addInteropListener(interopDispatcher)
    println("[WS] Interop dispatcher set up")
    server.block()
}
