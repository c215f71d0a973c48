/*
 * Holds the single Otto Bus that all callers share.
 */
package com.miletec.app.utils.lib;

import com.squareup.otto.Bus;

public class EventBusProvider {
	private final static Bus BUS = new Bus();

	public static Bus getInstance() {
		return BUS;
	}

	private void BusProvider() {
	}
}
