package app.pet;

/**
 * What the running game holds beyond the store.
 */
public final class GameSession {
    private GameSession() {
    }

    /**
     * Frees the cached images; BaseScreen.loadImage reads them again when asked.
     */
    public static void releaseResources() {
        BaseScreen.images.clear();
    }
}
