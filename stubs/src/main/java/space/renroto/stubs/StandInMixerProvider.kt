// Stand-in Java Sound devices for machines with no sound card; not a real driver. For the tests'
// and the example's class paths only, never the library's.
// The microphone is listed while MICROPHONE names a WAV file: it delivers that file's PCM, then
// silence. The speaker is listed while SPEAKER names a file: it writes there the PCM it is given.
// Both are paced like real devices. Only the members that are called answer.
package space.renroto.stubs

import java.io.File
import java.io.InputStream
import java.io.OutputStream
import java.lang.reflect.Proxy
import java.util.concurrent.TimeUnit
import javax.sound.sampled.AudioFileFormat
import javax.sound.sampled.AudioFormat
import javax.sound.sampled.AudioInputStream
import javax.sound.sampled.AudioSystem
import javax.sound.sampled.DataLine
import javax.sound.sampled.Line
import javax.sound.sampled.Mixer
import javax.sound.sampled.SourceDataLine
import javax.sound.sampled.TargetDataLine
import javax.sound.sampled.spi.MixerProvider

/** System property: the WAV file the stand-in microphone plays. */
const val MICROPHONE = "renroto.stub.microphone"

/** System property: the file the stand-in speaker writes raw PCM to. */
const val SPEAKER = "renroto.stub.speaker"

private class StandInInfo(name: String) : Mixer.Info(name, "renroto", "Stand-in device", "1.0")

private val microphoneInfo = StandInInfo("Stand-in microphone")
private val speakerInfo = StandInInfo("Stand-in speaker")

class StandInMixerProvider : MixerProvider() {
    override fun getMixerInfo(): Array<Mixer.Info> = listOfNotNull(
        microphoneInfo.takeIf { System.getProperty(MICROPHONE) != null },
        speakerInfo.takeIf { System.getProperty(SPEAKER) != null },
    ).toTypedArray()

    override fun getMixer(info: Mixer.Info?): Mixer {
        require(info != null && info in mixerInfo) { "No stand-in mixer $info" }
        val lineClass = if (info === microphoneInfo) TargetDataLine::class.java else SourceDataLine::class.java
        return proxy(Mixer::class.java) { name, args ->
            when (name) {
                "getMixerInfo" -> info
                "isLineSupported" -> (args[0] as Line.Info).lineClass.isAssignableFrom(lineClass)
                "getMaxLines" -> AudioSystem.NOT_SPECIFIED
                "getLine" -> line(lineClass, (args[0] as DataLine.Info).formats.first())
                else -> throw UnsupportedOperationException(name)
            }
        }
    }
}

private fun line(lineClass: Class<out DataLine>, defaultFormat: AudioFormat): DataLine {
    var format = defaultFormat
    var input: InputStream? = null
    var output: OutputStream? = null
    // Sleeps as long as a device takes to move this many bytes.
    fun pace(bytes: Int) = TimeUnit.NANOSECONDS.sleep(1_000_000_000L * bytes / (format.frameSize * format.frameRate).toLong())
    return proxy(lineClass) { name, args ->
        when (name) {
            "open" -> {
                format = args.firstOrNull() as AudioFormat? ?: format
                if (lineClass == TargetDataLine::class.java) {
                    input = AudioSystem.getAudioInputStream(File(System.getProperty(MICROPHONE)))
                } else {
                    output = File(System.getProperty(SPEAKER)).outputStream()
                }
            }
            "close" -> { input?.close(); output?.close() }
            "start", "stop", "drain", "flush" -> Unit
            "getFormat" -> format
            "read" -> {
                val (buffer, offset, length) = args
                buffer as ByteArray; offset as Int; length as Int
                val read = input!!.readNBytes(buffer, offset, length)
                val silence: Byte = if (format.encoding == AudioFormat.Encoding.PCM_UNSIGNED) -128 else 0
                buffer.fill(silence, offset + read, offset + length)
                pace(length)
                length
            }
            "write" -> {
                val length = args[2] as Int
                output!!.write(args[0] as ByteArray, args[1] as Int, length)
                pace(length)
                length
            }
            else -> throw UnsupportedOperationException(name)
        }
    }
}

@Suppress("UNCHECKED_CAST")
private fun <T> proxy(type: Class<T>, answer: (String, Array<Any?>) -> Any?): T =
    Proxy.newProxyInstance(StandInMixerProvider::class.java.classLoader, arrayOf(type)) { self, method, args ->
        when (method.name) {
            "toString" -> "Stand-in ${type.simpleName}"
            "hashCode" -> System.identityHashCode(self)
            "equals" -> self === args[0]
            else -> answer(method.name, args ?: emptyArray())
        }
    } as T

/** Points the stand-in microphone at a new WAV file of [pcm] in [format]; null takes it away. */
fun useStandInMicrophone(pcm: ByteArray?, format: AudioFormat) {
    if (pcm == null) {
        System.clearProperty(MICROPHONE)
        return
    }
    val wav = File.createTempFile("microphone", ".wav").apply { deleteOnExit() }
    AudioSystem.write(AudioInputStream(pcm.inputStream(), format, pcm.size / format.frameSize.toLong()), AudioFileFormat.Type.WAVE, wav)
    System.setProperty(MICROPHONE, wav.path)
}

/** Gives the stand-in speaker a new empty file and returns it. */
fun useStandInSpeaker(): File =
    File.createTempFile("speaker", ".pcm").apply { deleteOnExit(); System.setProperty(SPEAKER, path) }
