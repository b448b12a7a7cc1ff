// Stand-in for MoPub's SdkConfiguration (see MoPub): nothing is configured, as no ad is served.
package com.mopub.common;

public class SdkConfiguration {
	public static class Builder {
		public Builder(String adUnitId) { }

		public SdkConfiguration build() { return new SdkConfiguration(); }
	}
}
