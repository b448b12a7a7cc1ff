package com.miravo.library.utility;

public class NetworkStatusMonitor {
	public static NetworkStatusMonitor getInstance() { throw new UnsupportedOperationException("pending"); }

	public void startMonitoring(String statusURL) { throw new UnsupportedOperationException("pending"); }

	public void stopMonitoring() { throw new UnsupportedOperationException("pending"); }
}
