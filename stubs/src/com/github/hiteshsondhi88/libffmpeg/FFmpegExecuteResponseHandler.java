/* Stand-in for the libffmpeg wrapper's FFmpegExecuteResponseHandler (see FFmpeg). */
package com.github.hiteshsondhi88.libffmpeg;

public interface FFmpegExecuteResponseHandler extends ResponseHandler {
	void onSuccess(String message);
	void onProgress(String message);
	void onFailure(String message);
}
