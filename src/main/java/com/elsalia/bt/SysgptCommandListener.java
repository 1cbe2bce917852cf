/*
 * Receiver interface for values decoded from controller traffic. It covers device and switch
 * status, protocol and firmware versions, motors, generator, battery, lights, tanks, warnings,
 * floor-plan data and system-busy events. Each method returns void, so an implementation only
 * reacts to the value it is handed, either as a single byte, a number, flags or the raw byte
 * array, and cannot send anything back through these calls.
 */
package com.elsalia.bt;

public interface SysgptCommandListener
{
    void updateDeviceState(byte[] byState);

    void updateProtocolVersion(short shVersion);

    void updateStopMotorState();

    void updateMotorState(byte byMotorBitmap);

    void updateFirmwareVersion(String strVersion);

    void updateWarningDialog(byte byType, boolean bShow, int nArg);

    void updateWarningState(byte byState);

    void updateExtDeviceInformat(byte[] byInfo);

    void updateFloorPlan(byte[] bFloorPlanData);

    void updateAlarmInput(byte byInput);

    void updateSystemBusy();

    void updateOverBatteryLevel(byte byPecent);

    void updateOverBatteryCurrentMessage(byte byMsg);

    void updateOverCurrentState(byte[] byState);

    void updateLightState(boolean mbWaterLight, boolean mbBaseLight,
                          boolean mbCeWhiteLight, boolean mbInNullLight,
                          boolean mbWallLight, int mnNullLightType);

    void updateBaseLight(boolean mbCeWhiteLight, boolean mbInNullLight,
                         boolean mbWallLight);

    void updateWaterState(boolean mbWaterLight, int mnNullLightType);

    void updateBattaryState(float mfBattary);

    void updateAwingMotorState(byte[] byState);

    void updateTrigger(byte byID, byte byData);

    void updateSwitchState(byte byID, byte byData);

    void updateGenerator(boolean runState, int state);

    void updateGeneratorUsageHour(float hours);

    void updateAutoGeneratorState(byte autoGeneratorState);

    void uppdateUnMessage(byte message);

    void updateGeneratorFault1(byte fault1);

    void updateGeneratorFault2(byte fault2);

    void updateSlideMotorStatus(byte[] data);

    void updateTriggerErrorMsg(int triid);

    void updateTankAdj(byte[] tankdata);

    void updateTankState(byte tankid, byte value);

    void updateTravelLock(int travelLata);

    void updateTravelLockOff();

    void updateBcmstate();
}
