/*
 * A mesh group that carries only an id and a name and serialises with type "group".
 */
package com.quavidex.btsmartlight.mesh;

import java.util.Map;

public class GroupDevice extends Device {

    public GroupDevice(int deviceId, String name) {
        super(deviceId, name);
    }

    @Override
    protected void putJson(Map<String, Object> json) {
        json.put("type", "group");
    }
}
