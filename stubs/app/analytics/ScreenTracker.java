/* Stand-in for the analytics screen tracker: holds the current screen type in memory only; nothing is sent. */
package app.analytics;

import app.content.ArticleDisplay;

public class ScreenTracker {
    public ArticleDisplay.ScreenType screen;

    public void setScreen(ArticleDisplay.ScreenType screen) {
        this.screen = screen;
    }
}
