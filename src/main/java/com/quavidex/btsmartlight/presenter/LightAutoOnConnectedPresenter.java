/*
 * Sends the two connect-time light settings for a device, auto-on and auto-off, through one model
 * method and reports the outcome to the fragment by MAC address. Each setter blocks on the model
 * call and chooses the fragment's success or failure callback from its boolean result.
 */
package com.quavidex.btsmartlight.presenter;

import android.content.Context;

import com.quavidex.btsmartlight.btlight.BleApiBtLight;
import com.quavidex.btsmartlight.fragment.LightAutoOnConnectedFragment;
import com.quavidex.btsmartlight.model.LightAutoOnConnectedModel;

public class LightAutoOnConnectedPresenter {
	
	
	Context mContext;
	LightAutoOnConnectedFragment mLightAutoOnConnectedFragment;
	LightAutoOnConnectedModel mLightAutoOnConnectedModel;
	
    public LightAutoOnConnectedPresenter(LightAutoOnConnectedFragment mLightAutoOnConnectedFragment, BleApiBtLight mBleApiBtLight) {
    	this.mLightAutoOnConnectedFragment = mLightAutoOnConnectedFragment;
    	// getActivity() is dereferenced here, so the presenter can only be built while the
    	// fragment is attached.
    	this.mContext = this.mLightAutoOnConnectedFragment.getActivity().getApplicationContext();
    	mLightAutoOnConnectedModel = new LightAutoOnConnectedModel(mContext, mBleApiBtLight, this);
	}

    

	/**
     * 设置连接时自动开灯
     * 
     * @param mac
     * @param offflag
     */
    public void setLightAutoOnConnected(String mac, boolean offflag){
    	// The third argument true selects the auto-on setting, and offflag goes along as the
    	// auto-off value. setLightAutoOffConnected passes false instead.
    	boolean state = mLightAutoOnConnectedModel.setLightAutoOnConnected(mac, offflag, true);
    	// The model call returns before this branch runs, so the fragment learns the result on the
    	// caller's thread.
    	if (state)
			mLightAutoOnConnectedFragment.setLightAutoOnConnectedToDeviceSuccess(mac);
		else
			mLightAutoOnConnectedFragment.setLightAutoOnConnectedToDeviceFail(mac);
    }



	public void setLightAutoOffConnected(String mac, boolean offflag) {
		// Same model call as setLightAutoOnConnected, but with false selecting auto-off, so
		// failures report through the auto-off callbacks.
		boolean state = mLightAutoOnConnectedModel.setLightAutoOnConnected(mac, offflag, false);
    	if (state)
			mLightAutoOnConnectedFragment.setLightAutoOffConnectedToDeviceSuccess(mac);
		else
			mLightAutoOnConnectedFragment.setLightAutoOffConnectedToDeviceFail(mac);
	}
}
