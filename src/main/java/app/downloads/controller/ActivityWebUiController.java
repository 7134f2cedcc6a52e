package app.downloads.controller;

import android.app.Activity;

import com.just.agentweb.AgentWebUIControllerImplBase;

/** The web page's dialogs, shown over the hosting activity (the WebView's context): the base's defaults. */
public class ActivityWebUiController extends AgentWebUIControllerImplBase {
    public ActivityWebUiController(Activity activity) {
    }
}
