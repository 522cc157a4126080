/*
 * Shared Material 3 pieces for the record and play buttons: two permission buttons that funnel
 * into one private PermissionButton, an error dialog that hides itself once dismissed, and a
 * play-or-stop button for a PlayerState. Only the dialog keeps state of its own; the rest read the
 * state they are given.
 */
package space.renroto.compose.material3.component

import androidx.compose.material.icons.Icons
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.vector.ImageVector
import kotlinx.coroutines.launch
import space.renroto.compose.AudioGraphTheme
import space.renroto.compose.PlayerState
import space.renroto.compose.RecorderState
import space.renroto.compose.RenrotoColors
import space.renroto.compose.RenrotoIcons
import space.renroto.compose.material3.icons.Mic
import space.renroto.core.security.AudioPermissionManager

/** Asks [AudioPermissionManager] again for the microphone. */
@Composable
fun AudioPermissionButton(permissionsState: AudioPermissionManager.State, icons: RenrotoIcons) {
    // request() re-checks for an input line and publishes the answer on
    // AudioPermissionManager.state; its return value is dropped here.
    PermissionButton(icons.micIcon) { AudioPermissionManager.request() }
}

/** Asks [state] again for the microphone. */
@Composable
fun AudioPermissionButton(state: RecorderState) {
    // Tied to this button, so leaving composition cancels an initialize still running.
    val scope = rememberCoroutineScope()
    PermissionButton(Icons.Filled.Mic) { scope.launch { state.initialize() } }
}

@Composable
private fun PermissionButton(icon: ImageVector, onClick: () -> Unit) {
    TextButton(onClick) {
        Icon(icon, contentDescription = null)
        Text("Microphone needed")
    }
}

/** Shows [error]'s message until it is dismissed, which calls [onDismiss]. */
@Composable
fun ErrorDialog(error: Throwable, onDismiss: () -> Unit = {}) {
    // Keyed on error: a new error shows the dialog again, while the same error stays hidden after
    // dismissal.
    var shown by remember(error) { mutableStateOf(true) }
    if (shown) {
        // Both the OK button and an outside dismissal run this, so the dialog hides and the caller
        // hears of it either way.
        val dismiss = {
            shown = false
            onDismiss()
        }
        AlertDialog(
            onDismissRequest = dismiss,
            confirmButton = { TextButton(dismiss) { Text("OK") } },
            text = { Text(error.message ?: error.toString()) },
        )
    }
}

/** Plays [session]'s recording, or stops it while it plays. */
@Composable
fun AudioPlaybackSessionButton(
    session: PlayerState,
    icons: RenrotoIcons,
    colors: RenrotoColors,
    graphTheme: AudioGraphTheme,
) {
    if (session.isPlaying) {
        IconButton(session::stop) { Icon(icons.stopIcon, contentDescription = "Stop") }
    } else {
        IconButton(session::play) { Icon(icons.playIcon, contentDescription = "Play") }
    }
}
