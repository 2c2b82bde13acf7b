/*
 * Sends the two disconnect-time light settings for a device, auto-off and auto-on, through one
 * model method and reports the outcome to the fragment by MAC address. Each setter calls the model
 * synchronously and picks the fragment's success or failure callback from the boolean result.
 */
package com.quavidex.btsmartlight.presenter;

import android.content.Context;

import com.quavidex.btsmartlight.btlight.BleApiBtLight;
import com.quavidex.btsmartlight.fragment.LightAutoOffDisConnectedFragment;
import com.quavidex.btsmartlight.model.LightAutoOffDisConnectedModel;

public class LightAutoOffDisConnectedPresenter {
	Context mContext;
	LightAutoOffDisConnectedFragment mLightAutoOffDisConnectedFragment;
	LightAutoOffDisConnectedModel mLightAutoOffDisConnectedModel;
	
    public LightAutoOffDisConnectedPresenter(LightAutoOffDisConnectedFragment mLightAutoOffDisConnectedFragment, BleApiBtLight mBleApiBtLight) {
    	this.mLightAutoOffDisConnectedFragment = mLightAutoOffDisConnectedFragment;
    	// The fragment must be attached here, because getActivity() is dereferenced.
    	this.mContext = this.mLightAutoOffDisConnectedFragment.getActivity().getApplicationContext();
    	mLightAutoOffDisConnectedModel = new LightAutoOffDisConnectedModel(mContext, mBleApiBtLight, this);
	}

    

	/**
     * 设置断开连接时自动关灯
     * 
     * @param mac
     * @param onflag
     */
    public void setLightAutoOffDisConnected(String mac, boolean onflag){
    	// The second argument true selects the auto-off setting, and onflag is passed as its
    	// value. setLightAutoOnDisConnected passes false to the same method.
    	boolean state = mLightAutoOffDisConnectedModel.setLightAutoOffDisConnected(mac, true, onflag);
    	if (state)
			mLightAutoOffDisConnectedFragment.setLightAutoOffDisConnectedToDeviceSuccess(mac);
		else
			mLightAutoOffDisConnectedFragment.setLightAutoOffDisConnectedToDeviceFail(mac);
    }



	public void setLightAutoOnDisConnected(String mac, boolean onflag) {
		boolean state = mLightAutoOffDisConnectedModel.setLightAutoOffDisConnected(mac, false, onflag);
    	if (state)
			mLightAutoOffDisConnectedFragment.setLightAutoOnDisConnectedToDeviceSuccess(mac);
		else
			mLightAutoOffDisConnectedFragment.setLightAutoOnDisConnectedToDeviceFail(mac);
	}
}
