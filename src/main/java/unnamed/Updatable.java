package unnamed;

/**
 * Marks what the game loop updates. GameView implements it; nothing calls through it.
 */
public interface Updatable {
}
