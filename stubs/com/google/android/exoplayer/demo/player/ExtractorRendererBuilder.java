// Stand-in for ExoPlayer r1's demo app (not served by any registry): opens the media of a URI,
// file: and content: through the ContentResolver, http(s): with the user agent.
package com.google.android.exoplayer.demo.player;

import android.content.Context;
import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class ExtractorRendererBuilder implements DemoPlayer.RendererBuilder {
	private final Context context;
	private final String userAgent;
	private final Uri uri;

	public ExtractorRendererBuilder(Context context, String userAgent, Uri uri) {
		this.context = context;
		this.userAgent = userAgent;
		this.uri = uri;
	}

	@Override
	public InputStream open() throws IOException {
		String scheme = uri.getScheme();
		if ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)) {
			HttpURLConnection connection = (HttpURLConnection) new URL(uri.toString()).openConnection();
			connection.setRequestProperty("User-Agent", userAgent);
			return connection.getInputStream();
		}
		InputStream stream = context.getContentResolver().openInputStream(uri);
		if (stream == null) {
			throw new IOException("Cannot open " + uri);
		}
		return stream;
	}
}
