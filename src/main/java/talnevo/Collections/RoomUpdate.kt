package talnevo.Collections

import talnevo.JPA.entities.Message

/**
 * A changed room, sent as "updateRoom" with the messages that changed in it.
 */
class RoomUpdate(val rid: Int) {
    val messages: MutableList<Message> = mutableListOf()
}
