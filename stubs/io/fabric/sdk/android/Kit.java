// Stand-in for Fabric's kit type: no Fabric SDK can be had here. Fabric.with takes kits of this type.
package io.fabric.sdk.android;

/**
 * Not generic and declares no abstract methods, unlike Fabric's Kit<Result>.
 */
public abstract class Kit {
}
