// Stand-in for ExoPlayer r1's demo app (not served by any registry): opens its URL as a plain stream.
package com.google.android.exoplayer.demo.player;

import android.content.Context;
import android.net.Uri;

import com.google.android.exoplayer.drm.MediaDrmCallback;

public class DashRendererBuilder extends ExtractorRendererBuilder {

	public DashRendererBuilder(Context context, String userAgent, String url, MediaDrmCallback drmCallback) {
		super(context, userAgent, Uri.parse(url));
	}
}
