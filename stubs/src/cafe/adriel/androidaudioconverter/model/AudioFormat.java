/*
 * Stand-in for AndroidAudioConverter's AudioFormat (not served): the target format, named by its
 * file extension.
 */
package cafe.adriel.androidaudioconverter.model;

import java.util.Locale;

public enum AudioFormat {
	WAV;

	public String getFormat() { return name().toLowerCase(Locale.ROOT); }
}
