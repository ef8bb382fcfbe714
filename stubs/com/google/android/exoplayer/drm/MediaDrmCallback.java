// Stand-in for ExoPlayer r1 (not served by any registry): the type of a DRM callback; this stand-in plays no protected media.
package com.google.android.exoplayer.drm;

public interface MediaDrmCallback {
}
