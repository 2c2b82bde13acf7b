package com.quavidex.btsmartlight.mesh;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A mesh light (SingleDevice) or group (GroupDevice). toJson/fromJson is the form kept in the
 * "share_btlight" preferences: {"id","name","type":"group"} or {"id","name","type":"single",
 * "uuidHash","modelLow","modelHigh","groups":[one entry per group slot, 0 = empty]}.
 */
public abstract class Device {
    private int mDeviceId;
    private String mName;

    protected Device(int deviceId, String name) {
        mDeviceId = deviceId;
        mName = name;
    }

    public int getDeviceId() {
        return mDeviceId;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    protected abstract void putJson(Map<String, Object> json);

    public String toJson() {
        Map<String, Object> json = new LinkedHashMap<String, Object>();
        json.put("id", mDeviceId);
        json.put("name", mName);
        putJson(json);
        return new JSONObject(json).toString();
    }

    /**
     * Returns null when the text is not a device in the form written by toJson.
     */
    public static Device fromJson(String text) {
        try {
            JSONObject json = new JSONObject(text);
            int id = json.getInt("id");
            String name = json.getString("name");
            if ("group".equals(json.getString("type"))) {
                return new GroupDevice(id, name);
            }
            SingleDevice device = new SingleDevice(id, name, json.getInt("uuidHash"),
                    json.getLong("modelLow"), json.getLong("modelHigh"));
            JSONArray groups = json.getJSONArray("groups");
            device.setNumGroupIndices(groups.length());
            for (int i = 0; i < groups.length(); i++) {
                device.setGroupId(i, groups.getInt(i));
            }
            return device;
        } catch (JSONException e) {
            return null;
        }
    }
}
