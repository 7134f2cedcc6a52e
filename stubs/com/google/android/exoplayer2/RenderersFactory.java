// Stand-in for com.google.android.exoplayer2.RenderersFactory of ExoPlayer 2 (not served): the
// app only hands one to its download tracker, which does not use it.
package com.google.android.exoplayer2;

public interface RenderersFactory {
}
