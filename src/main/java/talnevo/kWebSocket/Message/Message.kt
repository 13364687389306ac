/*
 * Holds a frame's opcode and payload and encodes it for sending, with builders for close and text
 * frames.
 */
package talnevo.kWebSocket.Message

import java.nio.ByteBuffer
import talnevo.kWebSocket.Collections.JVMLargeMultiplateformBuffer
import talnevo.kWebSocket.Collections.JVMMultiplateformBuffer
import talnevo.kWebSocket.Collections.MultiplateformBuffer
import talnevo.kWebSocket.Config

/**
 * One WebSocket frame: its opcode (1 text, 8 close) and its unmasked payload.
 */
class Message(val opcode: Int, val payload: ByteArray) {
    /**
     * Payload read as UTF-8.
     */
    val text get() = payload.toString(Charsets.UTF_8)

    /**
     * The frame as the server sends it: final, unmasked.
     */
    fun encode(): MultiplateformBuffer {
        val n = payload.size
        // Under 126 bytes the length fits in one byte; up to 65535 it is 126 plus 16 bits; beyond
        // that it is 127 plus 64 bits.
        val length = when {
            n < 126 -> byteArrayOf(n.toByte())
            n < 65536 -> byteArrayOf(126, (n shr 8).toByte(), n.toByte())
            else -> byteArrayOf(127) + ByteArray(8) { (n.toLong() shr (56 - 8 * it)).toByte() }
        }
        // Example: a 200-byte text gives 0x81, 126, 0x00, 0xC8, then the payload, 204 bytes in
        // all, which is one buffer under the 4096 default.
        val bytes = byteArrayOf((0x80 or opcode).toByte()) + length + payload
        return if (bytes.size <= Config.clientBufferSize) JVMMultiplateformBuffer(ByteBuffer.wrap(bytes))
        else JVMLargeMultiplateformBuffer(bytes)
    }
}

object Builder {
    /**
     * Two status-code bytes come before the reason text, so readers take the reason from offset 2.
     */
    fun buildCloseToken(reason: String) = Message(8, byteArrayOf(0x03, 0xE8.toByte()) + reason.toByteArray())

    fun String.buildTextMessage() = Message(1, toByteArray())
}
