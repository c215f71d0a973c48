/*
 * Defines six distinct lowercase string keys naming device kinds, split into tag and OBD variants.
 */
package com.miletec.app;

public class CZDeviceTypes {
	public static final String BT_TAG = "bt-tag";
	public static final String BT_OBD = "bt-obd";
	public static final String BT_TEMP_OBD = "bt-tmp-obd";
	public static final String WS_OBD= "ws-obd";
	public static final String MANUAL_TAG="manual-tag";
	public static final String DUAL_OBD="dual-obd";
}
