package com.miravo.clip.library.Ifragment;

/**
 * Marks the audio player bar; MainActivity calls the bar through its own class.
 */
public interface IAudioPlayerBarFragment {
}
