package space.renroto.compose

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.junit4.v2.createComposeRule
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import space.renroto.core.AudioDevice
import space.renroto.core.AudioQuality
import space.renroto.core.AudioRecording
import space.renroto.stubs.useStandInSpeaker

class PlayerStateTest {
    @get:Rule
    val rule = createComposeRule()

    @Test
    fun playsTheRecordingToTheSpeakerAndCompletesOnceAfterADeviceChange() {
        val speaker = useStandInSpeaker()
        // Bytes count up and wrap around, so a lost or reordered chunk would show in the
        // comparison.
        val recording = AudioRecording(ByteArray(22050) { it.toByte() }, AudioQuality.default)
        var completions = 0
        lateinit var player: PlayerState
        var device by mutableStateOf<AudioDevice.Output?>(null)
        rule.setContent { player = rememberPlayerState(recording, device, onPlaybackComplete = { completions++ }) }

        // The new device's player must get the recording too.
        rule.runOnIdle { device = AudioDevice.Output("Stand-in speaker") }
        rule.runOnIdle { player.play() }
        rule.waitUntil(5000) { completions > 0 }
        // Waits after the first completion, so any second call is counted before the assertion.
        Thread.sleep(200)

        rule.runOnIdle { assertEquals(1, completions) }
        // The speaker file should hold exactly the bytes written, with nothing added.
        assertArrayEquals(recording.bytes, speaker.readBytes())
    }
}
