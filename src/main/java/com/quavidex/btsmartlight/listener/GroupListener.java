/*
 * Reports a device's group update outcome together with a message.
 */
package com.quavidex.btsmartlight.listener;

public interface GroupListener {
    void groupsUpdated(int deviceId, boolean success, String message);
}
