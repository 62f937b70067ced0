// Stand-in for Flutter's BinaryMessenger: the link between the app and the Dart side, which are not
// here. Messages stay objects instead of encoded bytes. It keeps each channel's handler, lets the Dart
// side (the start, the tests) send a call to it, and records, in order, what the app invokes.
package io.flutter.plugin.common

class BinaryMessenger {
  val handlers = HashMap<String, MethodChannel.MethodCallHandler>()

  /** Each call that the app invoked, in order, as channel, method and arguments. */
  val invoked = mutableListOf<Triple<String, String, Any?>>()

  /** Dart's side: sends a call on a channel to its handler and returns the reply. */
  fun send(channel: String, method: String, arguments: Any?): Any? {
    var reply: Any? = null
    handlers[channel]?.onMethodCall(MethodCall(method, arguments), object : MethodChannel.Result {
      override fun success(result: Any?) { reply = result }
    })
    return reply
  }
}
