/*
 * Pairs a client with one frame it sent or closed with.
 */
package talnevo.kWebSocket

import talnevo.kWebSocket.Message.Message

class Event(val client: Client, val message: Message)
