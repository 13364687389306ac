/*
 * Carries one connection from HTTP upgrade to WebSocket frames. Bytes from each read pile up in
 * pending; until a listener is chosen they are parsed as the upgrade request, and after that as
 * frames. The first listener whose filter accepts the client gets every text frame and the close
 * notice. Writes are serialised per client.
 */
package talnevo.kWebSocket

import java.nio.ByteBuffer
import java.security.MessageDigest
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.runBlocking
import talnevo.kWebSocket.Collections.JVMMultiplateformBuffer
import talnevo.kWebSocket.Collections.MultiplateformBuffer
import talnevo.kWebSocket.Listeners.Listener
import talnevo.kWebSocket.Message.Message
import talnevo.kWebSocket.Net.ClientSocket

/**
 * One connection: its HTTP upgrade request, then its frames, handed to the listener that took it.
 */
class Client(private val socket: ClientSocket, private val listeners: List<Listener>) {
    /**
     * Per-client values that listeners may keep.
     */
    val data: MutableMap<String, Any> = ConcurrentHashMap()

    /**
     * Path of the upgrade request, e.g. "/channel/42".
     */
    var url = ""
        private set

    /**
     * Written by the read handler and read by the close handler.
     */
    @Volatile
    private var listener: Listener? = null
    /**
     * Bytes received but not yet consumed by the handshake or the frame parser.
     */
    private var pending = ByteArray(0)
    /**
     * Makes sure processClosed runs at most once.
     */
    private val closed = AtomicBoolean()

    fun start() {
        socket.closeHandler = {
            val l = listener
            if (closed.compareAndSet(false, true) && l != null) {
                handle { l.processClosed(Event(this, Message(8, ByteArray(0)))) }
            }
        }
        socket.handleRead { buf ->
            val read = (buf as JVMMultiplateformBuffer).nativeBuffer()
            // Only the bytes up to the buffer's position were filled by this read.
            pending += read.array().copyOf(read.position())
            if (listener == null) handshake()
            // Runs straight after a successful handshake too, so frames that came in the same read
            // as the request are not left waiting.
            if (listener != null) readFrames()
        }
    }

    fun send(message: Message) = write(message.encode())

    fun close() = socket.close()

    private fun handshake() {
        // ISO-8859-1 maps each byte to one char, so the index is also a byte offset; without a
        // blank line the header is incomplete and we wait.
        val end = String(pending, Charsets.ISO_8859_1).indexOf("\r\n\r\n")
        if (end < 0) return
        val lines = String(pending, 0, end, Charsets.ISO_8859_1).split("\r\n")
        // Bytes after the header may already be frames and are kept.
        pending = pending.copyOfRange(end + 4, pending.size)
        // Second token of the request line, e.g. "GET /channel/42 HTTP/1.1" gives "/channel/42".
        url = lines[0].split(" ").getOrElse(1) { "" }
        val key = lines.find { it.startsWith("Sec-WebSocket-Key:", true) }?.substringAfter(':')?.trim()
        // filter runs after url is set; list order decides which listener wins.
        val chosen = if (key == null) null else listeners.find { it.filter(this) }
        if (chosen == null) {
            // Sent when the key header is missing or no listener accepts.
            write("HTTP/1.1 404 Not Found\r\n\r\n")
            return close()
        }
        // SHA-1 of the key plus the fixed WebSocket GUID, then Base64, as the handshake requires.
        val accept = Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-1")
            .digest((key + "258EAFA5-E914-47DA-95CA-C5AB0DC85B11").toByteArray()))
        write("HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\nConnection: Upgrade\r\n" +
            "Sec-WebSocket-Accept: $accept\r\n\r\n")
        // Set only after the 101 reply is written, so frames are parsed only on an accepted
        // connection.
        listener = chosen
        handle { chosen.processConnection(this) }
    }

    /**
     * Takes every whole frame out of the bytes read so far; the rest waits for the next read.
     */
    private fun readFrames() {
        // Two bytes are the least a frame header can be.
        while (pending.size >= 2) {
            // Low 7 bits of the second byte: the length itself, or 126/127 for a 16- or 64-bit
            // length that follows.
            var length = (pending[1].toInt() and 0x7F).toLong()
            var at = 2
            if (length >= 126) {
                // Example: a masked 200-byte payload starts 0x81 0xFE 0x00 0xC8, so at = 4 and the
                // fold reads 0x00C8 = 200.
                at = if (length == 126L) 4 else 10
                if (pending.size < at) return
                length = (2 until at).fold(0L) { n, i -> n shl 8 or (pending[i].toLong() and 0xFF) }
            }
            val masked = pending[1].toInt() and 0x80 != 0
            // Continuing the example: 4 header bytes + 4 mask bytes + 200 = 208; with fewer bytes
            // pending we wait for the next read.
            val end = at + (if (masked) 4 else 0) + length
            if (pending.size < end) return
            val payload = ByteArray(length.toInt()) {
                // The mask key sits at at..at+3 and the payload after it; byte i is XORed with
                // mask byte i mod 4.
                if (masked) (pending[at + 4 + it].toInt() xor pending[at + it % 4].toInt()).toByte() else pending[at + it]
            }
            // Low 4 bits of the first byte; the FIN bit is not checked.
            val message = Message(pending[0].toInt() and 0x0F, payload)
            // The frame is removed before dispatch, so the loop moves on to the next frame.
            pending = pending.copyOfRange(end.toInt(), pending.size)
            // Frames other than text and close are consumed and ignored.
            when (message.opcode) {
                1 -> handle { listener!!.processEvent(Event(this, message)) }
                8 -> {
                    // The close frame is sent back before the socket closes.
                    send(message)
                    return close()
                }
            }
        }
    }

    /**
     * A listener's exception is printed; the server and this client go on.
     */
    private fun handle(action: () -> Unit) {
        // Used for every listener call, so one failing listener does not stop the read loop.
        try {
            action()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * The string is sent as its UTF-8 bytes.
     */
    private fun write(text: String) = write(JVMMultiplateformBuffer(ByteBuffer.wrap(text.toByteArray())))

    // One write at a time per client: the channel refuses a write while another is pending.
    private fun write(buffer: MultiplateformBuffer) = synchronized(this) { runBlocking { socket.write(buffer) } }
}
