package com.tm.network;

/**
 * Code, display name and generation class of one network type.
 */
public class NetworkTypeInfo {

	private final int value;
	private final String name;
	private final NetworkTypes.NetworkClass networkClass;

	public NetworkTypeInfo(int value, String name, NetworkTypes.NetworkClass networkClass) {
		this.value = value;
		this.name = name;
		this.networkClass = networkClass;
	}

	public int getValue() {
		return value;
	}

	public String getName() {
		return name;
	}

	public NetworkTypes.NetworkClass getNetworkClass() {
		return networkClass;
	}
}
