/*
 * JPA entity for one posted text, tied to its room and author; its room is left out of JSON.
 */
package talnevo.JPA.entities

import jakarta.persistence.*
import org.json.JSONPropertyIgnore

@Entity
class Message(
    var content: String = "",
    @get:JSONPropertyIgnore
    @ManyToOne
    var room: Room? = null,
    @ManyToOne
    var user: User? = null,
) {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    var id = 0
}
