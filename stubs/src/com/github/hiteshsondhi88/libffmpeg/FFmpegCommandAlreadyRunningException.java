/* Stand-in for the libffmpeg wrapper's FFmpegCommandAlreadyRunningException (see FFmpeg). */
package com.github.hiteshsondhi88.libffmpeg;

public class FFmpegCommandAlreadyRunningException extends Exception {
	public FFmpegCommandAlreadyRunningException(String message) { super(message); }
}
