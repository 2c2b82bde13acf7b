/*
 * Keeps mesh lights and groups in two TreeMaps keyed by device id, so each list comes out in
 * ascending id order. The list getters return new lists that hold the same Device objects.
 */
package com.quavidex.btsmartlight.mesh;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Mesh lights and groups by id, each kind listed in id order.
 */
public class DeviceStore {
    private Map<Integer, SingleDevice> mSingleDevices = new TreeMap<Integer, SingleDevice>();
    private Map<Integer, GroupDevice> mGroups = new TreeMap<Integer, GroupDevice>();

    /**
     * Lights are checked before groups, so if the same id is in both maps the light is returned;
     * null if the id is in neither.
     */
    public Device getDevice(int id) {
        Device device = mSingleDevices.get(id);
        return device != null ? device : mGroups.get(id);
    }

    public SingleDevice getSingleDevice(int id) {
        return mSingleDevices.get(id);
    }

    /**
     * Replaces any light that already has the same id.
     */
    public void addSingleDevice(SingleDevice device) {
        mSingleDevices.put(device.getDeviceId(), device);
    }

    public void addGroupDevice(GroupDevice group) {
        mGroups.put(group.getDeviceId(), group);
    }

    /**
     * Removes the id from both maps; unknown ids are ignored.
     */
    public void removeDevice(int id) {
        mSingleDevices.remove(id);
        mGroups.remove(id);
    }

    public List<Device> getAllSingleDevices() {
        return new ArrayList<Device>(mSingleDevices.values());
    }

    public List<Device> getAllGroups() {
        return new ArrayList<Device>(mGroups.values());
    }

    /**
     * All lights in id order, then all groups in id order; for example lights 3 and 8 with group 5
     * give [3, 8, 5].
     */
    public List<Device> getAllDevices() {
        List<Device> devices = getAllSingleDevices();
        devices.addAll(mGroups.values());
        return devices;
    }

    /**
     * Unknown ids are ignored.
     */
    public void updateDeviceName(int id, String name) {
        Device device = getDevice(id);
        if (device != null) {
            device.setName(name);
        }
    }
}
