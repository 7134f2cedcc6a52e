// Stand-in for AgentWeb's AgentWebUIControllerImplBase (com.just.agentweb): the page's dialogs;
// here the question whether a link of another scheme may leave for another app.
package com.just.agentweb;

import android.app.AlertDialog;
import android.os.Handler;
import android.os.Message;
import android.webkit.WebView;

public class AgentWebUIControllerImplBase {
    /** Asks whether to open url in another app; callback gets what 1 for yes, 0 for no. */
    public void onOpenPagePrompt(WebView view, String url, Handler.Callback callback) {
        new AlertDialog.Builder(view.getContext())
                .setMessage("Open " + url + " in another app?")
                .setPositiveButton(android.R.string.ok, (d, w) -> callback.handleMessage(Message.obtain(null, 1)))
                .setNegativeButton(android.R.string.cancel, (d, w) -> callback.handleMessage(Message.obtain(null, 0)))
                .show();
    }
}
