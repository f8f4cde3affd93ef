package com.pellalia.petzl.objects;

/**
 * Holds one process-wide scanning flag.
 */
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

    /**
     * Reads the singleton's field, not this object's. It throws NullPointerException if
     * getInstance() has never run, and a flag passed to the constructor is not what it returns.
     */
    public boolean isScanning() {
        return instance.isScanning;
    }

    public void setIsScanning(boolean isScanning) {
        // Writes to the singleton, whichever instance it is called on.
        instance.isScanning = isScanning;
    }
}
