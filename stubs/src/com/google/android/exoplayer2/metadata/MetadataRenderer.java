// Stand-in for ExoPlayer r2.4's MetadataRenderer: only its Output listener.
package com.google.android.exoplayer2.metadata;

public final class MetadataRenderer {
	public interface Output {
		void onMetadata(Metadata metadata);
	}
}
