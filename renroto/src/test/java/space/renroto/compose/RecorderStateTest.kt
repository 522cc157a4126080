package space.renroto.compose

import androidx.compose.ui.test.junit4.v2.createComposeRule
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import space.renroto.core.AudioDevice
import space.renroto.core.AudioQuality
import space.renroto.core.AudioRecording
import space.renroto.stubs.useStandInMicrophone

/** [frames] 16-bit samples of [value]. */
private fun samples(value: Int, frames: Int) =
    ByteArray(2 * frames) { (if (it % 2 == 0) value else value shr 8).toByte() }

class RecorderStateTest {
    @get:Rule
    val rule = createComposeRule()

    @After
    fun removeMicrophone() = useStandInMicrophone(null, AudioQuality.default.format)

    @Test
    fun toggledTwiceShowsCappedLevelsAndHandsOnTheTake() {
        // 0.6 s at an eighth of full scale, then 0.6 s at a half: levels 0.5 and 1 at the default gain of 4.
        val pcm = samples(4096, 26460) + samples(16384, 26460)
        useStandInMicrophone(pcm, AudioQuality.default.format)
        var take: AudioRecording? = null
        lateinit var state: RecorderState
        rule.setContent { state = rememberRecorderState(onRecordingComplete = { take = it }) }

        rule.runOnIdle { state.toggle() }
        // 100 is the level cap, so this waits until the list is full.
        rule.waitUntil(5000) { state.liveAmplitudes.size == 100 }
        assertEquals(setOf(0.5f, 1f), state.liveAmplitudes.toSet())
        Thread.sleep(500)
        rule.runOnIdle { state.toggle() }
        rule.waitUntil(5000) { take != null }

        assertEquals(100, state.liveAmplitudes.size)
        // Only the prefix is compared, because the take may continue with silence after the PCM.
        assertArrayEquals(pcm, take!!.bytes.copyOf(pcm.size))
    }

    @Test
    fun levelsOf8And16BitSamples() = runBlocking {
        // A quarter of full scale either way: 160 around the unsigned midpoint, -8192 signed.
        for ((quality, pcm) in listOf(AudioQuality(8000, 8, 1) to ByteArray(8000) { 160.toByte() },
                AudioQuality(8000, 16, 1) to samples(-8192, 8000))) {
            useStandInMicrophone(pcm, quality.format)
            // Gain 1 and no callback, so each level equals the peak. For example, 160 minus 128 is
            // 32, and 32/128 gives 0.25; 8192/32768 also gives 0.25.
            val state = RecorderState(this, quality, null, 1f) { null }
            state.toggle()
            // toggle only launches a coroutine, so the delays let start and stop actually run on
            // this scope.
            delay(300)
            state.toggle()
            delay(100)
            assertTrue(state.liveAmplitudes.isNotEmpty())
            assertTrue(state.liveAmplitudes.all { it == 0.25f })
        }
    }

    @Test
    fun startOnAMissingDeviceSetsTheErrorUntilCleared() = runBlocking {
        useStandInMicrophone(samples(0, 100), AudioQuality.default.format)
        val state = RecorderState(this, AudioQuality.default, AudioDevice.Input("missing"), 1f) { null }
        state.toggle()
        delay(100)
        assertTrue(state.error!!.message!!.contains("missing"))
        state.clearError()
        assertNull(state.error)
    }

    @Test
    fun needsPermissionWithNoMicrophone() = runBlocking {
        // No microphone is set in this test, so initialize is expected to report access as denied.
        val state = RecorderState(this, AudioQuality.default, null, 1f) { null }
        state.initialize()
        assertTrue(state.needsPermission)
    }
}
