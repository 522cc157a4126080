package space.renroto.compose

/**
 * Represents the state of the audio playback button UI.
 *
 * @see RenrotoComponents.PlayAudioButtonContent for the UI that uses this state
 */
public sealed class PlayAudioState {

    /** Nothing is ready to play yet. */
    public data object NotReady : PlayAudioState()

    /**
     * A player is ready.
     *
     * @property session The player with the recording loaded
     */
    public class Ready(public val session: PlayerState) : PlayAudioState()

    /**
     * An error occurred.
     *
     * @property cause The error that occurred
     */
    public class Error(public val cause: Throwable) : PlayAudioState()
}
