// Stand-in for AgentWeb's DefaultWebClient (com.just.agentweb): the client set on the WebView. It
// swaps in the error page when the main frame fails, holds back links of other schemes (opened
// directly, after asking, or never, by OpenOtherPageWays) and passes every event to the page's client.
package com.just.agentweb;

import android.content.Intent;
import android.graphics.Bitmap;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

/**
 * Only the four callbacks overridden here reach the page's client; any other event, such as an SSL
 * error or a request to intercept, gets the framework's default, whereas AgentWeb's
 * DefaultWebClient hands every callback on to the client it wraps.
 */
public class DefaultWebClient extends android.webkit.WebViewClient {
    public enum OpenOtherPageWays {
        DERECT, ASK, DISALLOW
    }

    private final AgentWeb agentWeb;
    private final android.webkit.WebViewClient client;

    DefaultWebClient(AgentWeb agentWeb, android.webkit.WebViewClient client) {
        this.agentWeb = agentWeb;
        this.client = client != null ? client : new android.webkit.WebViewClient();
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        String scheme = request.getUrl().getScheme();
        boolean known = scheme == null || scheme.matches("https?|file|about|data|javascript");
        if (!known && agentWeb.builder.interceptUnknownUrl) {
            String url = request.getUrl().toString();
            switch (agentWeb.builder.openOtherPageWays) {
                case DERECT:
                    openOther(url);
                    break;
                case ASK:
                    AgentWebUIControllerImplBase ui = agentWeb.builder.uiController != null
                            ? agentWeb.builder.uiController : new AgentWebUIControllerImplBase();
                    ui.onOpenPagePrompt(view, url, msg -> {
                        if (msg.what == 1) {
                            openOther(url);
                        }
                        return true;
                    });
                    break;
                default:
                    break;
            }
            return true;
        }
        return client.shouldOverrideUrlLoading(view, request);
    }

    private void openOther(String url) {
        try {
            agentWeb.activity.startActivity(Intent.parseUri(url, Intent.URI_INTENT_SCHEME));
        } catch (Exception e) {
            // No app takes the link: it stays unopened.
        }
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        agentWeb.showError(false);
        client.onPageStarted(view, url, favicon);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        client.onPageFinished(view, url);
    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        if (request.isForMainFrame()) {
            agentWeb.showError(true);
        }
        client.onReceivedError(view, request, error);
    }
}
