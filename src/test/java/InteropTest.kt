/*
 * Sends Channel and Room actions through the interop port and checks what connected clients
 * receive. Every new channel or room is saved before its action is sent, since the controllers
 * read it from the database.
 */
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import talnevo.JPA.entities.Channel

class InteropTest {
    private val server = TestServer

    @Test
    fun channelCreateServesTheChannelAndTellsItsMembers() {
        WsClient("/channel/${server.channelA.id}").use {
            it.login("bob").code()
            // Bob's membership is saved before Create, since members are read from the database.
            val created = server.save(Channel())
            server.save(server.bob.apply { channels += created })
            server.interop("Channel", "Create", """{"cid":${created.id}}""")
            // Bob is on channel A, so he hears of the new channel through A's listener.
            assertEquals(created.id, it.channelId("addChannel"))
            // The new listener now accepts handshakes for the created channel.
            WsClient("/channel/${created.id}").use { c -> assertEquals(0, c.login("bob").code()) }
        }
    }

    @Test
    fun channelUpdateTellsItsClients() {
        WsClient("/channel/${server.channelB.id}").use {
            it.login("carol").code()
            server.interop("Channel", "Update", """{"cid":${server.channelB.id}}""")
            assertEquals(server.channelB.id, it.channelId("updateChannel"))
        }
    }

    @Test
    fun channelDeleteClosesItsClientsAndTellsMembersElsewhere() {
        val path = "/channel/${server.channelD.id}"
        WsClient(path).use { alice ->
            WsClient("/channel/${server.channelB.id}").use { carol ->
                alice.login("alice").code()
                carol.login("carol").code()
                // Carol, connected on B, gets removeChannel; alice, on D, gets a close frame.
                server.interop("Channel", "Delete", """{"cid":${server.channelD.id}}""")
                assertEquals(server.channelD.id, carol.channelId("removeChannel"))
                val (opcode, payload) = alice.receive()
                assertEquals(8, opcode)
                // The reason follows the 2-byte status code.
                assertEquals("Channel deleted", String(payload, 2, payload.size - 2))
            }
        }
        // With its listener gone from the server, a handshake for D is refused.
        WsClient(path).use { assertTrue(it.head.startsWith("HTTP/1.1 404")) }
    }

    @Test
    fun roomCreateTellsTheChannelAfterAnUnknownChannel() {
        WsClient("/channel/${server.channelA.id}").use {
            it.login("alice").code()
            val room = server.room(server.channelA)
            // The Create for channel 999, which nothing serves, comes first; the update for the
            // real one must still arrive.
            server.interop("Room", "Create", """{"cid":999,"rid":${room.id}}""")
            server.interop("Room", "Create", """{"cid":${server.channelA.id},"rid":${room.id}}""")
            it.message(room.id)
        }
    }
}
