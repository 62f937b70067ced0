/*
 * Forwards progress of utterances with the id "dratetro.chitchat" to Dart. A start goes through
 * the shared Channel as "ttsStarted" with the key and the spoken text. Completion is posted to the
 * main thread as "ttsEnded" on the channel given at construction, and errors are ignored.
 */
package com.dratetro.chloeaienglish.service

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.speech.tts.UtteranceProgressListener
import com.dratetro.chloeaienglish.channel.Channel
import io.flutter.plugin.common.MethodChannel

class TTSUtteranceListener(title: String, content: String, key: String, context: Context, channel: MethodChannel): UtteranceProgressListener() {
  private val context: Context
  private val title: String
  private val content: String
  private val key: String
  private val channel: MethodChannel

  init {
    this.context = context
    this.title = title
    this.content = content
    this.key = key
    this.channel = channel
  }

  override fun onStart(utteranceId: String?) {
    if(utteranceId == "dratetro.chitchat") {
      // Nothing is sent if Channel.initChannel has not stored an engine.
      Channel.getInstance().speechDidStart(listOf(key, content))
    }
  }

  override fun onDone(utteranceId: String?) {
    if(utteranceId == "dratetro.chitchat") {
      Handler(Looper.getMainLooper()).post {
        channel.invokeMethod("ttsEnded", emptyList<Any>())
      }
    }
  }

  override fun onError(utteranceId: String?) {}
}
