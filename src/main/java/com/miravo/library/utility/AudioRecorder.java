package com.miravo.library.utility;

import android.content.Context;

public class AudioRecorder {
	public static void trimPrivateCache(Context context) { throw new UnsupportedOperationException("pending"); }

	public static void trimSharedCache(Context context) { throw new UnsupportedOperationException("pending"); }
}
