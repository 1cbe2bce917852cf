/*
 * Callbacks DCControl raises for scan results, controller connection changes and floor-plan
 * requests identified by client index.
 */
package com.elsalia.bt;

import android.bluetooth.BluetoothDevice;

public interface DCListener
{
    void AddDevice(BluetoothDevice device, int rssi, byte[] scanRecord);

    void DeviceConnected();

    void DeviceDisConnected();

    void sendFloorPlan(int nClient);

    void sendFloorPlanGUID(int nClient);

    void sendFloorPlanNew(int nClient);
}
