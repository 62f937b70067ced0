// The app's start, not a test: it launches MainActivity under Robolectric and plays the Dart side,
// sending the calls given in -Dcalls (separated by ";") on com.dratetro.cgpt/speech and printing each
// reply and each call that the app invokes back. It plays the devices too: the text-to-speech engine
// starts, RECORD_AUDIO is granted, and a step "hear WORDS" has the recognizer hear WORDS.
// Run: mvn -q test -Dtest=Start -Dcalls="startTTS Hello; startSTT; hear good morning; stopSTT"
package com.dratetro.chloeaienglish

import android.Manifest
import android.os.Bundle
import android.os.Looper
import android.speech.SpeechRecognizer
import android.speech.tts.TextToSpeech
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSpeechRecognizer
import org.robolectric.shadows.ShadowTextToSpeech

@RunWith(RobolectricTestRunner::class)
class Start {
  @Test
  fun run() {
    val messenger = Robolectric.buildActivity(MainActivity::class.java).setup().get().flutterEngine!!.dartExecutor.binaryMessenger
    shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).onInitListener.onInit(TextToSpeech.SUCCESS)
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO)
    for (step in System.getProperty("calls", "").split(";").map { it.trim() }.filter { it.isNotEmpty() }) {
      val method = step.substringBefore(" ")
      val words = step.substringAfter(" ", "").ifEmpty { null }
      if (method == "hear") {
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnPartialResults(
          Bundle().apply { putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf(words ?: "")) })
      } else {
        val reply = messenger.send("com.dratetro.cgpt/speech", method, if (method == "startTTS") listOf(words) else null)
        println("Dart -> $method: reply $reply")
      }
      shadowOf(Looper.getMainLooper()).idle()
      messenger.invoked.forEach { (_, name, arguments) -> println("app -> Dart: $name $arguments") }
      messenger.invoked.clear()
    }
  }
}
