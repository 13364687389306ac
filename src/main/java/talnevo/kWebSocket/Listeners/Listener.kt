package talnevo.kWebSocket.Listeners

import java.util.concurrent.CopyOnWriteArrayList
import talnevo.kWebSocket.Client
import talnevo.kWebSocket.Event
import talnevo.kWebSocket.Message.Message

abstract class Listener {
    val boundClients: MutableList<Client> = CopyOnWriteArrayList()

    /**
     * A client whose handshake this listener accepted through filter.
     */
    abstract fun processConnection(c: Client)

    /**
     * A text message of one of this listener's clients.
     */
    abstract fun processEvent(e: Event)

    abstract fun processClosed(e: Event)

    /**
     * True if this listener takes the client, whose url is known.
     */
    abstract fun filter(c: Client): Boolean

    fun bindClient(c: Client) {
        boundClients += c
    }

    fun unbindClient(c: Client) {
        boundClients -= c
    }

    fun broadcast(message: Message) = boundClients.forEach { it.send(message) }
}
