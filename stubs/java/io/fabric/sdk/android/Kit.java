// Stand-in for Fabric: the base of the kits Fabric.with takes; does nothing.
package io.fabric.sdk.android;

/**
 * Empty, unlike Fabric's Kit, which declares identifier, version and background-work methods.
 */
public abstract class Kit {
}
