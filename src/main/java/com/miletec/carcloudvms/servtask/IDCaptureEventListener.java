package com.miletec.carcloudvms.servtask;

public interface IDCaptureEventListener {
    void onIDCaptured(final String tsid, final String sink);
    void onIDReleased(final String sink);
}
