package app.feed.config;

/** Choices passed between screens: image size, feed layout style, forum topic list mode. */
public class ThumbnailSettings {
    public enum ThumbnailSize { Launcher, Small }

    public enum LayoutStyle { ClassicSimple, ClassicRich }

    public enum DisplayMode { StartedBy, RepliedBy }
}
