package com.appyet.manager;

/** The content state of the page that the home pager shows; a page change starts it afresh. */
public class ContentManager {
    /** Clears the state of the page left. The pages keep none of their own here yet, so there is nothing to drop. */
    public void reset() {
    }
}
