package talnevo.JPA.entities

import jakarta.persistence.*
import org.json.JSONPropertyIgnore

@Entity
class User {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    var id = 0

    @get:JSONPropertyIgnore
    @Column(unique = true)
    var token: String? = null

    /**
     * The channels this user is a member of.
     */
    @get:JSONPropertyIgnore
    @ManyToMany
    var channels: MutableSet<Channel> = mutableSetOf()

    /**
     * The rooms this user is now in.
     */
    @get:JSONPropertyIgnore
    @ManyToMany
    var room: MutableSet<Room> = mutableSetOf()

    @get:JSONPropertyIgnore
    @OneToMany(mappedBy = "user")
    var messages: MutableList<Message> = mutableListOf()
}
