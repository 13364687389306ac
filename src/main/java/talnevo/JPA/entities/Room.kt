/*
 * JPA entity for a room of one channel, with its messages and the users now in it; User.room owns
 * the connected-users relation.
 */
package talnevo.JPA.entities

import jakarta.persistence.*
import org.json.JSONPropertyIgnore

@Entity
class Room {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    var id = 0

    @get:JSONPropertyIgnore
    @ManyToOne
    var channel: Channel? = null

    /**
     * The users now in this room.
     */
    @ManyToMany(mappedBy = "room")
    var connectedusers: MutableSet<User> = mutableSetOf()

    @OneToMany(mappedBy = "room")
    var messages: MutableList<Message> = mutableListOf()
}
