/*
 * Pairs a device id with groupMembership, a public, initially empty list of Integer values that
 * callers fill directly.
 */
package com.quavidex.btsmartlight.base;

import java.util.ArrayList;

public class GroupList {

    public GroupList(int deviceId) {
        super();
        this.deviceId = deviceId;
    }

    public ArrayList<Integer> groupMembership = new ArrayList<>();
    public int deviceId;
}
