package space.renroto.core

/** An audio failure whose message is shown to the user. */
class AudioError(message: String, cause: Throwable? = null) : Exception(message, cause)
