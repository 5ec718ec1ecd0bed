package com.tm.network;

/**
 * The middle generation's name for the network type calls of NetworkTypes.
 */
public final class NetworkTypeResolver {

	private NetworkTypeResolver() {
	}

	public static int getNetworkType() {
		return NetworkTypes.getNetworkType();
	}

	public static NetworkTypes.NetworkClass getNetworkClass(int networkType) {
		return NetworkTypes.getNetworkClass(networkType);
	}
}
