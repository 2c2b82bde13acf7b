/*
 * Applies the auto-on-when-connected setting to a light by sending the current time, with both
 * auto flags, in one protocol command. The context and presenter are only stored.
 */
package com.quavidex.btsmartlight.model;

import android.content.Context;

import com.quavidex.btsmartlight.btlight.BleApiBtLight;
import com.quavidex.btsmartlight.presenter.LightAutoOnConnectedPresenter;

import java.util.Calendar;

public class LightAutoOnConnectedModel {
    private static final String TAG = "LightAutoOnConnectedModel";
    Context mContext;
    BleApiBtLight mBleApiBtLight;
    LightAutoOnConnectedPresenter mLightAutoOnConnectedPresenter;

    public LightAutoOnConnectedModel(Context context, BleApiBtLight mBleApiBtLight, LightAutoOnConnectedPresenter lightAutoOnConnectedPresenter) {
        this.mContext = context;
        this.mBleApiBtLight = mBleApiBtLight;
        mLightAutoOnConnectedPresenter = lightAutoOnConnectedPresenter;
    }

    /**
     * Returns true only for result 0. Offflag goes out in the same command, so both flags are
     * written together.
     */
    public boolean setLightAutoOnConnected(String mac, boolean offflag, boolean onflag) {
        int result = mBleApiBtLight.mProtocol.setCurrentTime(mac, Calendar.getInstance(), offflag, onflag);
        return result == 0;
    }
}
