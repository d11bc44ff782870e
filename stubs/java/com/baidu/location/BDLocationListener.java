package com.baidu.location;

/**
 * Stand-in for Baidu's location listener: not the real SDK.
 */
public interface BDLocationListener {

	void onReceiveLocation(BDLocation location);
}
