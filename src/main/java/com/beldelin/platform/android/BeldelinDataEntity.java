/*
 * Wraps the data field of a server answer as an unchanging string.
 */
package com.beldelin.platform.android;

public class BeldelinDataEntity {
    private final String data;

    BeldelinDataEntity(String data) {
        this.data = data;
    }

    public String getData() {
        return data;
    }
}
