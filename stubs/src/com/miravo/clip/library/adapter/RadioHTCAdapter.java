package com.miravo.clip.library.adapter;

/**
 * Plain stand-in for the tuner of the HTC devices: no device FM tuner exists here, so it behaves
 * as the stand-in RadioAdapter.
 */
public class RadioHTCAdapter extends RadioAdapter {
}
