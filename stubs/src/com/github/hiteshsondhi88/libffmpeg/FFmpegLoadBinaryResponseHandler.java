/* Stand-in for the libffmpeg wrapper's FFmpegLoadBinaryResponseHandler (see FFmpeg). */
package com.github.hiteshsondhi88.libffmpeg;

public interface FFmpegLoadBinaryResponseHandler extends ResponseHandler {
	void onSuccess();
	void onFailure();
}
