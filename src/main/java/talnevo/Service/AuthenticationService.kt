package talnevo.Service

import talnevo.JPA.entities.User
import talnevo.JPA.services.EntityManagerFactory

object AuthenticationService {
    /**
     * The user whose token it is, with their channels, else null.
     */
    fun checkToken(token: String): User? = EntityManagerFactory.create().use {
        it.createQuery("SELECT u FROM User u LEFT JOIN FETCH u.channels WHERE u.token = :token", User::class.java)
            .setParameter("token", token)
            .resultList.firstOrNull()
    }
}
