/*
 * Holds one fixed integer resource identifier as a compile-time constant.
 */
package net.valsarex.onlinegame;

public final class ResourceIds {
	public static final int resourceId = 2131034141;

}
