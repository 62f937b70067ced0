/*
 * Drives Android text-to-speech and speech recognition for Dart calls that arrive through
 * setHandler. "startTTS" queues an utterance whose progress a TTSUtteranceListener reports, and
 * "stopTTS" halts it. "startSTT" builds a new recognizer whose listener sends speech start and
 * end, throttled loudness, accumulated partial text and errors back over the stored method
 * channel; "stopSTT" sends the collected text and destroys the recognizer. The companion holds the
 * one instance, the context and the latest channel, so the first getInstance call needs a context,
 * and a channel must be stored before any recognition callback fires.
 */
package com.dratetro.chloeaienglish.service

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.speech.RecognitionListener
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import android.speech.tts.TextToSpeech
import android.util.Log
import androidx.core.content.ContextCompat
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.util.Locale
import java.util.Timer
import java.util.TimerTask

class TTSService(context: Context): TextToSpeech.OnInitListener {
  // Singleton
  companion object {
    private var instance: TTSService? = null
    private var appContext: Context? = null
    private var methodChannel: MethodChannel? = null

    /**
     * Without a context and without an instance, appContext!! throws; once an instance exists, any
     * context passed here is ignored.
     */
    fun getInstance(context: Context? = null): TTSService {
      return instance ?: synchronized(this) {
        instance ?: TTSService(context ?: appContext!!).also { instance = it }
      }
    }
  }

  private var textToSpeech: TextToSpeech? = null

  // Event
  private var isReady = false
  /**
   * Key of the utterance started by play; stop only acts when its key matches this value. In this
   * code only "play" is ever set.
   */
  var isPlayingNow: String? = null

  private lateinit var speechRecognizer: SpeechRecognizer
  /**
   * Partial hypotheses accumulated during one listening session, each followed by a space;
   * stopListening sends it and then resets it.
   */
  private var recognizedData: String = ""
  /**
   * elapsedRealtime of the last loudness value sent to Dart, used to throttle onRmsChanged.
   */
  private var lastRmsTime: Long = 0

  init {
    // This lambda, not the class's onInit, is the listener given to the engine; isReady becomes
    // true only when the status is SUCCESS.
    textToSpeech = TextToSpeech(context) { status ->
      if (status == TextToSpeech.SUCCESS) {
        //init
        textToSpeech?.language = Locale.US
        isReady = true
      }
      println("flutter::TextToSpeech::status: $status")
    }

    appContext = context
  }

  // handler
  fun setHandler(call: MethodCall, result: MethodChannel.Result, channel: MethodChannel) {
    // Kept in the companion because recognitionListener callbacks get no channel parameter and
    // need it to reach Dart.
    methodChannel = channel
    println("flutter::TTSService::${call.method} ${call.arguments}")
    try {
      when (call.method) {
        "startTTS" -> {
          // A non-list argument throws ClassCastException, caught below. An empty list throws when
          // arguments[0] is read and lands in the general catch. A null first element skips
          // playback.
          val arguments = call.arguments as List<String?>
          if(arguments[0] != null) play("", arguments[0]!!, "play", channel)
        }
        "stopTTS" -> {
          stop("play")
        }
        "startSTT" -> {
          startListening()
        }
        "stopSTT" -> {
          stopListening(channel)
        }
      }
    } catch(e: ClassCastException){
      println("flutter::TTSService::setHandler ClassCastException\n$e")
    }catch(e: Exception){
      println("flutter::TTSService::setHandler Exception\n$e")
    }
  }

  // get
  fun getAvailableVoices(): List<String> {
    println("flutter::getAvailableVoices")
    val res = mutableListOf<String>()
    // Names are returned only when isLanguageAvailable gives exactly LANG_COUNTRY_AVAILABLE; a
    // null engine gives null, which fails the comparison, so the list is empty.
    if(textToSpeech?.isLanguageAvailable(Locale.US) == TextToSpeech.LANG_COUNTRY_AVAILABLE) {
      val voices = textToSpeech?.voices
      if (voices != null) {
        for (voice in voices) {
          res.add(voice.name)
          println("flutter::getAvailableVoices:: $voice")
        }
      }
    }
    return res
  }

  // initTTS
  override fun onInit(status: Int) {
    // Only logs; readiness is tracked by the constructor's lambda.
    if (status == TextToSpeech.ERROR) {
      Log.e("TTS", "Error initializing TextToSpeech!")
    }
  }

  // TextToSpeech Action
  private fun play(title: String, content: String, key: String, channel: MethodChannel) {
    isPlayingNow = key
    if (!isReady) {
      // Engine not initialized yet: retry once after a delay, then end the timer's thread
      val timer = Timer()
      // Runs on the Timer's background thread after 1000 ms and speaks without checking isReady
      // again.
      timer.schedule(object : TimerTask() {
        override fun run() {
          textToSpeech?.setOnUtteranceProgressListener(null)
          textToSpeech?.speak(content, TextToSpeech.QUEUE_ADD, null, "dratetro.chitchat")
          textToSpeech?.setOnUtteranceProgressListener(TTSUtteranceListener(title, content, key, appContext!!, channel))
          timer.cancel()
        }
      }, 1000L)
      return
    }

    // Every utterance uses the same id, "dratetro.chitchat", which TTSUtteranceListener filters
    // on; each call installs a new listener carrying this utterance's key and content, and
    // QUEUE_ADD places the text behind any speech still playing.
    textToSpeech?.setOnUtteranceProgressListener(null)
    textToSpeech?.speak(content, TextToSpeech.QUEUE_ADD, null, "dratetro.chitchat")
    textToSpeech?.setOnUtteranceProgressListener(TTSUtteranceListener(title, content, key, appContext!!, channel))
  }

  private fun stop(key: String) {
    // The listener is removed before stop, so no further progress callbacks for the halted speech
    // are forwarded to Dart.
    if(isPlayingNow == null) return
    if (key == isPlayingNow) {
      textToSpeech?.setOnUtteranceProgressListener(null)
      textToSpeech?.stop()
      isPlayingNow = null
    }
  }

  // SpeechToText Action
  private fun startListening() {
    val context = appContext!!
    // 녹음 권한 확인
    if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
      // 녹음 권한이 없는 경우의 처리
      Log.e("SpeechToTextHelper", "RECORD_AUDIO permission not granted")
      return
    }

    // A new recognizer is made on each start, after the previous one is destroyed, and stopListening
    // destroys it. stopSTT before any startSTT hits the uninitialized lateinit.
    if (::speechRecognizer.isInitialized) speechRecognizer.destroy()
    speechRecognizer = SpeechRecognizer.createSpeechRecognizer(context)
    speechRecognizer.setRecognitionListener(recognitionListener)

    // Asks for free-form US English with partial results; the silence length is 30 * 1000 = 30000
    // ms.
    val intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH).apply {
      putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
      putExtra(RecognizerIntent.EXTRA_LANGUAGE, "en-US") // 기본 언어: 영어
      putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, context.packageName)
      putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true)
      putExtra(RecognizerIntent.EXTRA_SPEECH_INPUT_COMPLETE_SILENCE_LENGTH_MILLIS, 30 * 1000)
    }

    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
      println("flutter::startListening")
    }

    intent.putExtra(RecognizerIntent.EXTRA_PROMPT, "Speech To Text")
    speechRecognizer.startListening(intent)
  }

  private fun stopListening(channel: MethodChannel) {
    speechRecognizer.stopListening()
    // Captured before the reset so the later main-thread post sends this session's text even
    // though recognizedData is emptied right away.
    val data = recognizedData
    Handler(Looper.getMainLooper()).post {
      channel.invokeMethod("sttResult", listOf(data))
    }
    recognizedData = ""
    // Destroyed here, so the next startListening always builds a new recognizer.
    speechRecognizer.destroy()
  }


  private val recognitionListener = object : RecognitionListener {
    override fun onReadyForSpeech(params: Bundle?) {
      println("flutter::onReadyForSpeech")
    }

    override fun onBeginningOfSpeech() {
      println("flutter::onBeginningOfSpeech")
      // Posted to the main looper because Flutter method channels must be invoked on the platform
      // thread; methodChannel!! throws if setHandler has never stored a channel.
      Handler(Looper.getMainLooper()).post {
        methodChannel!!.invokeMethod("onBeginningOfSpeechAndroid", arrayListOf<String>())
      }
    }

    override fun onRmsChanged(rmsdB: Float) {
      val currentTime = SystemClock.elapsedRealtime()
      // 100ms 간격으로 invoke
      if (currentTime > lastRmsTime + 100) {
        // The comparison is strict, so after a value is sent at 1000 ms the next goes out at 1101
        // ms or later, and anything in between is dropped.
        lastRmsTime = currentTime
        Handler(Looper.getMainLooper()).post {
          methodChannel!!.invokeMethod("rmsChangedAndroid", arrayListOf(rmsdB.toString()))
        }
      }
    }
    override fun onBufferReceived(buffer: ByteArray?) {
      println("flutter::onBufferReceived")
    }
    override fun onEndOfSpeech() {
      println("flutter::onEndOfSpeech")
      Handler(Looper.getMainLooper()).post {
        methodChannel!!.invokeMethod("onEndOfSpeechAndroid", arrayListOf<String>())
      }
    }
    override fun onError(error: Int) {
      println("flutter::onError")
      Handler(Looper.getMainLooper()).post {
        // The error code is not passed on; Dart receives only an empty list.
        methodChannel!!.invokeMethod("sttError", arrayListOf<String>())
      }
    }
    override fun onResults(results: Bundle?) {
      println("flutter::onResults")
      val data = results?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)
      // Final results are only printed; the text sent to Dart comes from the partial results and
      // from stopListening.
      if (data != null && data.isNotEmpty()) {
        println("flutter::${data[0]}")
      }
    }
    override fun onPartialResults(partialResults: Bundle?) {
      println("flutter::onPartialResults")
      val data = partialResults?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)
      if (data != null && data.isNotEmpty()) {
        val pData = data[0]
        if(pData.isNotEmpty()) {
          // Each hypothesis is appended, not substituted, so partials "hi" and then "hi there"
          // build "hi hi there ".
          recognizedData += "$pData "
          // The whole accumulated text is sent as a one-element list, the same shape stopListening
          // sends.
          val result = listOf(recognizedData)
          Handler(Looper.getMainLooper()).post {
            methodChannel!!.invokeMethod("sttResult", result)
          }
        }
        println("flutter::$pData")
        println("flutter::recognizedData")
      }
    }
    override fun onEvent(eventType: Int, params: Bundle?) {
      println("flutter::onEvent $eventType $params")
    }
  }
}
