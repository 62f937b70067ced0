// Stand-in for Flutter's MethodCall: one call from Dart, its method name and arguments.
package io.flutter.plugin.common

class MethodCall(val method: String, val arguments: Any?)
