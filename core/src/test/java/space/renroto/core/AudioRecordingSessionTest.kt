package space.renroto.core

import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import space.renroto.core.AudioRecordingSession.State
import space.renroto.core.security.AudioPermissionManager
import space.renroto.stubs.useStandInMicrophone

class AudioRecordingSessionTest {
    @After
    fun removeMicrophone() = useStandInMicrophone(null, AudioQuality.default.format)

    @Test
    fun recordsTheMicrophoneUntilStopAndDropsTheTakeOnReset() = runBlocking {
        // Values 1 to 50 are never zero, which keeps them apart from the zero bytes the assertions
        // expect after the pattern.
        val pcm = ByteArray(4410) { (it % 50 + 1).toByte() }
        useStandInMicrophone(pcm, AudioQuality.default.format)
        val session = AudioRecordingSession(AudioQuality.default, null)

        session.start()
        assertEquals(State.Recording, session.state.value)
        delay(300)
        session.stop()

        val take = session.recording!!.bytes
        // At the default quality each read takes 2 × 441 = 882 bytes, so the 4410-byte pattern
        // covers five reads; a longer take means capture kept reading after it.
        assertTrue(take.size > pcm.size)
        assertArrayEquals(pcm, take.copyOf(pcm.size))
        assertTrue(take.drop(pcm.size).all { it == 0.toByte() })
        assertEquals(State.Stopped, session.state.value)

        session.reset()
        assertNull(session.recording)
        assertNull(session.audioFlow.value)
        assertEquals(State.Idle, session.state.value)
    }

    @Test
    fun noInputLineIsAnErrorAndDeniesPermission() = runBlocking {
        val session = AudioRecordingSession(AudioQuality.default, null)
        session.start()
        assertTrue((session.state.value as State.Error).error.message!!.isNotEmpty())
        assertEquals(AudioPermissionManager.State.Denied, AudioPermissionManager.request())
    }
}
