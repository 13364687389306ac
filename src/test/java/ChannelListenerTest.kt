/*
 * Drives channel clients against TestServer's data and checks the reply codes and room updates
 * they get. Alice is in channels A, B and D, bob only in A, and carol in B and D. Message checks
 * go back to the database through a fresh EntityManager.
 */
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import talnevo.JPA.entities.Message
import talnevo.JPA.services.EntityManagerFactory

class ChannelListenerTest {
    /**
     * Touching TestServer starts the program once for all tests.
     */
    private val server = TestServer
    private val a1 = server.roomA1.id
    private fun clientA() = WsClient("/channel/${server.channelA.id}")
    /**
     * A fresh EntityManager reads the committed row, not a cached entity.
     */
    private fun stored(mid: Int) = EntityManagerFactory.create().use { it.find(Message::class.java, mid).content }

    @Test
    fun startServesEveryChannelOfTheDatabase() {
        for (channel in listOf(server.channelA, server.channelB)) {
            WsClient("/channel/${channel.id}").use { assertEquals(0, it.login("alice").code()) }
        }
    }

    @Test
    fun loginAnswersEachCase() {
        clientA().use {
            it.send("{}")
            assertEquals(1, it.code())
            assertEquals(2, it.login("nobody").code())
            assertEquals(3, it.login("carol").code())
            assertEquals(0, it.login("bob").code())
        }
    }

    @Test
    fun joinRecordsTheUserAndTellsTheChannel() {
        clientA().use { alice ->
            clientA().use { bob ->
                alice.login("alice").code()
                bob.login("bob").code()
                // Bob joins a1; the test waits until alice sees an update for that room.
                bob.send("""{"rid":$a1}""")
                alice.message(a1)
                assertTrue(server.inRoom(server.roomA1, server.bob))
                // roomB belongs to channel B, and the test expects code 5.
                bob.send("""{"rid":${server.roomB.id}}""")
                assertEquals(5, bob.code())
            }
        }
    }

    @Test
    fun postStoresAndSendsTheMessage() {
        clientA().use {
            it.login("alice").code()
            // posts the database refuses, too long for the column, give their connections back
            repeat(20) { _ -> it.send("""{"rid":$a1,"message":"${"x".repeat(300)}","mid":null}""") }
            it.send("""{"rid":$a1,"message":"hi","mid":null}""")
            // The update for the good post carries it as the first message.
            val sent = it.message(a1)
            assertEquals("hi", sent.getString("content"))
            assertEquals("hi", stored(sent.getInt("id")))
        }
    }

    @Test
    fun editChangesOnlyTheSendersMessageOfThatRoom() {
        clientA().use { alice ->
            clientA().use { bob ->
                alice.login("alice").code()
                bob.login("bob").code()
                alice.send("""{"rid":$a1,"message":"old","mid":null}""")
                val mid = alice.message(a1).getInt("id")
                // Sending mid edits that message in place.
                alice.send("""{"rid":$a1,"message":"new","mid":$mid}""")
                assertEquals("new", alice.message(a1).getString("content"))
                assertEquals("new", stored(mid))
                // Bob editing alice's message, and alice moving hers to roomA2, both expect code
                // 6.
                bob.send("""{"rid":$a1,"message":"bob's","mid":$mid}""")
                assertEquals(6, bob.code())
                alice.send("""{"rid":${server.roomA2.id},"message":"moved","mid":$mid}""")
                assertEquals(6, alice.code())
                // Without rid the expected code is 4.
                alice.send("""{"mid":$mid}""")
                assertEquals(4, alice.code())
            }
        }
    }

    @Test
    fun leaveTakesTheUserOutOfTheChannelsRooms() {
        clientA().use { alice ->
            alice.login("alice").code()
            clientA().use { bob ->
                bob.login("bob").code()
                bob.send("""{"rid":${server.roomA2.id}}""")
                alice.message(server.roomA2.id)
            }
            // Bob's client is closed by now; the test waits for an update with rid -1 before
            // checking the database.
            alice.message(-1)
            // the update may be from an earlier test's client leaving
            repeat(50) { if (server.inRoom(server.roomA2, server.bob)) Thread.sleep(100) }
            assertFalse(server.inRoom(server.roomA2, server.bob))
        }
    }
}
