// Stand-in for ExoPlayer r1 (not served by any registry): the type of a caption cue.
package com.google.android.exoplayer.text;

public class Cue {
}
