/*
 * Connects a Flutter engine's speech method channel to the TTS service and pushes speech-start
 * events back to Dart. Each incoming Dart call goes to TTSService together with a new channel
 * object on the same messenger. The single shared instance keeps the engine, so initChannel must
 * run before speechDidStart can reach Dart.
 */
package com.dratetro.chloeaienglish.channel

import com.dratetro.chloeaienglish.MainActivity
import com.dratetro.chloeaienglish.service.TTSService
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel

class Channel private constructor() {
  companion object {
    private var instance: Channel? = null

    fun getInstance(): Channel {
      return instance ?: synchronized(this) {
        instance ?: Channel().also { instance = it }
      }
    }
  }

  private var flutterEngine: FlutterEngine? = null
  private val speechChannel = "com.dratetro.cgpt/speech"

  fun initChannel(_flutterEngine: FlutterEngine) {
    flutterEngine = _flutterEngine

    MethodChannel(flutterEngine!!.dartExecutor.binaryMessenger, speechChannel).setMethodCallHandler { call, result ->
      TTSService.getInstance().setHandler(call, result, MethodChannel(flutterEngine!!.dartExecutor.binaryMessenger, speechChannel))
      // setHandler never uses result, so this immediate empty reply is the only answer Dart gets;
      // speech and recognition outcomes arrive later as separate channel calls.
      result.success(emptyList<Any>())
    }
  }

  fun speechDidStart(arguments: List<String>) {
    if(flutterEngine == null) return
    val channel = MethodChannel(flutterEngine!!.dartExecutor.binaryMessenger, speechChannel)

    // If MainActivity.getInstance() returns null, the call is skipped and the event is lost.
    MainActivity.getInstance()?.runOnUiThread {
      channel.invokeMethod("ttsStarted", arguments)
    }
  }

}
