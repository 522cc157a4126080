package space.renroto.core.logging

import java.util.logging.Level
import java.util.logging.Logger

/** Logs a part's messages through java.util.logging. */
class RenrotoLogger(private val logger: Logger) {
    fun error(message: String, cause: Throwable) = logger.log(Level.WARNING, message, cause)
}

/** A logger named `space.renroto.<tag>`. */
fun renrotoLogger(tag: String): RenrotoLogger = RenrotoLogger(Logger.getLogger("space.renroto.$tag"))
