/*
 * Records one scan result's uuid, signal strength and hash along with the time it was last seen.
 * It sorts strongest signal first and counts as valid for five seconds after creation or after the
 * latest updated call.
 */
package com.quavidex.btsmartlight.base;

import java.io.Serializable;

public class ScanConInfo implements Comparable<ScanConInfo>, Serializable {
	private static final long serialVersionUID = -5221866656254289301L;
	public String uuid;
	public int rssi;
	public int uuidHash;
	public long timeStamp;

	private static final long TIME_SCANINFO_VALID = 5000;

	public ScanConInfo(String uuid, int rssi, int uuidHash) {
		super();
		this.uuid = uuid;
		this.rssi = rssi;
		this.uuidHash = uuidHash;
		updated();
	}

	public void updated() {
		this.timeStamp = System.currentTimeMillis();
	}

	// orders by descending signal strength
	@Override
	public int compareTo(ScanConInfo another) {
		// Sorts by descending rssi, so -40 sorts before -70 because -40 > -70 returns -1.
		if (this.rssi > another.rssi) {
			return -1;
		} else if (this.rssi < another.rssi) {
			return 1;
		} else {
			return 0;
		}
	}

	public boolean isInfoValid() {
		long timeCurr = System.currentTimeMillis();
		return ((timeCurr - this.timeStamp) < TIME_SCANINFO_VALID);
	}
}
