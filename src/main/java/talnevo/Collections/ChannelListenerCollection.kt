package talnevo.Collections

import java.util.concurrent.ConcurrentHashMap
import talnevo.Listeners.WS.ChannelListener

/**
 * Every channel's listener, by channel id.
 */
object ChannelListenerCollection {
    val listeners: MutableMap<Int, ChannelListener> = ConcurrentHashMap()
}
