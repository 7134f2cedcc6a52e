package app.player.dialog;

/** A screen that MainActivity asks first when back is pressed. */
public interface BackHandler {
    /** @return true when the screen handled back itself. */
    boolean onBackPressed();

    default void onNavigateBack() {
    }
}
