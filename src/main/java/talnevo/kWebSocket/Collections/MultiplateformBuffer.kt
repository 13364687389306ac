/*
 * Wraps byte buffers for socket writes. A plain buffer holds one ByteBuffer. A large buffer cuts a
 * byte array into views of at most Config.clientBufferSize bytes each.
 */
package talnevo.kWebSocket.Collections

import java.nio.ByteBuffer
import talnevo.kWebSocket.Config

interface MultiplateformBuffer

class JVMMultiplateformBuffer(private val buffer: ByteBuffer) : MultiplateformBuffer {
    constructor(size: Int) : this(ByteBuffer.allocate(size))

    fun nativeBuffer() = buffer
}

/**
 * Data larger than one buffer, written as parts of Config.clientBufferSize bytes.
 */
class JVMLargeMultiplateformBuffer(private val bytes: ByteArray) : MultiplateformBuffer {
    /**
     * With 4096 and 10000 bytes, views start at 0, 4096 and 8192 with sizes 4096, 4096 and 1808;
     * each shares the array.
     */
    fun split(): List<MultiplateformBuffer> = (bytes.indices step Config.clientBufferSize).map {
        JVMMultiplateformBuffer(ByteBuffer.wrap(bytes, it, minOf(Config.clientBufferSize, bytes.size - it)))
    }
}
