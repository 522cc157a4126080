/*
 * Compose controls for recording audio with Material3 styling. The two RecordAudioButton overloads
 * build or take a RecordAudioState and hand it to the shared implementation, together with the
 * Material3 theme and component objects. AudioRecordingSessionButton reads the session's state and
 * audio flows and lays out a row with three parts: an action button that depends on the state, a
 * live audio graph, and a send button. It also shows an optional error dialog. Each click launches
 * the matching suspend session call in a coroutine scope tied to the composition.
 */
package space.renroto.compose.material3.component

import androidx.compose.animation.animateContentSize
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import space.renroto.compose.AudioGraph
import space.renroto.compose.AudioGraphTheme
import space.renroto.compose.RenrotoColors
import space.renroto.compose.RenrotoIcons
import space.renroto.compose.RecordAudioState
import space.renroto.compose.material3.RenrotoComponentMaterial3
import space.renroto.compose.material3.RenrotoThemeMaterial3
import space.renroto.compose.rememberRecordAudioState
import space.renroto.core.AudioDevice
import space.renroto.core.AudioRecordingSession
import space.renroto.core.logging.renrotoLogger

/**
 * Used only to log failures thrown by the caller's onSend.
 */
private val logger = renrotoLogger("RecordAudioButton")

@Composable
fun RecordAudioButton(preferredInput: AudioDevice.Input) {
    // The state is remembered for the given preferred input, so it survives recomposition.
    RecordAudioButton(rememberRecordAudioState(preferredInput))
}

@Composable
fun RecordAudioButton(state: RecordAudioState = rememberRecordAudioState()) {
    // The call is qualified with its package because that function has the same name as these
    // overloads and is not imported here.
    space.renroto.compose.RecordAudioButton(state, RenrotoThemeMaterial3, RenrotoComponentMaterial3)
}

@Composable
fun AudioRecordingSessionButton(
    session: AudioRecordingSession,
    icons: RenrotoIcons,
    colors: RenrotoColors,
    graphTheme: AudioGraphTheme,
    onSend: suspend () -> Unit,
    errorDialog: (@Composable (Throwable) -> Unit)? = null
) {

    // Collecting the state flow recomposes the row on every session state change, which swaps the
    // buttons shown.
    val state by session.state.collectAsState()

    Row(
        modifier = Modifier
            .animateContentSize(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The stop action is wired to reset rather than stop, so the discard button drops the
        // recording instead of finishing it.
        ActionButton(
            state,
            icons = icons,
            onStart = session::start,
            onStop = session::reset,
        )
        // The graph is shown only while audioFlow is non-null. animateContentSize on the row
        // animates the width change when the graph or the send button appears or disappears.
        val audioFlow by session.audioFlow.collectAsState()
        audioFlow?.let { flow ->
            AudioGraph(
                flow, modifier = Modifier
                    .height(40.dp)
                    .width(120.dp)
                    .heightIn(min = ButtonDefaults.MinHeight)
                    .widthIn(min = ButtonDefaults.MinWidth)
                    .padding(vertical = 4.dp)
                    .clip(MaterialTheme.shapes.large),
                graphTheme
            )
        }
        // Sending stops the recording, hands it to the caller and resets the session afterwards.
        SendButton(
            state,
            icons = icons,
            onSend = suspend {
                // stop() runs before onSend so the caller gets a finished recording, and reset()
                // runs after onSend, even when it fails, so the session never stays stopped.
                session.stop()
                try {
                    onSend()
                } catch (e: Exception) {
                    logger.error("Sending failed", e)
                }
                session.reset()
            },
        )

        (state as? AudioRecordingSession.State.Error)?.error?.let {
            // With no errorDialog, an error shows only the retry button.
            errorDialog?.invoke(it)
        }
    }
}

@Composable
private fun ActionButton(
    state: AudioRecordingSession.State,
    icons: RenrotoIcons,
    onStart: suspend () -> Unit,
    onStop: suspend () -> Unit,
) {
    // Coroutines launched here are cancelled when the button leaves the composition, including a
    // session call that is still running.
    val scope = rememberCoroutineScope()
    // Error, Idle and Paused all call onStart, and only the icon and label differ. Recording calls
    // onStop. Stopped renders nothing, which covers the gap in sending between stop() and reset().
    when (state) {
        is AudioRecordingSession.State.Error -> {
            // The click lambda is remembered, keyed on the scope and the action, so it is rebuilt
            // only when one of them changes.
            IconButton(onClick = remember(scope, onStart) { { scope.launch { onStart() } } }) {
                Icon(
                    imageVector = icons.retryIcon,
                    contentDescription = "Re-try"
                )
            }
        }

        is AudioRecordingSession.State.Idle -> {
            IconButton(onClick = remember(scope, onStart) { { scope.launch { onStart() } } }) {
                Icon(
                    imageVector = icons.micIcon,
                    contentDescription = "Record"
                )
            }
        }

        is AudioRecordingSession.State.Recording -> {
            IconButton(onClick = remember(scope, onStop) { { scope.launch { onStop() } } }) {
                Icon(
                    imageVector = icons.discardIcon,
                    contentDescription = "Discard"
                )
            }
        }

        is AudioRecordingSession.State.Paused -> {
            IconButton(onClick = remember(scope, onStart) { { scope.launch { onStart() } } }) {
                Icon(
                    imageVector = icons.micIcon,
                    contentDescription = "Resume"
                )
            }
        }

        is AudioRecordingSession.State.Stopped -> {

        }
    }

}

// Shows the send button only while recording.
@Composable
private fun SendButton(
    state: AudioRecordingSession.State,
    icons: RenrotoIcons,
    onSend: suspend () -> Unit,
) {
    val scope = rememberCoroutineScope()
    // While sending, the state leaves Recording after stop(), so the button disappears and cannot
    // be pressed a second time.
    if (state is AudioRecordingSession.State.Recording) {
        IconButton(onClick = remember(scope, onSend) { { scope.launch { onSend() } } }) {
            Icon(
                imageVector = icons.checkIcon,
                contentDescription = "Send"
            )
        }
    }
}
