// Stand-in for AgentWeb's WebLifeCycle (com.just.agentweb): tears the WebView down.
package com.just.agentweb;

public interface WebLifeCycle {
    void onDestroy();
}
