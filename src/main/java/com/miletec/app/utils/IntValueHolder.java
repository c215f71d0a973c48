/*
 * A mutable int box whose value is read with value and replaced with set.
 */
package com.miletec.app.utils;

public class IntValueHolder {
    private int _value;

    public IntValueHolder(int value) {
        _value = value;
    }

    public void set(int value) {
        _value = value;
    }

    public int value() {
        return _value;
    }
}
