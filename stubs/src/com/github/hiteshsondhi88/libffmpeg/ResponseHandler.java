/* Stand-in for the libffmpeg wrapper's ResponseHandler (see FFmpeg). */
package com.github.hiteshsondhi88.libffmpeg;

public interface ResponseHandler {
	void onStart();
	void onFinish();
}
