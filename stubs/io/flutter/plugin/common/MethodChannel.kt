// Stand-in for Flutter's MethodChannel: a named channel on a BinaryMessenger.
package io.flutter.plugin.common

class MethodChannel(private val messenger: BinaryMessenger, private val name: String) {
  fun interface MethodCallHandler {
    fun onMethodCall(call: MethodCall, result: Result)
  }

  interface Result {
    fun success(result: Any?)
  }

  fun setMethodCallHandler(handler: MethodCallHandler) {
    messenger.handlers[name] = handler
  }

  /**
   * Only records the call; Flutter's sends it encoded to Dart.
   */
  fun invokeMethod(method: String, arguments: Any?) {
    messenger.invoked.add(Triple(name, method, arguments))
  }
}
