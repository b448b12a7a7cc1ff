/*
 * Connection rating; NetworkStatusMonitor stores only POOR, AVERAGE or GOOD.
 */
package com.miravo.library.utility;

public enum NetworkStatus {
	UNKNOWN, POOR, AVERAGE, GOOD
}
