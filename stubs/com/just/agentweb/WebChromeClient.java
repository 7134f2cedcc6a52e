// Stand-in for AgentWeb's WebChromeClient (com.just.agentweb): a framework WebChromeClient whose
// progress moves the AgentWeb's progress line.
package com.just.agentweb;

import android.webkit.WebView;

public class WebChromeClient extends android.webkit.WebChromeClient {
    AgentWeb agentWeb;

    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        if (agentWeb != null) {
            agentWeb.setProgress(newProgress);
        }
    }
}
