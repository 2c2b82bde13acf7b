/*
 * Discovery and association callbacks: new device UUIDs with signal strength, progress messages
 * and the outcome.
 */
package com.quavidex.btsmartlight.listener;

import java.util.UUID;

public interface AssociationListener {
    void newUuid(UUID uuid, int uuidHash, int rssi);

    void deviceAssociated(boolean success);

    void associationProgress(int progress, String message);
}
