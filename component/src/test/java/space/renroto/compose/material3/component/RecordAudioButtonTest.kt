package space.renroto.compose.material3.component

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import space.renroto.compose.RecorderState
import space.renroto.compose.rememberRecorderState
import space.renroto.core.AudioDevice
import space.renroto.core.AudioQuality
import space.renroto.core.AudioRecording
import space.renroto.stubs.useStandInMicrophone

/**
 * Needed for waitUntilExactlyOneExists and waitUntilDoesNotExist.
 */
@OptIn(ExperimentalTestApi::class)
class RecordAudioButtonTest {
    @get:Rule
    val rule = createComposeRule()

    /**
     * Bytes run 1 to 9 and are never zero, so the pattern cannot pass for silence.
     */
    private val pcm = ByteArray(4410) { (it % 9 + 1).toByte() }

    @After
    fun removeMicrophone() = useStandInMicrophone(null, AudioQuality.default.format)

    private fun click(description: String) {
        // Clicks only once exactly one node matches, so a missing or duplicated button fails here
        // rather than in performClick.
        rule.waitUntilExactlyOneExists(hasContentDescription(description), 5000)
        rule.onNodeWithContentDescription(description).performClick()
    }

    @Test
    fun startThenStopShowsTheWaveformAndHandsOnTheTake() {
        useStandInMicrophone(pcm, AudioQuality.default.format)
        var take: AudioRecording? = null
        rule.setContent { RecordAudioButton(state = rememberRecorderState(onRecordingComplete = { take = it })) }

        click("Start recording")
        rule.waitUntilExactlyOneExists(hasContentDescription("Waveform"), 5000)
        Thread.sleep(300)
        click("Stop recording")
        rule.waitUntil(5000) { take != null }

        // copyOf pads a short take with zeros, so this passes only when the whole pattern opens
        // the take.
        assertArrayEquals(pcm, take!!.bytes.copyOf(pcm.size))
    }

    @Test
    fun permissionButtonShowsWithNoMicrophone() {
        rule.setContent { RecordAudioButton(state = rememberRecorderState()) }
        rule.waitUntilExactlyOneExists(hasText("Microphone needed"), 5000)
    }

    @Test
    fun dismissingTheErrorDialogClearsTheError() {
        useStandInMicrophone(pcm, AudioQuality.default.format)
        lateinit var state: RecorderState
        rule.setContent { RecordAudioButton(state = rememberRecorderState(device = AudioDevice.Input("missing")).also { state = it }) }

        click("Start recording")
        rule.waitUntilExactlyOneExists(hasText("No audio device named \"missing\""), 5000)
        rule.onNodeWithText("OK").performClick()

        // ErrorDialog hides itself on dismissal anyway, so this check is what shows that
        // clearError ran.
        rule.waitUntil(5000) { state.error == null }
        rule.waitUntilDoesNotExist(hasText("OK"), 5000)
    }
}
