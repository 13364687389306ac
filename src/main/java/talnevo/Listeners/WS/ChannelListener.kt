/*
 * Serves the WebSocket clients of one channel. A client connects unauthenticated and must first
 * send a token for a user who is a member of this channel. Only then is it bound through
 * bindClient. After login, each JSON message is routed by the keys it carries: a room id alone
 * joins that room, a room id with a message and a null mid posts a message, and a numeric mid
 * edits one. Each change is saved through a new entity manager, and then a JSON update is
 * broadcast. The client's data map holds the login flag and user id that later events and the
 * close handler read.
 */
package talnevo.Listeners.WS

import org.json.JSONObject

import talnevo.Collections.RoomUpdate
import talnevo.JPA.entities.Channel
import talnevo.JPA.entities.Message
import talnevo.JPA.entities.Room
import talnevo.JPA.entities.User
import talnevo.JPA.services.EntityManagerFactory
import talnevo.Service.AuthenticationService
import talnevo.Utils.json
import talnevo.Utils.jsonFromMessage
import talnevo.Utils.sendJSON
import talnevo.Utils.withTransaction
import talnevo.kWebSocket.Client
import talnevo.kWebSocket.Event
import talnevo.kWebSocket.Listeners.Listener
import talnevo.kWebSocket.Message.Builder.buildCloseToken
import talnevo.kWebSocket.Message.Builder.buildTextMessage

class ChannelListener(val idChan: Int) : Listener() {

    /**
     * Clients that have connected but have not yet authenticated. An entry is removed on
     * successful login or when the connection closes.
     */
    private val notLoggedClients: MutableList<Client> = mutableListOf()

    override fun processConnection(c: Client) {
        // Starting with the flag false sends the client's first messages through the token check
        // in processEvent.
        c.data["isLogged"] = false
        notLoggedClients += c
    }

    override fun processEvent(e: Event) {
        val json = jsonFromMessage(e.message)
        EntityManagerFactory.create().use { em ->
            if (e.client.data["isLogged"] == null || e.client.data["isLogged"] == false) {
                // While unauthenticated, every incoming message must carry a token. Otherwise the
                // client gets error 1 and the message is dropped.
                if (!json.has("token")) {
                    e.client.sendJSON(json(1, "You must log in before using the service, login token not found"))
                    return
                } else {
                    val token = json.getString("token")
                    val user = AuthenticationService.checkToken(token)
                    if (user == null) {
                        e.client.sendJSON(json(2, "Unknown token"))
                        return
                    } else {
                        // Membership is checked by scanning the user's channels for this
                        // listener's id. On a match the client is bound and the call returns, so
                        // any rid or message sent with the token is not processed.
                        for (c in user.channels) {
                            if (c.id == idChan) {
                                super.bindClient(e.client)
                                notLoggedClients -= e.client
                                e.client.data["isLogged"] = true
                                e.client.data["userId"] = user.id
                                e.client.sendJSON(json(0, "Authentication success"))
                                return
                            }
                        }

                        // Reached only when no channel matched. The flag is still false, so the
                        // client gets error 3 and stays unbound.
                        if (e.client.data["isLogged"] == false) {
                            e.client.sendJSON(json(3, "You are not allowed in this channel"))
                            return
                        }
                    }
                }
            }

            // The room must belong to this channel. For example, rid 7 on a channel whose rooms
            // are 3 and 4 yields error 5 before any operation runs.
            if (json.has("rid")) {
                val chan = em.find(Channel::class.java, idChan)
                val rooms = chan.rooms
                var found = false
                for (r in rooms) {
                    if (r.id == json.getInt("rid")) {
                        found = true
                        break
                    }
                }
                if (!found) {
                    e.client.sendJSON(json(5, "The room id ${json.getInt("rid")} is not in this channel"))
                    return
                }
            }

            // Joining a room updates both sides of the user and room relation, stores rid in the
            // client data, and then broadcasts a room update.
            if (json.has("rid") && !json.has("message")) {
                val room = em.find(Room::class.java, json.getInt("rid"))
                val user = em.find(User::class.java, e.client.data["userId"] as Int)

                room.connectedusers.add(user)
                user.room.add(room)

                em.transaction.begin()
                em.persist(user)
                em.persist(room)
                em.transaction.commit()

                e.client.data["rid"] = json.getInt("rid")
                broadcast(generateJSON(updateRoom = RoomUpdate(room.id)).toString().buildTextMessage())
            } else if (json.has("rid") && json.has("message") && json.has("mid") && json.isNull("mid")) {
                val user = em.find(User::class.java, e.client.data["userId"] as Int)
                val room = em.find(Room::class.java, json.getInt("rid"))
                val message = Message(json.getString("message"), room, user)
                room.messages.add(message)
                user.messages.add(message)
                em.withTransaction {
                    persist(message)
                    persist(user)
                    persist(room)
                }
                val rupd = RoomUpdate(room.id)
                rupd.messages.add(message)
                broadcast(generateJSON(updateRoom = rupd).toString().buildTextMessage())
            } else if (json.has("rid") && json.has("message") && json.has("mid")) {
                val user = em.find(User::class.java, e.client.data["userId"] as Int)
                val room = em.find(Room::class.java, json.getInt("rid"))
                val message = em.find(Message::class.java, json.getInt("mid"))
                // An edit is refused with error 6 unless the message exists and belongs to both
                // the given room and the requesting user.
                if (message == null || !room.messages.contains(message) || !user.messages.contains(message)) {
                    e.client.sendJSON(json(6, "You are not allowed to edit this message"))
                    return
                }
                // Only the content changes; the message keeps its room and author.
                message.content = json.getString("message")
                em.withTransaction {
                    persist(message)
                }
                val rupd = RoomUpdate(json.getInt("rid"))
                rupd.messages.add(message)
                broadcast(generateJSON(updateRoom = rupd).toString().buildTextMessage())
            } else {
                // Any other combination of keys, including a message with no rid at all, gets
                // error 4.
                e.client.sendJSON(json(4, "Unsupported operation"))
            }
        }
    }

    override fun processClosed(e: Event) {
        // Covers clients that close before logging in, so the list does not keep them.
        notLoggedClients -= e.client
        EntityManagerFactory.create().use { em ->
            val user = em.find(User::class.java, e.client.data["userId"] as Int)
            val chan = em.find(Channel::class.java, idChan) ?: return
            // the leaving user is no longer connected to any room of this channel
            em.withTransaction {
                chan.rooms.forEach { room ->
                    room.connectedusers.remove(user)
                    user.room.remove(room)
                    persist(room)
                }
                persist(user)
            }

            // The client is unbound only after it has been removed from every room of the channel.
            super.unbindClient(e.client)

            // This update carries only the channel id, empty lists and the default RoomUpdate(-1).
            broadcast(generateJSON().toString().buildTextMessage())
        }
    }


    /**
     * Sends to the first bound client whose userId matches, then stops. If that user has no bound
     * client, nothing is sent.
     */
    fun dispatchNewChannel(chan: Channel, user: User) {
        for (c in boundClients) {
            if (c.data["userId"] as Int == user.id) {
                c.sendJSON(generateJSON(addChannel = listOf(chan)))
                return
            }
        }
    }

    /**
     * Same lookup as dispatchNewChannel, but the matching client receives the channel under
     * removeChannel.
     */
    fun dispatchDeleteChannel(chan: Channel, user: User) {
        for (c in boundClients) {
            if (c.data["userId"] as Int == user.id) {
                c.sendJSON(generateJSON(removeChannel = listOf(chan)))
                return
            }
        }
    }

    /**
     * Unlike add and remove, a channel update goes to every bound client.
     */
    fun dispatchUpdateChannel(chan: Channel) {
        broadcast(generateJSON(updateChannel = listOf(chan)).toString().buildTextMessage())
    }

    fun dispatchUpdateRoom(rid: Int) {
        broadcast(generateJSON(updateRoom = RoomUpdate(rid)).toString().buildTextMessage())
    }

    /**
     * Every bound client receives a close token with the reason "Channel deleted".
     */
    fun closeChannel() {
        broadcast(buildCloseToken("Channel deleted"))
    }

    /**
     * Builds the envelope used by every update. All keys are always present, with empty lists
     * where nothing changed. updateRoom defaults to RoomUpdate(-1) and is converted through
     * JSONObject's bean constructor.
     */
    private fun generateJSON(addUser: List<User> = listOf(),
                             removeUser: List<User> = listOf(),
                             updateUser: List<User> = listOf(),
                             addChannel: List<Channel> = listOf(),
                             removeChannel: List<Channel> = listOf(),
                             updateChannel: List<Channel> = listOf(),
                             updateRoom: RoomUpdate = RoomUpdate(-1)) : JSONObject {

        return json {
            put("channel", idChan)
            put("addChannel", addChannel)
            put("removeChannel", removeChannel)
            put("updateChannel", updateChannel)
            put("addUser", addUser)
            put("removeUser", removeUser)
            put("updateUser", updateUser)
            put("updateRoom", JSONObject(updateRoom))
        }
    }

    override fun filter(c: Client): Boolean {
        // Takes the digits after "/channel/" in the URL. For example, "/channel/12/x" gives "12"
        // and matches only listener 12. A URL of just "/channel/" gives an empty group, so toInt
        // throws and the filter returns false.
        val id = "/channel/([0-9]*)".toRegex().find(c.url)?.groupValues?.get(1) ?: return false
        try {
            return id.toInt() == idChan
        } catch (e: Exception) {
            return false
        }
    }

}
