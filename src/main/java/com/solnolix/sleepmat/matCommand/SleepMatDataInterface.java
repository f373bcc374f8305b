/*
 * Declares the listener for decoded messages from the mat and the BRE module, with one callback
 * per kind of message. Most callbacks correspond to an M2P code or a B2P response code in
 * CommandDefinition. They pass either parsed values, data objects from matDataObject, or raw
 * strings.
 */
package com.solnolix.sleepmat.matCommand;

import com.solnolix.sleepmat.matDataObject.BPMLog;
import com.solnolix.sleepmat.matDataObject.BreBluetoothInfo;
import com.solnolix.sleepmat.matDataObject.BreSetupConfiguration;
import com.solnolix.sleepmat.matDataObject.BreWifiInfo;
import com.solnolix.sleepmat.matDataObject.MatConfiguration;
import com.solnolix.sleepmat.matDataObject.MatStatus;
import com.solnolix.sleepmat.matDataObject.SleepLog;
import com.solnolix.sleepmat.matDataObject.SoundLog;
import com.solnolix.sleepmat.matDataObject.TemperatureLog;

public interface SleepMatDataInterface {

	void onMatPowerOffStatusReceived();
	/**
	 * Bell and temperature-unit settings arrive as ints, not booleans.
	 */
	void onSleepMatBellTempConfigReceived(int bell, int celsius);
	void onBabyStatusReceived(MatStatus status);
	/**
	 * Delivers the unparsed status text, separate from the MatStatus object passed to
	 * onBabyStatusReceived.
	 */
	void onBabyStatusRawReceived(String statusRaw);
	void onBreathScopeReceived(int brBandWidth);	
	void onTemperatureReceived(float temp);	
	void onMatTypeVersionReceived(int typeId, int version);
	void onMatMcuVersionReceived(String version);	
	void onMatConfigurationReceived(MatConfiguration config);	
	void onSoundLevelReceived(int level);	
	void onBluetoothVersionReceived(int version);	
	void onA2DPStatusReceived(boolean isA2DP);	
	/**
	 * Passes the acknowledged command's id as an int.
	 */
	void onMatAckReceived(int commandId);	
	void onSleepLogReceived(SleepLog sleepLog);
	void onSoundLogReceived(SoundLog soundLog);
	void onTemperatureLogReceived(TemperatureLog temperatureLog);
	void onBPMLogReceived(BPMLog bpmLog);
	/**
	 * Passes the apnea index and length together with the raw sample values.
	 */
	void onApneaLogReceived(int apneaIndex, int apneaLength, int[] apneaRawData);
	void onSleepLogPacketReceived();			
	void onSleepMatTimeReceived(int year, int month, int day, int hour, int minute, int second);	
	void onTiValueReceived(String ti);
	void onSleepMatModelNameReceived(String name);
	void onSleepLogPacketRequested();
	void onMatRequestTimeReceived();
	void onBreFirmwareVersionReceived(String wlanVersion, String btVersion, int btVersionId);
	void onAuthorizeResponseReceived(int result);
	/**
	 * Each config-group response reports a type together with an error code.
	 */
	void onConfigurationResponseReceived(int type, int errorCode);
	void onChangePasswordResponseReceived(int type, int errorCode);
	void onFirmwareUpgradeResponseReceived(int type, int errorCode);
	void onConfigurationCurrentResultReceived(String filename, String wlanVersion, int type, int errorCode);
	void onWLANInquiryResultReceived(BreWifiInfo info);
	void onWLANConnectResponseReceived(int result);
	void onWLANInquiryFinishReceived(int result);
	void onBRESetupResponseReceived(int result);
	void onBRECurrentSetupReceived(BreSetupConfiguration setup);
	void onSetupExitResponseReceived(int result);
	void onBluetoothInquiryResultReceived(BreBluetoothInfo info);
	void onBluetoothInquiryFinishReceived(int count, int result);
	/**
	 * Passes two separate results: the connect outcome and a general result code.
	 */
	void onBluetoothDeviceConnectConfirmReceived(int connectResult, int result);
	void onBluetoothDisconnectIndicationReceived(int result, int deviceType);	
	void onMatStatusIndicationReceived(int type, int value);
}
