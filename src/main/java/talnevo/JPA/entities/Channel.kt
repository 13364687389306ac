/*
 * JPA entity for a channel with its rooms and members; the Room and User sides own both relations.
 */
package talnevo.JPA.entities

import jakarta.persistence.*

@Entity
class Channel {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    var id = 0

    @OneToMany(mappedBy = "channel")
    var rooms: MutableList<Room> = mutableListOf()

    @ManyToMany(mappedBy = "channels")
    var members: MutableSet<User> = mutableSetOf()
}
