// Stand-in for ExoPlayer r1's demo app (not served by any registry): opens its URL as a plain stream.
package com.google.android.exoplayer.demo.player;

import android.content.Context;
import android.net.Uri;

public class HlsRendererBuilder extends ExtractorRendererBuilder {

	public HlsRendererBuilder(Context context, String userAgent, String url) {
		super(context, userAgent, Uri.parse(url));
	}
}
