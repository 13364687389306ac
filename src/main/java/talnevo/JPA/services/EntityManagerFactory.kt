package talnevo.JPA.services

import jakarta.persistence.EntityManager
import jakarta.persistence.Persistence

object EntityManagerFactory {
    // Made once, from META-INF/persistence.xml with the system properties over it.
    private val factory by lazy { Persistence.createEntityManagerFactory("chat", System.getProperties()) }

    fun create(): EntityManager = factory.createEntityManager()
}
