// Stand-in for ExoPlayer r1's demo app (not served by any registry): a DRM callback with no keys.
package com.google.android.exoplayer.demo;

import com.google.android.exoplayer.drm.MediaDrmCallback;

public class WidevineTestMediaDrmCallback implements MediaDrmCallback {

	public WidevineTestMediaDrmCallback(String contentId, String provider) {
	}
}
