/*
 * Keeps a scanning flag in a shared instance that getInstance creates on its first call. The
 * public constructors still allow separate instances, each with its own independent flag.
 */
package com.pellalia.petzl.objects;

public class BleConnectionManager {

    /* Attributes */

    // Singleton
    private static BleConnectionManager instance;

    private boolean isScanning;

    public BleConnectionManager() {
    }

    public BleConnectionManager(boolean isScanning) {
        this.isScanning = isScanning;
    }

    /* Accessors */

    public static BleConnectionManager getInstance() {
        if (instance == null) {
            instance = new BleConnectionManager();
        }
        return instance;
    }

    public boolean isScanning() {
        return this.isScanning;
    }

    public void setIsScanning(boolean isScanning) {
        this.isScanning = isScanning;
    }
}
