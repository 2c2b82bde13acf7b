/*
 * Holds one scan result in mutable public fields. Sorting a list of them puts the strongest signal
 * first.
 */
package com.quavidex.btsmartlight.base;

public class ScanInfo implements Comparable<ScanInfo> {
    public String name;
    public String address;
    public int rssi;

    public ScanInfo(String name, String address, int rssi) {
        this.name = name;
        this.address = address;
        this.rssi = rssi;
    }

    // orders by descending signal strength, like ScanConInfo
    @Override
    public int compareTo(ScanInfo another) {
        // Compares the other rssi against this one, which reverses the natural order: rssi -40
        // sorts before -70.
        return Integer.compare(another.rssi, rssi);
    }
}
