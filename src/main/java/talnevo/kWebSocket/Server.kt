package talnevo.kWebSocket

import java.net.InetSocketAddress
import java.nio.channels.AsynchronousChannelGroup
import java.nio.channels.AsynchronousServerSocketChannel
import java.nio.channels.AsynchronousSocketChannel
import java.nio.channels.CompletionHandler
import java.util.concurrent.CopyOnWriteArrayList
import talnevo.kWebSocket.Listeners.Listener
import talnevo.kWebSocket.Net.ClientSocket

/**
 * A WebSocket server listening on host:port from its creation; null as group takes the default one.
 */
class Server(host: String, port: Int, private val group: AsynchronousChannelGroup?) {
    private val listeners: MutableList<Listener> = CopyOnWriteArrayList()
    private val interopListeners: MutableList<Listener> = CopyOnWriteArrayList()

    init {
        accept(host, port, listeners)
    }

    fun addListener(listener: Listener) {
        listeners += listener
    }

    fun removeListener(listener: Listener) {
        listeners -= listener
    }

    /**
     * A second listening socket, speaking the same protocol, whose clients go to the interop listeners.
     */
    fun startInteropServer(host: String, port: Int) = accept(host, port, interopListeners)

    fun addInteropListener(listener: Listener) {
        interopListeners += listener
    }

    /**
     * Keeps the calling thread waiting for as long as the program runs.
     */
    fun block() = Thread.currentThread().join()

    private fun accept(host: String, port: Int, listeners: List<Listener>) {
        val channel = AsynchronousServerSocketChannel.open(group).bind(InetSocketAddress(host, port))
        channel.accept(null, object : CompletionHandler<AsynchronousSocketChannel, Any?> {
            override fun completed(result: AsynchronousSocketChannel, attachment: Any?) {
                channel.accept(null, this)
                Client(ClientSocket(result), listeners).start()
            }

            override fun failed(exc: Throwable, attachment: Any?) {}
        })
    }
}
