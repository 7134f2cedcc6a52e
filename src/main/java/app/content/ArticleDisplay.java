package app.content;

/** What an article list shows, and the screen names given to the screen tracker. */
public class ArticleDisplay {
    public enum DisplayType { Module, Search, FeedQuery, FeedGroup, Preview, Download, Media, All }

    public enum ScreenType { FeedArticleView }
}
