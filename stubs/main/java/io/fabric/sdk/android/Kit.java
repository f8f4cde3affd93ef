package io.fabric.sdk.android;

/**
 * Stand-in for a Fabric kit: the type that Fabric.with takes.
 */
public abstract class Kit {
}
