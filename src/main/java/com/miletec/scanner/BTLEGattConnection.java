package com.miletec.scanner;

/**
 * Bluetooth LE Gatt Connection
 */

public interface BTLEGattConnection {
}
