/*
 * Builds a fresh test database, fills it, and starts main once in a daemon thread. The test tools
 * also include a raw socket WebSocket client and a helper that builds client frames. Kotlin runs
 * the property initialisers and init blocks in order. That means the database settings are in
 * place before the first EntityManager, and the data is saved before main starts. Tests reach the
 * program only through sockets on 9999 and 9998 and through their own EntityManagers.
 */
import java.io.DataInputStream
import java.net.Socket
import kotlin.concurrent.thread
import org.json.JSONObject
import talnevo.JPA.entities.Channel
import talnevo.JPA.entities.Room
import talnevo.JPA.entities.User
import talnevo.JPA.services.EntityManagerFactory
import talnevo.Utils.withTransaction

/**
 * The program, started once as main starts it, on the database chat_test made anew and filled first.
 */
object TestServer {
    init {
        // Set before the first EntityManager, because the factory is built lazily from the system
        // properties.
        System.setProperty("jakarta.persistence.jdbc.url", "jdbc:mariadb://127.0.0.1:3306/chat_test?createDatabaseIfNotExist=true")
        // Hibernate drops and re-creates the schema, so every run starts empty.
        System.setProperty("hibernate.hbm2ddl.auto", "create")
    }

    /**
     * One shared manager for all saves made by tests.
     */
    private val em = EntityManagerFactory.create()
    val channelA = save(Channel())
    val channelB = save(Channel())
    val channelD = save(Channel())
    val roomA1 = room(channelA)
    val roomA2 = room(channelA)
    val roomB = room(channelB)
    /**
     * Bob is kept because tests check his rooms; alice and carol are only needed as tokens.
     */
    val bob = user("bob", channelA)

    init {
        user("alice", channelA, channelB, channelD)
        user("carol", channelB, channelD)
        // Started after the data is saved, so main finds every channel here.
        startMain()
        // main adds the interop listener last
        for (i in 1..100) if (runCatching { WsClient("/", 9998).head.contains(" 101 ") }.getOrNull() == true) break else Thread.sleep(100)
    }

    /**
     * After persist and commit, the entity carries its generated id.
     */
    fun <T> save(entity: T): T = entity.also { em.withTransaction { persist(it) } }

    fun room(channel: Channel) = save(Room().apply { this.channel = channel })

    fun user(token: String, vararg channels: Channel) = save(User().apply { this.token = token; this.channels += channels })

    /**
     * A fresh EntityManager sees what the server has committed.
     */
    fun inRoom(room: Room, user: User) = EntityManagerFactory.create().use { it.find(Room::class.java, room.id).connectedusers.any { u -> u.id == user.id } }

    /**
     * One connection per message, opened on the interop port with a path its dispatcher accepts.
     */
    fun interop(type: String, action: String, data: String) = WsClient("/", 9998).use { it.send("""{"type":"$type","action":"$action","data":$data}""") }
}

// Outside TestServer, whose initialisation the thread would otherwise wait for.
fun startMain() = thread(isDaemon = true) { main(arrayOf()) }

/**
 * A client's text frame, masked, with a 7- or 16-bit length.
 */
fun frame(text: String): ByteArray {
    // Example: {"token":"alice"} is 17 bytes, giving 0x81, 0x91, 4 mask bytes and 17 bytes, 23 in
    // all.
    val payload = text.toByteArray()
    val n = payload.size
    // The mask bit 0x80 is set with the length; -2 is 0xFE, a masked frame with a 16-bit length.
    val length = if (n < 126) byteArrayOf((0x80 or n).toByte()) else byteArrayOf(-2, (n shr 8).toByte(), n.toByte())
    val mask = byteArrayOf(1, 2, 3, 4)
    // -127 is 0x81, a final text frame.
    return byteArrayOf(-127) + length + mask + ByteArray(n) { (payload[it].toInt() xor mask[it % 4].toInt()).toByte() }
}

class WsClient(path: String, port: Int = 9999) : AutoCloseable {
    /**
     * Reads give up after 5 seconds, so a message that never comes fails the test.
     */
    private val socket = Socket("127.0.0.1", port).apply { soTimeout = 5000 }
    private val input = DataInputStream(socket.getInputStream())
    var head = ""

    init {
        write(("GET $path HTTP/1.1\r\nHost: 127.0.0.1\r\nUpgrade: websocket\r\nConnection: Upgrade\r\n" +
            "Sec-WebSocket-Key: dGhlIHNhbXBsZSBub25jZQ==\r\nSec-WebSocket-Version: 13\r\n\r\n").toByteArray())
        // Read byte by byte, so no bytes of a following frame are consumed.
        while (!head.endsWith("\r\n\r\n")) head += input.readByte().toInt().toChar()
    }

    fun write(bytes: ByteArray) = socket.getOutputStream().write(bytes)

    fun send(text: String) = write(frame(text))

    fun login(token: String) = apply { send("""{"token":"$token"}""") }

    /**
     * The next frame's opcode and payload.
     */
    fun receive(): Pair<Int, ByteArray> {
        val opcode = input.readByte().toInt() and 0x0F
        // Server frames are unmasked, so the second byte is the length or 126; 64-bit lengths are
        // not read.
        val length = input.readByte().toInt().let { if (it == 126) input.readUnsignedShort() else it }
        return opcode to ByteArray(length).also { input.readFully(it) }
    }

    /**
     * The next message that matches; the others are passed over.
     */
    fun await(match: (JSONObject) -> Boolean): JSONObject {
        // Frames that fail the match are thrown away.
        while (true) JSONObject(String(receive().second)).let { if (match(it)) return it }
    }

    fun code() = await { it.has("code") }.getInt("code")

    /**
     * An update with no messages gives an empty object.
     */
    fun message(rid: Int): JSONObject = await { it.optJSONObject("updateRoom")?.getInt("rid") == rid }
        .getJSONObject("updateRoom").getJSONArray("messages").optJSONObject(0) ?: JSONObject()

    /**
     * Only a non-empty array under the key matches.
     */
    fun channelId(key: String) = await { it.optJSONArray(key)?.isEmpty == false }.getJSONArray(key).getJSONObject(0).getInt("id")

    override fun close() = socket.close()
}
