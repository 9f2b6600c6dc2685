/*
 * Wraps one PushMessageHandler so it can be passed around and shared as a single object.
 */
package app.injection

import push.PushMessageHandler

class PushMessageHandlerHolder(val provider: PushMessageHandler)
