// Stand-in for AgentWeb's AbsAgentWebSettings (com.just.agentweb): keeps the WebView's settings,
// is bound to its AgentWeb, and sets the download listener (a subclass may refuse it).
package com.just.agentweb;

import android.webkit.DownloadListener;
import android.webkit.WebSettings;
import android.webkit.WebView;

public abstract class AbsAgentWebSettings implements IAgentWebSettings, WebListenerManager {
    private WebSettings webSettings;

    void toSetting(WebView webView) {
        webSettings = webView.getSettings();
    }

    protected abstract void bindAgentWebSupport(AgentWeb agentWeb);

    @Override
    public WebSettings getWebSettings() {
        return webSettings;
    }

    @Override
    public WebListenerManager setDownloader(WebView webView, DownloadListener downloadListener) {
        webView.setDownloadListener(downloadListener);
        return this;
    }
}
