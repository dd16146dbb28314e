/*
 * Reports whether any network interface that is up and is not loopback exists. If listing the
 * interfaces throws a SocketException, the stack trace is printed and the result is false.
 */
package com.telremex.betrandpetojagaperasaan;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

public class NetworkChecker {

	/**
	 * True when a network interface other than loopback is up.
	 */
	public static boolean isConnected() {
		try {
			for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				if (networkInterface.isUp() && !networkInterface.isLoopback()) {
					return true;
				}
			}
		} catch (SocketException e) {
			e.printStackTrace();
		}
		return false;
	}
}
