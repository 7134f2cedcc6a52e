// Stand-in for com.google.android.exoplayer2.DefaultRenderersFactory of ExoPlayer 2 (not served).
package com.google.android.exoplayer2;

import android.content.Context;

public class DefaultRenderersFactory implements RenderersFactory {
    public DefaultRenderersFactory(Context context) {
    }
}
