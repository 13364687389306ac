package talnevo.kWebSocket.Net

import java.nio.channels.AsynchronousSocketChannel
import java.nio.channels.CompletionHandler
import talnevo.kWebSocket.Collections.JVMLargeMultiplateformBuffer
import talnevo.kWebSocket.Collections.JVMMultiplateformBuffer
import talnevo.kWebSocket.Collections.MultiplateformBuffer
import talnevo.kWebSocket.Config

/**
 * Client Socket.
 */
class ClientSocket(val socket: AsynchronousSocketChannel) {
    /**
     * If already closed.
     */
    var isClosed: Boolean = false
        private set

    /**
     * Buffer size.
     */
    var bufSize = Config.clientBufferSize

    @Suppress("MemberVisibilityCanBePrivate")
    internal var handler:(MultiplateformBuffer)->Unit = {}
    internal var closeHandler:()->Unit = {}
    private var readLoopStarted = false
    private val lock = Unit

    @Suppress("MemberVisibilityCanBePrivate")
    internal fun bindListener() {
        // Once the socket is closed, the read loop stops re-arming.
        if (socket.isOpen) {
            val buf = JVMMultiplateformBuffer(bufSize)
            socket.read(buf.nativeBuffer(), null, object : CompletionHandler<Int, Any?> {
                override fun completed(result: Int, attachment: Any?) {
                    // A negative count means the peer closed the connection
                    if (result < 0) {
                        close()
                        return
                    }
                    handler(buf)
                    // The next read starts only after the handler returns, so reads never overlap
                    // and data reaches the handler in order; each read gets a new buffer, so a
                    // buffer handed to the handler is not filled again.
                    bindListener()
                }

                override fun failed(exc: Throwable, attachment: Any?) {
                    close()
                }
            })
        }
    }

    /**
     * Close socket.
     */
    fun close() {
        try {
            // Errors from closing are ignored so isClosed is always set.
            socket.close()
        } catch (ignored: Exception) {}
        isClosed = true
        closeHandler()
    }

    /**
     * Asynchronously handle all data that read from socket.
     *
     * @param handler The parameter is data that was read from socket.
     */
    fun handleRead(handler:(MultiplateformBuffer)->Unit) {
        this.handler = handler
        synchronized(lock) {
            // Only the first call starts the read loop; later calls just swap the handler that the
            // running loop uses.
            if (!readLoopStarted) {
                readLoopStarted = true
                bindListener()
            }
        }
    }

    /**
     * Write `data` to socket.
     *
     * @param data The data that will be sent.
     */
    suspend fun write(data: MultiplateformBuffer) {
        try {
            if (data is JVMMultiplateformBuffer) {
                // get() waits for the write to finish, so the parts below go out one at a time and
                // in order.
                socket.write(data.nativeBuffer()).get()
            }
            else if (data is JVMLargeMultiplateformBuffer) {
                data.split().forEach {
                    socket.write((it as JVMMultiplateformBuffer).nativeBuffer()).get()
                }
            }
        } catch (e: Exception) { close() }
    }

    /**
     * Asynchronously write `data` to socket.
     *
     * @param data The data that will be sent.
     * @param handler When data is written, parameter is true if data is sent actually.
     */
    fun write(data: MultiplateformBuffer, handler:(Boolean)->Unit) {
        if (data is JVMMultiplateformBuffer) {
            try {
                socket.write(data.nativeBuffer(), null, object : CompletionHandler<Int, Any?> {
                    override fun completed(result: Int, attachment: Any?) {
                        handler(true)
                    }

                    override fun failed(exc: Throwable, attachment: Any?) {
                        handler(false)
                    }
                })
            } catch (e: Exception) { close() }
        }
        else if (data is JVMLargeMultiplateformBuffer) {
            val buffers = data.split().iterator()
            // Declared before writeFunc so its completion callback can call it; the real body is
            // assigned below.
            var iterateFunc:()->Unit = {}
            // Writes one part, then continues with the next one
            val writeFunc:(MultiplateformBuffer?)->Unit = { buf ->
                socket.write((buf as JVMMultiplateformBuffer).nativeBuffer(), null, object : CompletionHandler<Int, Any?> {
                    override fun completed(result: Int, attachment: Any?) {
                        // The next part is written only after this one completes, because the
                        // channel rejects a write while another is still pending.
                        iterateFunc()
                    }

                    override fun failed(exc: Throwable, attachment: Any?) {
                        // A failed part stops the sequence; the remaining parts are not written.
                        close()
                        handler(false)
                    }
                })
            }
            iterateFunc = {
                if (buffers.hasNext()) {
                    writeFunc(buffers.next())
                } else {
                    handler(true)
                }
            }
            iterateFunc()
        }
    }
}
