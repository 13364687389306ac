/*
 * Checks the upgrade reply and the frame parser over a raw socket. It covers a split read and two
 * frames that share one read.
 */
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class WebSocketTest {
    private val server = TestServer

    @Test
    fun handshakeAcceptsTheKeyAndRefusesAPathNoListenerTakes() {
        WsClient("/channel/${server.channelA.id}").use {
            assertTrue(it.head.startsWith("HTTP/1.1 101"))
            // The value the accept computation gives for WsClient's fixed key.
            assertTrue(it.head.contains("Sec-WebSocket-Accept: s3pPLMBiTxaQ9kYGzzhZRbK+xOo=\r\n"))
        }
        // No listener serves channel 999.
        WsClient("/channel/999").use { assertTrue(it.head.startsWith("HTTP/1.1 404")) }
    }

    @Test
    fun framesOver125BytesSplitAcrossReadsOrSharingOne() {
        WsClient("/channel/${server.channelA.id}").use {
            val text = "x".repeat(200)
            // The second frame's payload is over 125 bytes, so it uses a 16-bit length.
            val bytes = frame("""{"token":"alice"}""") + frame("""{"rid":${server.roomA1.id},"message":"$text","mid":null}""")
            // 30 bytes hold the whole 23-byte login frame and 7 bytes of the post, so the rest
            // must wait in pending.
            it.write(bytes.copyOf(30))
            // The pause makes the second write arrive as a separate read.
            Thread.sleep(200)
            it.write(bytes.copyOfRange(30, bytes.size))
            assertEquals(0, it.code())
            assertEquals(text, it.message(server.roomA1.id).getString("content"))
        }
    }
}
