/*
 * Checked association error; MeshService turns it into handler message 201 with EXPECTEDMESSAGE
 * 101.
 */
package com.calterex.mesh;

final class AssociationFailedException extends Exception {
    AssociationFailedException(String message) {
        super(message);
    }
}
