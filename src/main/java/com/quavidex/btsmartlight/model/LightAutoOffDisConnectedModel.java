/*
 * Applies the auto-off-on-disconnect setting to a light by sending the phone's current time, with
 * both auto flags, in one protocol command to the given address. The context and presenter are
 * only stored.
 */
package com.quavidex.btsmartlight.model;

import android.content.Context;

import com.quavidex.btsmartlight.btlight.BleApiBtLight;
import com.quavidex.btsmartlight.presenter.LightAutoOffDisConnectedPresenter;

import java.util.Calendar;

public class LightAutoOffDisConnectedModel {
    private static final String TAG = "LightAutoOffDisConnectedModel";
    Context mContext;
    BleApiBtLight mBleApiBtLight;
    LightAutoOffDisConnectedPresenter mLightAutoOffDisConnectedPresenter;

    public LightAutoOffDisConnectedModel(Context context, BleApiBtLight mBleApiBtLight, LightAutoOffDisConnectedPresenter lightAutoOffDisConnectedPresenter) {
        this.mContext = context;
        this.mBleApiBtLight = mBleApiBtLight;
        mLightAutoOffDisConnectedPresenter = lightAutoOffDisConnectedPresenter;
    }

    /**
     * Returns true only for result 0. The command also carries onflag, so both settings are
     * written together each time.
     */
    public boolean setLightAutoOffDisConnected(String mac, boolean offflag, boolean onflag) {
        int result = mBleApiBtLight.mProtocol.setCurrentTime(mac, Calendar.getInstance(), offflag, onflag);
        return result == 0;
    }
}
