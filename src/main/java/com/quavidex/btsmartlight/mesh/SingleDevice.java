/*
 * One mesh light: its uuid hash, a two-word bitmap of supported models and a fixed-size list of
 * group slots where 0 means empty. The slot count is set by setNumGroupIndices, and setGroupId and
 * setGroupIds only write into existing slots. Light and power state objects are stored as set.
 * putJson writes the fields that Device.fromJson reads back.
 */
package com.quavidex.btsmartlight.mesh;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class SingleDevice extends Device {
    private int mUuidHash;
    private long mModelLow;     // model support bitmap, bit n = model n (0..63)
    private long mModelHigh;    // models 64..127
    private List<Integer> mGroups = new ArrayList<Integer>();   // one entry per group slot, 0 = empty
    private LightState mLightState;
    private PowState mPowState;

    public SingleDevice(int deviceId, String name, int uuidHash, long modelLow, long modelHigh) {
        super(deviceId, name);
        mUuidHash = uuidHash;
        mModelLow = modelLow;
        mModelHigh = modelHigh;
    }

    public int getUuidHash() {
        return mUuidHash;
    }

    public boolean isModelSupported(int modelNo) {
        // Models below 64 use mModelLow, others use mModelHigh at bit modelNo % 64; for example
        // model 70 is bit 6 of mModelHigh. Numbers of 128 and above wrap, so 130 reads bit 2 of
        // mModelHigh.
        long bits = modelNo < 64 ? mModelLow : mModelHigh;
        return ((bits >>> (modelNo % 64)) & 1) != 0;
    }

    /**
     * Stops at the first supported model; with no arguments it returns false.
     */
    public boolean isAnyModelSupported(int... modelNos) {
        for (int modelNo : modelNos) {
            if (isModelSupported(modelNo)) {
                return true;
            }
        }
        return false;
    }

    public void setState(LightState state) {
        mLightState = state;
    }

    public void setState(PowState state) {
        mPowState = state;
    }

    public int getNumGroupIndices() {
        return mGroups.size();
    }

    /**
     * Adds empty slots at the end or drops slots from the end; slots that are kept keep their
     * group ids.
     */
    public void setNumGroupIndices(int num) {
        while (mGroups.size() < num) {
            mGroups.add(0);
        }
        while (mGroups.size() > num) {
            mGroups.remove(mGroups.size() - 1);
        }
    }

    /**
     * index must be below getNumGroupIndices, or List.set throws IndexOutOfBoundsException.
     */
    public void setGroupId(int index, int groupId) {
        mGroups.set(index, groupId);
    }

    /**
     * A copy, one entry per slot.
     */
    public List<Integer> getGroupMembershipValues() {
        return new ArrayList<Integer>(mGroups);
    }

    /**
     * Only the filled slots, in slot order.
     */
    public List<Integer> getGroupMembership() {
        List<Integer> groups = new ArrayList<Integer>();
        for (int groupId : mGroups) {
            if (groupId != 0) {
                groups.add(groupId);
            }
        }
        return groups;
    }

    /**
     * Slots keep their positions, as the group acks set them on the device: ids no longer listed
     * are cleared, and listed ids not yet in a slot take the free slots in order.
     */
    public void setGroupIds(List<Integer> groupIds) {
        // First pass: empty every slot whose id is not in the new list.
        for (int i = 0; i < mGroups.size(); i++) {
            if (!groupIds.contains(mGroups.get(i))) {
                mGroups.set(i, 0);
            }
        }
        // Second pass: put each new id into the lowest empty slot. For example slots [5, 0, 7]
        // with ids [7, 9] become [0, 0, 7] and then [9, 0, 7]. Ids left over once no slot is free
        // are dropped.
        for (Integer groupId : groupIds) {
            int free = mGroups.indexOf(0);
            if (!mGroups.contains(groupId) && free >= 0) {
                mGroups.set(free, groupId);
            }
        }
    }

    /**
     * Keeps the slot count and sets every slot to 0.
     */
    public void clearGroups() {
        for (int i = 0; i < mGroups.size(); i++) {
            mGroups.set(i, 0);
        }
    }

    @Override
    protected void putJson(Map<String, Object> json) {
        json.put("type", "single");
        json.put("uuidHash", mUuidHash);
        json.put("modelLow", mModelLow);
        json.put("modelHigh", mModelHigh);
        // JSONObject turns the list into a JSON array, one entry per slot including empty ones.
        json.put("groups", mGroups);
    }
}
