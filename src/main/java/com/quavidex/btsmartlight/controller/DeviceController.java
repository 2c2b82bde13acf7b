/*
 * Interface for controlling mesh lights and groups: discovering and associating devices, naming,
 * grouping, power and colour, security keys, removal and info queries. Several calls hand back
 * their result through a listener type from the listener package instead of a return value. A
 * selected device id is stored and read through setSelectedDeviceId and getSelectedDeviceId.
 * removeDevice, removeDeviceLocally, getDeviceData, getFwVersion and getVID_PID_VERSION take no
 * device id of their own.
 */
package com.quavidex.btsmartlight.controller;

import com.calterex.mesh.PowerModelApi;
import com.quavidex.btsmartlight.listener.AssociationListener;
import com.quavidex.btsmartlight.listener.AssociationStartedListener;
import com.quavidex.btsmartlight.listener.DataListener;
import com.quavidex.btsmartlight.listener.GroupListener;
import com.quavidex.btsmartlight.listener.InfoListener;
import com.quavidex.btsmartlight.listener.RemovedListener;
import com.quavidex.btsmartlight.mesh.Device;

import java.util.ArrayList;
import java.util.List;

public interface DeviceController {
    void setLocalLightPower(PowerModelApi.PowerState state);

    Device getDevice(int deviceId);

    boolean isAuthRequired();

    void discoverDevices(boolean discover, AssociationListener listener);

    /**
     * The one-argument form returns nothing; the form with a short code returns a boolean.
     */
    void associateDevice(int uuidHash);

    boolean associateDevice(int uuidHash, String shortCode);

    List<Device> getDevices(int... modelIds);

    List<Device> getGroups();

    void setDeviceName(int deviceId, String deviceName);

    void startUITimeOut();

    void stopUITimeOut();

    void getDeviceData(DataListener listener);

    int getSelectedDeviceId();

    void setDeviceGroups(List<Integer> groupIds, GroupListener listener);

    void setLightPower(PowerModelApi.PowerState state);

    /**
     * Only red and green components are passed; there is no blue argument.
     */
    void setLightColor(int red, int green);

    void setSecurity(String networkKey, boolean reset);

    void removeDevice(RemovedListener listener);

    Device addLightGroup(String name);

    void removeDeviceLocally(RemovedListener listener);

    void setSelectedDeviceId(int deviceId);

    void associateWithQrCode(AssociationStartedListener listener);

    ArrayList<String> getModelsLabelSupported(int gattAddr);

    void getFwVersion(InfoListener listener);

    void setAttentionEnabled(boolean enabled);

    void getVID_PID_VERSION(InfoListener listener);

    String getBridgeAddress();

    String getNetworkKeyPhrase();
}
