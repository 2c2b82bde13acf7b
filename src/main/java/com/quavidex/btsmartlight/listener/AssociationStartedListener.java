/*
 * Marker interface with no methods, taken by DeviceController.associateWithQrCode.
 */
package com.quavidex.btsmartlight.listener;

public interface AssociationStartedListener {
}
