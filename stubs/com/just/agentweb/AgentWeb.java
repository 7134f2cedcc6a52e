// Stand-in for AgentWeb (com.just.agentweb), which no registry serves: a framework WebView put
// into a parent layout under a thin progress line, with the page's settings and clients, a
// main-frame error page, links of other schemes held back, back through the history, and teardown.
package com.just.agentweb;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;

public class AgentWeb {
    public enum SecurityType {
        // The checks of old WebViews (before API 17, JavaScript interfaces); none apply on newer ones.
        DEFAULT_CHECK, STRICT_CHECK
    }

    final Activity activity;
    final ViewGroup parent;
    final WebView webView;
    final ProgressBar indicator;
    final AgentBuilder builder;
    View errorView;

    public static AgentBuilder with(Fragment fragment) {
        return new AgentBuilder(fragment.getActivity());
    }

    AgentWeb(AgentBuilder builder) {
        this.builder = builder;
        activity = builder.activity;
        parent = builder.parent;
        indicator = new ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal);
        indicator.setMax(100);
        indicator.setProgressTintList(ColorStateList.valueOf(builder.indicatorColor));
        int height = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, builder.indicatorHeightDp,
                activity.getResources().getDisplayMetrics()));
        // The progress line and the WebView are added straight to the parent as two siblings, so
        // the parent's own layout places them (a vertical LinearLayout stacks them, a FrameLayout
        // overlaps them), unlike AgentWeb, which wraps both in a frame layout of its own.
        parent.addView(indicator, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
        webView = new WebView(activity);
        parent.addView(webView, builder.layoutParams);
    }

    void ready() {
        // Settings here only capture the WebView's WebSettings object and change nothing in it, so
        // JavaScript stays off as the framework leaves it; AgentWeb's AbsAgentWebSettings turns
        // JavaScript and other defaults on, and AgentWeb falls back to its own settings when none
        // are given.
        if (builder.settings instanceof AbsAgentWebSettings) {
            ((AbsAgentWebSettings) builder.settings).toSetting(webView);
            ((AbsAgentWebSettings) builder.settings).bindAgentWebSupport(this);
            ((AbsAgentWebSettings) builder.settings).setDownloader(webView, (url, userAgent, disposition, mimeType, length) ->
                    activity.startActivity(new android.content.Intent(android.content.Intent.ACTION_VIEW, android.net.Uri.parse(url))));
        }
        webView.setWebViewClient(new DefaultWebClient(this, builder.webViewClient));
        WebChromeClient chromeClient = builder.webChromeClient != null ? builder.webChromeClient : new WebChromeClient();
        chromeClient.agentWeb = this;
        webView.setWebChromeClient(chromeClient);
    }

    void setProgress(int progress) {
        indicator.setProgress(progress);
        indicator.setVisibility(progress < 100 ? View.VISIBLE : View.GONE);
    }

    /** Swaps the WebView for the error layout (true) or back (false). */
    void showError(boolean show) {
        if (show && errorView == null) {
            errorView = activity.getLayoutInflater().inflate(builder.errorLayout, parent, false);
            parent.addView(errorView);
            View retry = builder.errorClickId == -1 ? null : errorView.findViewById(builder.errorClickId);
            if (retry != null) {
                retry.setOnClickListener(v -> webView.reload());
            }
        }
        if (errorView != null) {
            errorView.setVisibility(show ? View.VISIBLE : View.GONE);
            webView.setVisibility(show ? View.GONE : View.VISIBLE);
        }
    }

    public WebCreator getWebCreator() {
        return () -> webView;
    }

    public IAgentWebSettings getAgentWebSettings() {
        return builder.settings;
    }

    public WebLifeCycle getWebLifeCycle() {
        return () -> {
            webView.stopLoading();
            parent.removeView(webView);
            webView.destroy();
        };
    }

    /** Goes one page back when the history allows; false when it does not. */
    public boolean back() {
        if (webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return false;
    }

    public static class AgentBuilder {
        final Activity activity;
        ViewGroup parent;
        ViewGroup.LayoutParams layoutParams;
        int indicatorColor;
        int indicatorHeightDp;
        IAgentWebSettings settings;
        WebViewClient webViewClient;
        WebChromeClient webChromeClient;
        SecurityType securityType = SecurityType.DEFAULT_CHECK;
        AgentWebUIControllerImplBase uiController;
        int errorLayout;
        int errorClickId = -1;
        DefaultWebClient.OpenOtherPageWays openOtherPageWays = DefaultWebClient.OpenOtherPageWays.ASK;
        boolean interceptUnknownUrl;

        AgentBuilder(Activity activity) {
            this.activity = activity;
        }

        public AgentBuilder setAgentWebParent(ViewGroup parent, ViewGroup.LayoutParams layoutParams) {
            this.parent = parent;
            this.layoutParams = layoutParams;
            return this;
        }

        /** The progress line: its colour and its height in dp. */
        public AgentBuilder useDefaultIndicator(int color, int heightDp) {
            indicatorColor = color;
            indicatorHeightDp = heightDp;
            return this;
        }

        public AgentBuilder setAgentWebWebSettings(IAgentWebSettings settings) {
            this.settings = settings;
            return this;
        }

        public AgentBuilder setWebViewClient(WebViewClient client) {
            webViewClient = client;
            return this;
        }

        public AgentBuilder setWebChromeClient(WebChromeClient client) {
            webChromeClient = client;
            return this;
        }

        public AgentBuilder setSecurityType(SecurityType type) {
            securityType = type;
            return this;
        }

        public AgentBuilder setAgentWebUIController(AgentWebUIControllerImplBase controller) {
            uiController = controller;
            return this;
        }

        /** The layout shown when the page cannot be loaded, and the id in it that reloads (-1: none). */
        public AgentBuilder setMainFrameErrorView(int layout, int clickId) {
            errorLayout = layout;
            errorClickId = clickId;
            return this;
        }

        public AgentBuilder setOpenOtherPageWays(DefaultWebClient.OpenOtherPageWays ways) {
            openOtherPageWays = ways;
            return this;
        }

        /** Links of schemes the WebView cannot show are handled by openOtherPageWays, not loaded. */
        public AgentBuilder interceptUnkownUrl() {
            interceptUnknownUrl = true;
            return this;
        }

        public PreAgentWeb createAgentWeb() {
            return new PreAgentWeb(new AgentWeb(this));
        }
    }
}
