package space.renroto.compose.material3

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import java.io.IOException
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import space.renroto.compose.PlayAudioState
import space.renroto.compose.RecordAudioState
import space.renroto.compose.rememberPlayerState
import space.renroto.compose.rememberRecordAudioState
import space.renroto.compose.material3.component.RecordAudioButton
import space.renroto.core.AudioDevice
import space.renroto.core.AudioQuality
import space.renroto.core.AudioRecording
import space.renroto.core.AudioRecordingSession
import space.renroto.stubs.useStandInMicrophone
import space.renroto.stubs.useStandInSpeaker

@OptIn(ExperimentalTestApi::class)
class RecordAudioButtonTest {
    @get:Rule
    val rule = createComposeRule()

    /**
     * The repeating 1 to 7 pattern is never zero, so a take that lost bytes or picked up the
     * silence that follows it would fail the comparison.
     */
    private val pcm = ByteArray(4410) { (it % 7 + 1).toByte() }

    @After
    fun removeMicrophone() = useStandInMicrophone(null, AudioQuality.default.format)

    /**
     * State changes run in launched coroutines, so this waits up to 5 seconds for exactly one
     * matching node before clicking it, and fails on none or on several.
     */
    private fun click(description: String) {
        rule.waitUntilExactlyOneExists(hasContentDescription(description), 5000)
        rule.onNodeWithContentDescription(description).performClick()
    }

    @Test
    fun recordThenSendHandsOnTheTakeAndShowsRecordAgain() {
        useStandInMicrophone(pcm, AudioQuality.default.format)
        var sent: AudioRecording? = null
        rule.setContent { RecordAudioButton(state = rememberRecordAudioState(onSend = { sent = it })) }

        click("Record")
        Thread.sleep(300)
        click("Send")
        rule.waitUntil(5000) { sent != null }

        // The take may carry silence after the PCM, so only its first pcm.size bytes are compared.
        // A shorter take is padded with zeros by copyOf, which cannot match the pattern.
        assertArrayEquals(pcm, sent!!.bytes.copyOf(pcm.size))
        rule.waitUntilExactlyOneExists(hasContentDescription("Record"), 5000)
    }

    @Test
    fun failedSendStillShowsRecordAgain() {
        useStandInMicrophone(pcm, AudioQuality.default.format)
        // The send callback throws, and the button is still expected to come back to Record.
        rule.setContent { RecordAudioButton(state = rememberRecordAudioState(onSend = { throw IOException("offline") })) }

        click("Record")
        click("Send")
        rule.waitUntilExactlyOneExists(hasContentDescription("Record"), 5000)
    }

    @Test
    fun discardDropsTheTake() {
        useStandInMicrophone(pcm, AudioQuality.default.format)
        lateinit var state: RecordAudioState
        rule.setContent { RecordAudioButton(state = rememberRecordAudioState().also { state = it }) }

        click("Record")
        click("Discard")
        rule.waitUntilExactlyOneExists(hasContentDescription("Record"), 5000)

        // After Discard the session holds no recording and is back to Idle.
        val session = (state as RecordAudioState.Ready).session
        assertNull(session.recording)
        assertEquals(AudioRecordingSession.State.Idle, session.state.value)
    }

    @Test
    fun permissionButtonBringsRecordOnceTheMicrophoneIsThere() {
        // No microphone is set yet, so the button shows the permission text instead of Record.
        rule.setContent { RecordAudioButton() }
        rule.waitUntilExactlyOneExists(hasText("Microphone needed"), 5000)

        // The microphone is only set now, so the click that asks again finds it and brings up
        // Record.
        useStandInMicrophone(pcm, AudioQuality.default.format)
        rule.onNodeWithText("Microphone needed").performClick()
        rule.waitUntilExactlyOneExists(hasContentDescription("Record"), 5000)
    }

    @Test
    fun missingInputShowsRetryAndTheError() {
        useStandInMicrophone(pcm, AudioQuality.default.format)
        rule.setContent { RecordAudioButton(AudioDevice.Input("missing")) }

        click("Record")
        rule.waitUntilExactlyOneExists(hasContentDescription("Re-try"), 5000)
        rule.waitUntilExactlyOneExists(hasText("No audio device named \"missing\""), 5000)
    }

    @Test
    fun playButtonPlaysTheRecording() {
        val speaker = useStandInSpeaker()
        // Half a second, so the Stop button stays long enough to be seen.
        val recording = AudioRecording(pcm.copyOf(44100), AudioQuality.default)
        // Builds the play content directly, with the colours, icons and graph theme of
        // RenrotoThemeMaterial3.
        rule.setContent {
            val state = PlayAudioState.Ready(rememberPlayerState(recording))
            with(RenrotoThemeMaterial3) {
                RenrotoComponentMaterial3.PlayAudioButtonContent(state, colors(), icons(), graphTheme())
            }
        }

        click("Play")
        rule.waitUntilExactlyOneExists(hasContentDescription("Stop"), 5000)
        // Play returns once playback ends, so by then the speaker file holds every byte that was
        // written: the 4410 pattern bytes followed by the zero padding.
        rule.waitUntilExactlyOneExists(hasContentDescription("Play"), 5000)
        assertArrayEquals(recording.bytes, speaker.readBytes())
    }
}
