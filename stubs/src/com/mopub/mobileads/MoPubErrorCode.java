// Stand-in for MoPub's MoPubErrorCode (see MoPub): the stand-in ads only ever answer NO_FILL.
package com.mopub.mobileads;

public enum MoPubErrorCode {
	NO_FILL
}
