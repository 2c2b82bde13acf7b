/*
 * Holds a light's stored settings and passes them between Android components as a Parcelable: MAC
 * address, mesh number, name, open, close and profile values, and xy, brightness and rgb strings.
 * setProfile also drives behaviour. Choosing profile 0 with a protocol starts an RxJava timer that
 * sends the next colour from sevenColor to the device every second, and every call stops the
 * previous timer first. The Parcel constructor and writeToParcel must keep the same field order.
 */
package com.quavidex.btsmartlight.base;

import android.os.Parcel;
import android.os.Parcelable;

import com.quavidex.btsmartlight.btlight.ProtocolBtLight;
import com.quavidex.btsmartlight.utils.TextUtil;

import io.reactivex.Flowable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;

import java.util.concurrent.TimeUnit;

public class DeviceInfo implements Parcelable {

    private String mac;
    private int mesh;
    private String name;
    private int open;
    private int close;
    private int profile;
    private String xy;
    private String bright;
    private String rgb;

    /**
     * Seven colours as six-digit RRGGBB hex strings. accept splits each one into three
     * two-character channels, so every entry needs exactly six hex digits.
     */
    private String[] sevenColor = new String[]{
            "FFFF00",
            "FE0100",
            "0001FE",
            "00FF01",
            "00FFFF",
            "FF01FD",
            "FF6700"
    };
    /**
     * The running colour-cycle subscription. It is not written to the parcel, so a copy created
     * from a parcel has no cycle running.
     */
    private Disposable subscribe;

    /**
     * Reads fields in exactly the order writeToParcel writes them. Reordering either side would
     * assign every later field the wrong value.
     */
    protected DeviceInfo(Parcel in) {
        mac = in.readString();
        mesh = in.readInt();
        name = in.readString();
        open = in.readInt();
        close = in.readInt();
        profile = in.readInt();
        xy = in.readString();
        bright = in.readString();
        rgb = in.readString();
        sevenColor = in.createStringArray();
    }

    public static final Creator<DeviceInfo> CREATOR = new Creator<DeviceInfo>() {
        @Override
        public DeviceInfo createFromParcel(Parcel in) {
            return new DeviceInfo(in);
        }

        @Override
        public DeviceInfo[] newArray(int size) {
            return new DeviceInfo[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Leaves sevenColor at its built-in seven entries and subscribe as null.
     */
    public DeviceInfo(String mac, int mesh, String name, int open, int close, int profile, String xy,
                      String bright, String rgb) {
        super();
        this.mac = mac;
        this.mesh = mesh;
        this.name = name;
        this.open = open;
        this.close = close;
        this.profile = profile;
        this.xy = xy;
        this.bright = bright;
        this.rgb = rgb;
    }

    @Override
    public String toString() {
        return "DeviceInfo [mac=" + mac + ", mesh=" + mesh + ", name=" + name + ", open=" + open + ", close=" + close
                + ", profile=" + profile + ", xy=" + xy + ", bright=" + bright + ", bgr=" + rgb + "]";
    }

    public String getMac() {
        return mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public int getMesh() {
        return mesh;
    }

    public void setMesh(int mesh) {
        this.mesh = mesh;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getOpen() {
        return open;
    }

    public void setOpen(int open) {
        this.open = open;
    }

    public int getClose() {
        return close;
    }

    public void setClose(int close) {
        this.close = close;
    }

    public int getProfile() {
        return profile;
    }

    // profile 0 cycles through the seven colours once per second
    public void setProfile(int profile, ProtocolBtLight mProtocol) {

        this.profile = profile;
        // Disposing first keeps at most one timer active per object, so a call with any non-zero
        // profile simply stops the cycle.
        if (null != subscribe) {
            subscribe.dispose();
            subscribe = null;
        }
        // With a null protocol, profile 0 is stored but no timer starts.
        if (profile == 0) {
            if (null != mProtocol) {
                // Flowable.interval emits first after one second and then every second, and
                // observeOn moves each write onto the Android main thread.
                subscribe = Flowable.interval(1000, TimeUnit.MILLISECONDS)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Consumer<Long>() {
                            int progress = 0;
                            int[] pre = new int[]{
                                    100,
                                    90,
                                    80,
                                    75,
                                    70,
                                    65,
                                    60,
                                    55,
                                    50,
                                    45,
                                    40,
                                    35,
                                    30,
                                    20,
                                    10,
                                    5,
                                    5,
                                    5,
                                    10,
                                    20,
                                    30,
                                    35,
                                    40,
                                    45,
                                    50,
                                    55,
                                    60,
                                    65,
                                    70,
                                    75,
                                    80,
                                    90,
                                    100};

                            @Override
                            public void accept(Long aLong) throws Exception {
                                // For FF6700 this gives r=FF, g=67 and b=00. Each channel goes
                                // through color at 100 percent and then stringToByte, and the
                                // fourth byte sent is always 00.
                                String r = sevenColor[progress].substring(0, 2);
                                String g = sevenColor[progress].substring(2, 4);
                                String b = sevenColor[progress].substring(4, 6);
                                mProtocol.writeDataDirect(mac,
                                        TextUtil.stringToByte(color(r, 100)),
                                        TextUtil.stringToByte(color(g, 100)),
                                        TextUtil.stringToByte(color(b, 100)),
                                        TextUtil.stringToByte("00"));
                                // Wraps to 0 after the last entry, so the colours repeat in a
                                // cycle of seven seconds.
                                progress++;
                                if (progress > sevenColor.length - 1) {
                                    progress = 0;
                                }
                            }
                        });
            }
        }
    }

    // scales a two-digit hex channel value by the given percentage
    private String color(String color, int percent) {
        // Parses the channel as base 16, scales it by percent/100 and truncates the result. For
        // example, FE at 50 gives 254 × 0.5 = 127, returned as 7f. The output is lower-case and
        // has no leading zero.
        int channel = Integer.parseInt(color, 16);
        int res = (int) (channel * (percent / 100.0f));
        return Integer.toHexString(res);
    }

    public String getXy() {
        return xy;
    }

    public void setXy(String xy) {
        this.xy = xy;
    }

    public String getBright() {
        return bright;
    }

    public void setBright(String bright) {
        this.bright = bright;
    }

    public String getRgb() {
        return rgb;
    }

    public void setRgb(String rgb) {
        this.rgb = rgb;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(mac);
        parcel.writeInt(mesh);
        parcel.writeString(name);
        parcel.writeInt(open);
        parcel.writeInt(close);
        parcel.writeInt(profile);
        parcel.writeString(xy);
        parcel.writeString(bright);
        parcel.writeString(rgb);
        parcel.writeStringArray(sevenColor);
    }
}
