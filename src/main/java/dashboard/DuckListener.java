package dashboard;

/**
 * Implemented by slides that mute their own audio while ducked.
 */
public interface DuckListener {
    /**
     * Called with true to duck and false to undo it.
     */
    void setDucked(boolean ducked);
}
