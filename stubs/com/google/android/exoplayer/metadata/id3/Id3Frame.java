// Stand-in for ExoPlayer r1 (not served by any registry): the type of an ID3 metadata frame.
package com.google.android.exoplayer.metadata.id3;

public abstract class Id3Frame {
}
