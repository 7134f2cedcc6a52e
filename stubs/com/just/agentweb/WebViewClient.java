// Stand-in for AgentWeb's WebViewClient (com.just.agentweb): the page's own client, which
// DefaultWebClient calls after its own handling.
package com.just.agentweb;

public class WebViewClient extends android.webkit.WebViewClient {
}
