/*
 * Holder type passed to SingleDevice.setState; it has no members.
 */
package com.quavidex.btsmartlight.mesh;

public class PowState {
}
