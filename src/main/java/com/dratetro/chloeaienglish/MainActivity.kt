/*
 * When Flutter configures the engine, stores this activity for getInstance, passes it to
 * TTSService.getInstance, then sets up the speech channel on that engine.
 */
package com.dratetro.chloeaienglish

import com.dratetro.chloeaienglish.channel.Channel
import com.dratetro.chloeaienglish.service.TTSService
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine

class MainActivity : FlutterActivity() {
  companion object {
    /**
     * Null until the engine is configured.
     */
    private var instance: MainActivity? = null

    fun getInstance(): MainActivity? = instance
  }

  override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
    super.configureFlutterEngine(flutterEngine)
    instance = this
    TTSService.getInstance(this)
    Channel.getInstance().initChannel(flutterEngine)
  }
}
