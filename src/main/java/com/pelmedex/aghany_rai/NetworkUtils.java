/*
 * Reports only whether an interface is up, not whether any host can be reached.
 */
package com.pelmedex.aghany_rai;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

/**
 * Network helpers.
 */
public class NetworkUtils {
	/**
	 * @return true when a network interface other than loopback is up
	 */
	public static boolean isConnected() {
		// A SocketException from listing the interfaces, or from isUp, ends the scan with false.
		try {
			for (NetworkInterface network : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				if (network.isUp() && !network.isLoopback()) {
					return true;
				}
			}
		} catch (SocketException e) {
			// no interfaces to be read, so not connected
		}
		return false;
	}
}
