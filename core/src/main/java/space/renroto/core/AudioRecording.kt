package space.renroto.core

/** PCM audio in the format of its [quality]. */
class AudioRecording(val bytes: ByteArray, val quality: AudioQuality)
