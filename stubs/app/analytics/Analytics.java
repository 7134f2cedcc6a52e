/* Stand-in for the analytics service: keeps the name of the last screen shown, in memory only; nothing is sent. */
package app.analytics;

public class Analytics {
    public String lastScreen;

    public void trackScreen(String name) {
        lastScreen = name;
    }
}
