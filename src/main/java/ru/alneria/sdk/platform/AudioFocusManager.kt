/*
 * Takes and releases Android audio focus around voice playback according to a selectable policy.
 * requestFocus turns the policy into a focus hint, stores it, and asks AudioManager for focus
 * through AudioFocusRequest on API 26 and later or the listener-and-stream call before that.
 * abandonFocus releases it with the matching call. Failures are only logged.
 */
package ru.alneria.sdk.platform

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.os.Build
import ru.alneria.sdk.Logger

/**
 * Manager of the audio focus taken for voice playback.
 * @param applicationContext The context of the application.
 * */
public class AudioFocusManager(applicationContext: Context) {
    /**
     * Audio focus policies of voice playback.
     * */
    public companion object {
        /**
         * Voice playback doesn't affect other playing audio.
         */
        public const val AUDIO_FOCUS_POLICY_IGNORE: Int = 0

        /**
         * Voice playback pauses other playing audio.
         */
        public const val AUDIO_FOCUS_POLICY_MUTE: Int = 1

        /**
         * Voice playback makes other playing audio quieter.
         */
        public const val AUDIO_FOCUS_POLICY_DUCK: Int = 2

        /**
         * Stream type used only by the pre-API-26 requestAudioFocus call.
         */
        private const val audioFocusStreamType = AudioManager.STREAM_MUSIC

        /**
         * Chooses between the AudioFocusRequest calls and the older listener-based ones; computed
         * once per process.
         */
        private val hasAudioFocusRequestAPI = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
    }

    private val audioManager: AudioManager
    private var audioFocusRequest: AudioFocusRequest? = null

    /**
     * Hint captured by the last requestFocus; null means no focus was requested, so abandonFocus
     * then makes no system call.
     */
    private var audioFocusDurationHint: Int? = null
    private var systemAudioPolicy: Int = 0

    /**
     * True between a requestFocus and its abandonFocus; repeated calls of either are logged and
     * ignored.
     */
    private var playing: Boolean = false

    private fun checkError(methodName: String, result: Int) {
        val resultName = when (result) {
            AudioManager.AUDIOFOCUS_REQUEST_FAILED -> "AUDIOFOCUS_REQUEST_FAILED"
            // Granted is success, so returning here skips the log; failed, delayed and unknown
            // results are logged with the method name.
            AudioManager.AUDIOFOCUS_REQUEST_GRANTED -> return
            AudioManager.AUDIOFOCUS_REQUEST_DELAYED -> "AUDIOFOCUS_REQUEST_DELAYED"
            else -> "<unknown>"
        }
        Logger.e("AudioFocusManager error: $methodName - $resultName")
    }

    /**
     * Maps the policy to a focus gain type, e.g. policy 2 gives AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK
     * and policy 0 gives null, meaning no request; any other value is logged and treated like 0.
     */
    private fun makeAudioFocusDurationHint(): Int? {
        return when (systemAudioPolicy) {
            AUDIO_FOCUS_POLICY_IGNORE -> null
            AUDIO_FOCUS_POLICY_MUTE -> AudioManager.AUDIOFOCUS_GAIN_TRANSIENT
            AUDIO_FOCUS_POLICY_DUCK -> AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK
            else -> {
                Logger.e("Unknown system sound policy value: $systemAudioPolicy")
                null
            }
        }
    }

    /**
     * Focus changes are not acted on; the object exists because both request APIs take a listener,
     * and the pre-26 abandon call identifies the request by this same instance.
     */
    @Suppress("EmptyFunctionBlock")
    private val audioFocusChangeListener = object : AudioManager.OnAudioFocusChangeListener {
        override fun onAudioFocusChange(focusChange: Int) {
        }
    }

    init {
        systemAudioPolicy = AUDIO_FOCUS_POLICY_DUCK
        audioManager = applicationContext.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    }

    /**
     * Set audio focus policy.
     * @see AUDIO_FOCUS_POLICY_IGNORE
     * @see AUDIO_FOCUS_POLICY_MUTE
     * @see AUDIO_FOCUS_POLICY_DUCK
     * */
    public fun setAudioFocusPolicy(systemAudioPolicy: Int) {
        // Not validated here; it takes effect only at the next requestFocus, while abandonFocus
        // still uses the hint stored earlier.
        this.systemAudioPolicy = systemAudioPolicy
    }

    /**
     * May request audio focus if policy [AUDIO_FOCUS_POLICY_MUTE] or [AUDIO_FOCUS_POLICY_DUCK]
     * */
    public fun requestFocus() {

        if (playing) {
            Logger.w("Redundant AudioFocusManager.requestFocus")
            return
        }
        // Set before the policy check, so even under the ignore policy a second requestFocus is
        // reported as redundant.
        playing = true

        val audioFocusDurationHint = makeAudioFocusDurationHint().also { this.audioFocusDurationHint = it }

        if (audioFocusDurationHint != null) {
            if (hasAudioFocusRequestAPI) {
                val request = AudioFocusRequest.Builder(audioFocusDurationHint).run {
                    setAudioAttributes(AudioAttributes.Builder().run {
                        setUsage(AudioAttributes.USAGE_ASSISTANCE_NAVIGATION_GUIDANCE)
                        setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                        build()
                    })
                    setOnAudioFocusChangeListener(audioFocusChangeListener)
                    build()
                }
                checkError("requestAudioFocus", audioManager.requestAudioFocus(request))
                // Kept so abandonFocus can release with the same request object.
                audioFocusRequest = request
            } else {
                val result = audioManager.requestAudioFocus(
                    audioFocusChangeListener,
                    audioFocusStreamType,
                    audioFocusDurationHint
                )
                checkError("requestAudioFocus", result)
            }
        }
    }

    /**
     * May renounce audio focus if policy [AUDIO_FOCUS_POLICY_MUTE] or [AUDIO_FOCUS_POLICY_DUCK]
     * */
    public fun abandonFocus() {

        if (!playing) {
            Logger.w("Redundant AudioFocusManager.abandonFocus")
            return
        }
        playing = false

        if (audioFocusDurationHint != null) {
            if (hasAudioFocusRequestAPI) {
                if (audioFocusRequest != null) {
                    val result = audioManager.abandonAudioFocusRequest(audioFocusRequest!!)
                    checkError("abandonAudioFocusRequest", result)
                }
                audioFocusRequest = null
            } else {
                checkError(
                    "abandonAudioFocus",
                    audioManager.abandonAudioFocus(audioFocusChangeListener)
                )
            }
        }
    }
}
