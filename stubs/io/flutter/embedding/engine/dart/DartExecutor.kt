// Stand-in for Flutter's DartExecutor: gives the messenger that reaches the Dart side.
package io.flutter.embedding.engine.dart

import io.flutter.plugin.common.BinaryMessenger

class DartExecutor {
  val binaryMessenger = BinaryMessenger()
}
