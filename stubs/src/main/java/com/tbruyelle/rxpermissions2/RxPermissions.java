// Stands in for the RxPermissions library (com.tbruyelle.rxpermissions2, Activity constructor), which is
// not served here: a small replacement written from its caller in this project
// (DeviceConnectFragment.getPermissions).
package com.tbruyelle.rxpermissions2;

import android.app.Activity;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.List;

import io.reactivex.Observable;

public class RxPermissions {

    private static final int REQUEST_CODE = 42;

    private final Activity mActivity;

    public RxPermissions(Activity activity) {
        mActivity = activity;
    }

    /**
     * On subscribe: one item per permission, in order, from the activity's grant state at that
     * moment; the ones not granted are then asked for from the system. The answer to that request
     * is not waited for: a later call sees it.
     */
    public Observable<Permission> requestEach(final String... permissions) {
        return Observable.defer(() -> {
            List<Permission> result = new ArrayList<>();
            List<String> missing = new ArrayList<>();
            for (String name : permissions) {
                boolean granted = mActivity.checkSelfPermission(name) == PackageManager.PERMISSION_GRANTED;
                if (!granted) {
                    missing.add(name);
                }
                result.add(new Permission(name, granted,
                        !granted && mActivity.shouldShowRequestPermissionRationale(name)));
            }
            if (!missing.isEmpty()) {
                mActivity.requestPermissions(missing.toArray(new String[0]), REQUEST_CODE);
            }
            return Observable.fromIterable(result);
        });
    }
}
