package talnevo.Service

import talnevo.JPA.entities.User
import talnevo.JPA.services.EntityManagerFactory

object AuthenticationService {
    /**
     * The user whose token it is, else null.
     */
    fun checkToken(token: String): User? = EntityManagerFactory.create()
        .createQuery("SELECT u FROM User u WHERE u.token = :token", User::class.java)
        .setParameter("token", token)
        .resultList.firstOrNull()
}
