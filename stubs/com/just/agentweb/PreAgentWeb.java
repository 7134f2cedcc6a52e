// Stand-in for AgentWeb's PreAgentWeb (com.just.agentweb): a created AgentWeb, made ready, then
// told its first URL.
package com.just.agentweb;

public class PreAgentWeb {
    private final AgentWeb agentWeb;
    private boolean ready;

    PreAgentWeb(AgentWeb agentWeb) {
        this.agentWeb = agentWeb;
    }

    public PreAgentWeb ready() {
        if (!ready) {
            agentWeb.ready();
            ready = true;
        }
        return this;
    }

    public AgentWeb go(String url) {
        ready();
        agentWeb.webView.loadUrl(url);
        return agentWeb;
    }
}
