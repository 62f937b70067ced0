// Stand-in for Flutter's FlutterActivity: on create it makes an engine and hands it to
// configureFlutterEngine, as Flutter does. It shows no Flutter screen.
package io.flutter.embedding.android

import android.app.Activity
import android.os.Bundle
import io.flutter.embedding.engine.FlutterEngine

open class FlutterActivity : Activity() {
  var flutterEngine: FlutterEngine? = null

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    flutterEngine = FlutterEngine().also { configureFlutterEngine(it) }
  }

  open fun configureFlutterEngine(flutterEngine: FlutterEngine) {}
}
