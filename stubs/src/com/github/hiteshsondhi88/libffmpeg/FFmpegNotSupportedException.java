/* Stand-in for the libffmpeg wrapper's FFmpegNotSupportedException (see FFmpeg). */
package com.github.hiteshsondhi88.libffmpeg;

public class FFmpegNotSupportedException extends Exception {
	public FFmpegNotSupportedException(String message) { super(message); }
}
