package talnevo.kWebSocket

object Config {
    /**
     * Size of one socket read, and the largest frame written as a single buffer.
     */
    var clientBufferSize = 4096
}
