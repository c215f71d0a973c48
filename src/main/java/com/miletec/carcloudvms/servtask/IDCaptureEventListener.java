/*
 * Callback pair reporting that an identifier at an address was captured or released.
 */
package com.miletec.carcloudvms.servtask;

public interface IDCaptureEventListener {
    void onIDCaptured(final String addr, final String name);
    void onIDReleased(final String addr);
}
