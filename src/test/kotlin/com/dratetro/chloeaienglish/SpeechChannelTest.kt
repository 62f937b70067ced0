/*
 * Tests the app's speech channel on the JVM. Each test launches MainActivity under Robolectric and
 * plays the Dart side by sending calls through the stub messenger. It plays the devices through
 * the TextToSpeech and SpeechRecognizer shadows. Replies are checked, then the main looper is
 * idled to collect, in order, what the app invoked back.
 */
package com.dratetro.chloeaienglish

import android.Manifest
import android.os.Bundle
import android.os.Looper
import android.speech.RecognitionListener
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import android.speech.tts.TextToSpeech
import android.speech.tts.Voice
import com.dratetro.chloeaienglish.channel.Channel
import com.dratetro.chloeaienglish.service.TTSService
import io.flutter.plugin.common.BinaryMessenger
import java.time.Duration
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSpeechRecognizer
import org.robolectric.shadows.ShadowTextToSpeech

@RunWith(RobolectricTestRunner::class)
class SpeechChannelTest {
  private lateinit var messenger: BinaryMessenger

  @Before
  fun launch() {
    // The app's singletons outlive a test under Robolectric: each test starts the app as a new process would.
    for (type in listOf(TTSService::class.java, Channel::class.java)) {
      // A null receiver clears the static field; getDeclaredField throws if either class lacks a
      // field named instance.
      type.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
    }
    // setup() creates the activity, so the stub's onCreate builds the engine and the channel is
    // registered before any step.
    messenger = Robolectric.buildActivity(MainActivity::class.java).setup().get().flutterEngine!!.dartExecutor.binaryMessenger
  }

  private fun engine() = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())

  /**
   * Reports a successful init to the app; tests that skip this see an engine that never became
   * ready.
   */
  private fun ready() = engine().onInitListener.onInit(TextToSpeech.SUCCESS)

  /** Sends a call as Dart does, checks the empty reply, and returns what the app called back. */
  private fun send(method: String, arguments: Any? = null): List<Pair<String, Any?>> {
    // The stub returns what the handler passed to success, or null if it never replied.
    assertEquals(emptyList<Any>(), messenger.send("com.dratetro.cgpt/speech", method, arguments))
    return callbacks()
  }

  private fun callbacks(): List<Pair<String, Any?>> {
    // Runs what the app posted to the main thread so those callbacks are recorded.
    shadowOf(Looper.getMainLooper()).idle()
    // Each call must be on the speech channel; clearing leaves only newer calls for the next read.
    return messenger.invoked.map { (channel, name, args) -> assertEquals("com.dratetro.cgpt/speech", channel); name to args }
      .also { messenger.invoked.clear() }
  }

  private fun recognizer() = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer())

  private fun hear(words: String) = recognizer().triggerOnPartialResults(
    Bundle().apply { putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf(words)) })

  private fun listen() {
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO)
    assertEquals(emptyList<Any>(), send("startSTT"))
  }

  @Test
  fun launchRegistersTheChannelAndReadiesTheEngineInUsEnglish() {
    assertTrue(messenger.handlers.containsKey("com.dratetro.cgpt/speech"))
    ready()
    assertEquals(Locale.US, engine().currentLanguage)
  }

  @Test
  fun startTtsSpeaksAndReportsStartAndEnd() {
    ready()
    val calls = send("startTTS", listOf("Hello"))
    assertEquals(listOf("Hello"), engine().spokenTextList)
    assertEquals(TextToSpeech.QUEUE_ADD, engine().queueMode)
    // ttsStarted carries play and the text; both callbacks arrive once the looper is idled.
    assertEquals(listOf("ttsStarted" to listOf("play", "Hello"), "ttsEnded" to emptyList<Any>()), calls)
  }

  @Test
  fun startTtsBeforeTheEngineIsReadyTriesAgainAfterASecond() {
    // With no ready(), the first try speaks nothing yet still replies at once.
    assertEquals(emptyList<Any>(), send("startTTS", listOf("Hello")))
    assertEquals(emptyList<String>(), engine().spokenTextList)
    // A real sleep longer than the one-second retry, before the looper is idled.
    Thread.sleep(1500)
    assertEquals(listOf("ttsStarted" to listOf("play", "Hello"), "ttsEnded" to emptyList<Any>()), callbacks())
    assertEquals(listOf("Hello"), engine().spokenTextList)
  }

  @Test
  fun startTtsIgnoresANullTextAndArgumentsThatAreNoList() {
    ready()
    // A list holding null and a bare string are both answered yet speak nothing.
    assertEquals(emptyList<Any>(), send("startTTS", listOf(null)))
    assertEquals(emptyList<Any>(), send("startTTS", "Hello"))
    assertEquals(emptyList<String>(), engine().spokenTextList)
  }

  @Test
  fun stopTtsStopsSpeech() {
    ready()
    messenger.send("com.dratetro.cgpt/speech", "startTTS", listOf("Hello"))
    assertEquals(emptyList<Any>(), send("stopTTS"))
    assertTrue(engine().isStopped)
  }

  @Test
  fun startSttListensAndReportsSpeech() {
    listen()
    val intent = recognizer().lastRecognizerIntent
    assertEquals("en-US", intent.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE))
    assertEquals(RecognizerIntent.LANGUAGE_MODEL_FREE_FORM, intent.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL))
    assertEquals(30000, intent.getIntExtra(RecognizerIntent.EXTRA_SPEECH_INPUT_COMPLETE_SILENCE_LENGTH_MILLIS, 0))
    assertTrue(intent.getBooleanExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, false))

    // Calls onBeginningOfSpeech on the service's private recognitionListener by reflection, so
    // renaming that field breaks this test.
    val listener = TTSService::class.java.getDeclaredField("recognitionListener").apply { isAccessible = true }
    (listener.get(TTSService.getInstance()) as RecognitionListener).onBeginningOfSpeech()
    recognizer().triggerOnRmsChanged(1f)
    // 2.0 arrives in the same instant as 1.0 and is dropped; after 101 ms of looper time 3.0 is
    // sent.
    recognizer().triggerOnRmsChanged(2f)
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(101))
    recognizer().triggerOnRmsChanged(3f)
    // Partials build up with a trailing space: hi gives "hi ", the empty one sends nothing, there
    // gives "hi there ".
    hear("hi")
    hear("")
    hear("there")
    recognizer().triggerOnEndOfSpeech()
    recognizer().triggerOnError(SpeechRecognizer.ERROR_NO_MATCH)
    assertEquals(listOf(
      "onBeginningOfSpeechAndroid" to emptyList<String>(),
      "rmsChangedAndroid" to listOf("1.0"),
      "rmsChangedAndroid" to listOf("3.0"),
      "sttResult" to listOf("hi "),
      "sttResult" to listOf("hi there "),
      "onEndOfSpeechAndroid" to emptyList<String>(),
      "sttError" to emptyList<String>(),
    ), callbacks())
  }

  @Test
  fun stopSttSendsAllTextHeardAndClearsIt() {
    listen()
    hear("hi")
    hear("there")
    // Drains the partial results so stopSTT's list holds only its own.
    callbacks()
    assertEquals(listOf("sttResult" to listOf("hi there ")), send("stopSTT"))
    assertTrue(recognizer().isDestroyed)
    listen()
    // The new session starts from empty text, so stopping sends an empty string.
    assertEquals(listOf("sttResult" to listOf("")), send("stopSTT"))
  }

  @Test
  fun sttWithoutPermissionStartsNothingAndStopBeforeStartIsCaught() {
    assertEquals(emptyList<Any>(), send("startSTT"))
    assertNull(ShadowSpeechRecognizer.getLatestSpeechRecognizer())
    // Without RECORD_AUDIO no recognizer exists, yet stopSTT still replies with an empty list.
    assertEquals(emptyList<Any>(), send("stopSTT"))
  }

  @Test
  fun availableVoicesNeedUsEnglishAtCountryLevel() {
    ShadowTextToSpeech.addVoice(Voice("en-us-x-one", Locale.US, Voice.QUALITY_HIGH, Voice.LATENCY_LOW, false, emptySet()))
    // A voice alone is not listed until the shadow reports US English available.
    assertEquals(emptyList<String>(), TTSService.getInstance().getAvailableVoices())
    ShadowTextToSpeech.addLanguageAvailability(Locale("en", "US", "POSIX"))
    assertEquals(listOf("en-us-x-one"), TTSService.getInstance().getAvailableVoices())
  }
}
