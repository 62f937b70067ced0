// Stand-in for Flutter's engine, which runs the Dart side: here it only holds the messenger.
package io.flutter.embedding.engine

import io.flutter.embedding.engine.dart.DartExecutor

class FlutterEngine {
  val dartExecutor = DartExecutor()
}
