/*
 * Small helpers for building JSON replies, sending JSON as text frames and running JPA work in a
 * transaction.
 */
package talnevo.Utils

import jakarta.persistence.EntityManager
import org.json.JSONObject
import talnevo.kWebSocket.Client
import talnevo.kWebSocket.Message.Builder.buildTextMessage
import talnevo.kWebSocket.Message.Message

/**
 * Reply of a status code and a message text.
 */
fun json(code: Int, message: String): JSONObject = JSONObject().put("code", code).put("message", message)

fun json(build: JSONObject.() -> Unit) = JSONObject().apply(build)

fun jsonFromMessage(message: Message) = JSONObject(message.text)

fun Client.sendJSON(json: JSONObject) = send(json.toString().buildTextMessage())

/**
 * The commit is reached only if the block returns normally.
 */
fun EntityManager.withTransaction(block: EntityManager.() -> Unit) {
    transaction.begin()
    block()
    transaction.commit()
}
