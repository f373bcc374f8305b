/*
 * Acts as the single front end between an app and a sleep mat. It picks a classic Bluetooth or BRE
 * connection, sends commands built by CommandCreator through it, and receives raw packets that it
 * both passes to the connection listener and feeds to a DataParser. The parser calls back into
 * this same object through the data interface, and nearly every callback is relayed to the app's
 * listener, posted to the UI thread when the stored context is an Activity. A few callbacks also
 * keep state here: the mat's reported date for date-based sleep-log requests, the offset and
 * length of the last sleep-log chunk for retries, and a queue of apnea and movement logs filled
 * from sequenced samples and saved as JSON files. Callers get the instance through getSleepMat,
 * set listeners, and call startSleepMat before any request method, since those write to the
 * connection without checking it.
 */
package com.solnolix.sleepmat;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import com.solnolix.sleepmat.matCommand.CommandCreator;
import com.solnolix.sleepmat.matCommand.DataParser;
import com.solnolix.sleepmat.matCommand.SleepMatDataInterface;
import com.solnolix.sleepmat.matConnection.MatBre;
import com.solnolix.sleepmat.matConnection.MatClassicBT;
import com.solnolix.sleepmat.matConnection.MatConnection;
import com.solnolix.sleepmat.matConnection.MatConnectionBreMode;
import com.solnolix.sleepmat.matConnection.MatConnectionMode;
import com.solnolix.sleepmat.matConnection.MatConnectionState;
import com.solnolix.sleepmat.matConnection.SleepMatConnectionInterface;
import com.solnolix.sleepmat.matDataObject.ApneaLog;
import com.solnolix.sleepmat.matDataObject.BPMLog;
import com.solnolix.sleepmat.matDataObject.BreBluetoothInfo;
import com.solnolix.sleepmat.matDataObject.BreSetupConfiguration;
import com.solnolix.sleepmat.matDataObject.BreWifiInfo;
import com.solnolix.sleepmat.matDataObject.MatBabyStatus;
import com.solnolix.sleepmat.matDataObject.MatConfiguration;
import com.solnolix.sleepmat.matDataObject.MatStatus;
import com.solnolix.sleepmat.matDataObject.SleepLog;
import com.solnolix.sleepmat.matDataObject.SleepLogRaw;
import com.solnolix.sleepmat.matDataObject.SleepLogRawCache;
import com.solnolix.sleepmat.matDataObject.SoundLog;
import com.solnolix.sleepmat.matDataObject.TemperatureLog;
import com.solnolix.sleepmat.util.FileLog;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

/**
 * Implements both listener interfaces so that the connection layer and the parser report into one
 * object; one static instance is kept, together with the static context that every relay checks
 * before posting to the UI thread.
 */
public class SleepMat implements SleepMatConnectionInterface, SleepMatDataInterface {

	public static volatile String brandName = "SafeToSleep";
	/**
	 * Sent by requestConnectAuthorize, so it must be set before that call.
	 */
	public static volatile String breConnectPassword;
	/**
	 * Sent by requestConfigStart as it stands at call time.
	 */
	public static volatile String breConfigPassword;
	/**
	 * Must be non-null before startSleepMat(MAT_BRE), which otherwise returns false without
	 * creating a connection.
	 */
	public static volatile String breUID;
	public static volatile int connectingMatVersion = 11;

	/**
	 * Static, and overwritten by every constructor call; each relay tests whether it is an
	 * Activity to decide between runOnUiThread and a direct call.
	 */
	static volatile Context context;
	/**
	 * Set only when getSleepMat first creates the instance; clearCache is static and reads its
	 * storage path from this.
	 */
	public static Context sdk_context;
	static volatile SleepMat sleepMat;

	/**
	 * Target recorded by connectDevice; startSleepMat clears both fields in classic mode so a
	 * previous mat is not reused.
	 */
	public static volatile BluetoothDevice connectingDevice;
	public static volatile String connectingMacAddress;

	DataParser dataParser;
	MatConnection matConnection;
	/**
	 * Listeners set by the app; while one is null, the relays drop the events meant for it.
	 */
	SleepMatConnectionInterface sleepMatConnectionInterface;
	SleepMatDataInterface sleepMatDataInterface;

	/**
	 * Chunk length for full-size sleep-log requests: each asks for 91 units from an offset.
	 */
	int bluetoothDataTransferSize = 91;
	/**
	 * Bit mask of the day being fetched, 1 << daysAgo; 0 means no transfer is in progress, and it
	 * is reset when a log arrives, on disconnect and on connection failure.
	 */
	int sleepLogRequestingDay = 0;
	/**
	 * Offset and length of the most recent sleep-log request, replayed by rerequestSleepLogPacket.
	 */
	int lastOffset = 0;
	int lastLength = 0;

	String sdkVersion = "2.1.0";

	/**
	 * Apnea and movement recordings still being filled; a log is removed once it is full and
	 * saved.
	 */
	private ArrayList<ApneaLog> apneaLogList = new ArrayList<ApneaLog>();
	/**
	 * Off by default; only setApneaLog changes it.
	 */
	private boolean apneaLogOn = false;
	/**
	 * Previous baby status, so a new log starts only on a change into apnea or moving.
	 */
	private MatBabyStatus lastStatus = MatBabyStatus.BABY_STATUS_DEFAULT;
	/**
	 * Samples keyed by mat sequence number, pruned after each packet to the 1000 sequences before
	 * it.
	 */
	private HashMap<Long, Integer> apneaLogCache = new HashMap<Long, Integer>();
	/**
	 * Highest sequence number placed in the cache, -1 before any sample.
	 */
	private long latestValue = -1;

	int matAPIVersion = 0;

	/**
	 * The mat's own date from onSleepMatTimeReceived; -1 until it arrives, and reset on every
	 * startSleepMat.
	 */
	private int matYear = -1;
	private int matMonth = -1;
	private int matDay = -1;

	/**
	 * 24 * 60 * 60 * 1000, used to turn the gap between two midnights into a day count.
	 */
	private final long MILLISECOND_IN_DAY = 86400000L;

	/**
	 * Writes the static context; callers normally go through getSleepMat, which also checks the
	 * package name.
	 */
	public SleepMat(Context context) {
		this.context = context;
	}

	// Accepts package names "com.huijia.health" followed by a two-digit id from 1 to 99
	private static boolean validateIdRange(String s){
		// The prefix is 17 characters, so a length of 19 leaves exactly the two characters after
		// it; a suffix of 07 parses to 7 and passes, while 00 parses to 0 and fails.
		if(s.startsWith("com.huijia.health")
				&& s.length()==19){
			String ids = s.substring(17);
			int id = 0;
			try{
				id = Integer.parseInt(ids);
			}catch(NumberFormatException e){
				return false;
			}catch(NullPointerException e){
				return false;
			}
			return id>0 && id<=99;
		}
		else
			return false;
	}

	/**
	 * True when the host app's package name matches one of a fixed list, ignoring case, or passes
	 * validateIdRange; it gates both getSleepMat and startSleepMat.
	 */
	private static boolean validateId(Context context)	{
		return 	context.getPackageName().equalsIgnoreCase("com.solnolix.sleepmattestapp") || 
				context.getPackageName().equalsIgnoreCase("com.solnolix.osts200") || 
				context.getPackageName().equalsIgnoreCase("com.solnolix.bsmapp1") || 
				context.getPackageName().equalsIgnoreCase("com.ubabycare.ubabycloud") ||
				context.getPackageName().equalsIgnoreCase("com.solnolix.osts200access") ||
				context.getPackageName().equalsIgnoreCase("com.goodbaby.gbinfur") ||
				validateIdRange(context.getPackageName());
	}

	/**
	 * Returns null for a package that fails validateId. The first accepted call creates the
	 * instance; later calls return it unchanged even when given a different context, because only
	 * construction stores the context.
	 */
	public static SleepMat getSleepMat(Context context) {
		if(!validateId(context))return null;
		if (sleepMat == null) {
			sleepMat = new SleepMat(context);
			SleepMat.sdk_context = context;
		}
		return sleepMat;
	}

	/**
	 * Returns false without connecting when the package fails validateId, the mode is null, or BRE
	 * is requested without breUID.
	 */
	public boolean startSleepMat(MatConnectionMode matConnectionMode) {
		if(!validateId(context))return false;
		// Resets per-session state before a new connection: the parser is attached to this object
		// again and the mat date is cleared, so BRE date-based sleep-log requests return -4 until
		// the mat reports its time again.
		matAPIVersion = 0;
		dataParser = DataParser.getInstance(this);
		dataParser.setListener(this);

		matYear = -1; matMonth = -1; matDay = -1;

		if (matConnectionMode == MatConnectionMode.MAT_BRE) {
			if (breUID == null) {
				return false;
			} else {
				matConnection = MatBre.getConnection(context);
			}
		}
		if (matConnectionMode == MatConnectionMode.MAT_CLASSIC) {
			// Clearing the target means each classic session needs a fresh discovery and
			// connectDevice.
			connectingMacAddress = null;
			connectingDevice = null;
			matConnection = MatClassicBT.getConnection(context);
		}
		// Any other non-null mode attaches this object to the existing connection and returns true
		// without starting it.
		if (matConnectionMode != null) {
			matConnection.setListener(this);
			if (matConnectionMode == MatConnectionMode.MAT_BRE) {
				return matConnection.startConnection();
			} else if (matConnectionMode == MatConnectionMode.MAT_CLASSIC) {
				return matConnection.startConnection();
			} else {
				return true;
			}
		} else {
			return false;
		}
	}

	/**
	 * Returns true only when a connection exists in a mode other than MAT_NONE and has been asked
	 * to close; the connection object itself is kept for getConnectionMode and getConnectionState.
	 */
	public boolean stopSleepMat() {
		if (matConnection != null) {
			if (matConnection.getMatConnectionMode() == MatConnectionMode.MAT_NONE) {
				return false;
			} else {
				matConnection.closeConnection();
				return true;
			}
		} else {
			return false;
		}
	}

	/**
	 * Discovery exists only for classic Bluetooth; in other modes this does nothing.
	 */
	public void startDiscovery() {
		MatConnectionMode mode = getConnectionMode();
		if (mode == MatConnectionMode.MAT_CLASSIC) {
			// The cast relies on classic mode meaning that matConnection came from MatClassicBT in
			// startSleepMat.
			MatClassicBT c = (MatClassicBT) matConnection;
			c.startDiscovery();
		}
	}

	/**
	 * Returns false outside classic mode, otherwise whatever the classic connection's cancel
	 * returns.
	 */
	public boolean cancelDiscovery() {
		MatConnectionMode mode = getConnectionMode();
		if (mode == MatConnectionMode.MAT_CLASSIC) {
			MatClassicBT c = (MatClassicBT) matConnection;
			return c.cancelDiscovery();
		} else {
			return false;
		}
	}

	/**
	 * Only records the chosen device in the static target fields and stops discovery; it makes no
	 * call on matConnection itself. A device whose address is null is ignored.
	 */
	public void connectDevice(final BluetoothDevice device) {
		String address = device.getAddress();

		if (address == null) {
			return;
		} else {
			connectingMacAddress = address;
			connectingDevice = device;
			cancelDiscovery();
		}
	}

	/**
	 * Called for each incoming packet. Like most relays below, it calls the app listener through
	 * runOnUiThread when the context is an Activity and directly otherwise. Parsing then runs at
	 * once on the calling thread, so state kept by parsed callbacks here, such as the mat date, is
	 * updated before the posted raw-data callback runs.
	 */
	@Override
	public void dataReceived(final String data) {

		Log.d("PACKET", "RECEIVED: " + data);
		if (sleepMatConnectionInterface != null) {
			if (context instanceof Activity) {
				((Activity) context).runOnUiThread(new Runnable() {

					@Override
					public void run() {
						sleepMatConnectionInterface.dataReceived(data);
					}
				});
			} else {
				sleepMatConnectionInterface.dataReceived(data);
			}
		}
		// Runs even when no connection listener is set; the parser reports decoded values back
		// through this object's data-interface methods.
		dataParser.parseData(data);
	}

	/**
	 * Only passes the outgoing packet text to the app listener; nothing is sent from here.
	 */
	@Override
	public void writeData(final String data) {
		Log.e("PACKET", "SENT : " + data);
		if (sleepMatConnectionInterface != null) {
			if (context instanceof Activity) {
				((Activity) context).runOnUiThread(new Runnable() {

					@Override
					public void run() {
						sleepMatConnectionInterface.writeData(data);
					}
				});
			} else {
				sleepMatConnectionInterface.writeData(data);
			}
		}

	}

	/**
	 * After the app is told, queries the MCU and Bluetooth versions; in BRE mode it also enables
	 * all four alert types.
	 */
	@Override
	public void matConnected() {

		if (sleepMatConnectionInterface != null) {
			if (context instanceof Activity) {
				((Activity) context).runOnUiThread(new Runnable() {

					@Override
					public void run() {
						sleepMatConnectionInterface.matConnected();
					}
				});
			} else {
				sleepMatConnectionInterface.matConnected();
			}
		}
		// These writes run on the callback's thread, even when the app notification was posted to
		// the UI thread.
		requestMatMcuVersion();
		requestBluetoothVersion();
		if(matConnection.getMatConnectionMode()==MatConnectionMode.MAT_BRE)requestSetAlarmConfiguration(true,true,true,true);

	}

	/**
	 * Clearing sleepLogRequestingDay abandons any sleep-log transfer in progress, so a reconnect
	 * starts with a new requestSleepLog.
	 */
	@Override
	public void matDisconnected() {
		sleepLogRequestingDay = 0;
		if (sleepMatConnectionInterface != null) {

			if (context instanceof Activity) {
				((Activity) context).runOnUiThread(new Runnable() {

					@Override
					public void run() {
						sleepMatConnectionInterface.matDisconnected();
					}
				});
			} else {
				sleepMatConnectionInterface.matDisconnected();
			}
		}
	}

	/**
	 * As on disconnect, a failed connection abandons any sleep-log transfer.
	 */
	@Override
	public void matConnectionFailed(final String detail) {
		sleepLogRequestingDay = 0;
		if (sleepMatConnectionInterface != null) {

			if (context instanceof Activity) {
				((Activity) context).runOnUiThread(new Runnable() {

					@Override
					public void run() {
						sleepMatConnectionInterface.matConnectionFailed(detail);
					}
				});
			} else {
				sleepMatConnectionInterface.matConnectionFailed(detail);
			}
		}
	}

	@Override
	public void noDeviceFound() {
		if (sleepMatConnectionInterface != null) {

			if (context instanceof Activity) {
				((Activity) context).runOnUiThread(new Runnable() {

					@Override
					public void run() {
						sleepMatConnectionInterface.noDeviceFound();
					}
				});
			} else {
				sleepMatConnectionInterface.noDeviceFound();
			}
		}
	}

	/**
	 * Discovery results are only relayed; choosing one and calling connectDevice is left to the
	 * app.
	 */
	@Override
	public void deviceFound(final BluetoothDevice bluetoothDevice) {
		if (sleepMatConnectionInterface != null) {

			if (context instanceof Activity) {
				((Activity) context).runOnUiThread(new Runnable() {

					@Override
					public void run() {
						sleepMatConnectionInterface.deviceFound(bluetoothDevice);
					}
				});
			} else {
				sleepMatConnectionInterface.deviceFound(bluetoothDevice);
			}
		}
	}

	@Override
	public void discoveryStopped() {
		if (sleepMatConnectionInterface != null) {

			if (context instanceof Activity) {
				((Activity) context).runOnUiThread(new Runnable() {

					@Override
					public void run() {

						sleepMatConnectionInterface.discoveryStopped();
					}
				});
			} else {
				sleepMatConnectionInterface.discoveryStopped();
			}
		}

	}
	@Override
	public void onMacAddressReceived(final String macAddress) {
		if (sleepMatConnectionInterface != null) {

			if (context instanceof Activity) {
				((Activity) context).runOnUiThread(new Runnable() {

					@Override
					public void run() {
						sleepMatConnectionInterface.onMacAddressReceived(macAddress);
					}
				});
			} else {
				sleepMatConnectionInterface.onMacAddressReceived(macAddress);
			}
		}
	}

	/**
	 * Replaces any previous listener; passing null silences connection events.
	 */
	public void setConnectionListener(SleepMatConnectionInterface sleepMatConnectionListener) {
		this.sleepMatConnectionInterface = sleepMatConnectionListener;
	}

	/**
	 * Replaces any previous listener; the four log callbacks below need it to be non-null.
	 */
	public void setDataListener(SleepMatDataInterface sleepMatDataListener) {
		this.sleepMatDataInterface = sleepMatDataListener;
	}

	@Override
	public void onBabyStatusRawReceived(final String statusByte) {
		if (sleepMatDataInterface != null) {
			if (context instanceof Activity) {
				((Activity) context).runOnUiThread(new Runnable() {

					@Override
					public void run() {
						sleepMatDataInterface.onBabyStatusRawReceived(statusByte);
					}
				});
			} else {
				sleepMatDataInterface.onBabyStatusRawReceived(statusByte);
			}
		}
	}
	/**
	 * When apnea logging is on and the status changes into apnea or moving, a log named after the
	 * current time is queued and 35 samples from sequence 0 are requested; the reply to that
	 * request, recognised by its 35 samples, fixes the log's start in onApneaLogReceived.
	 */
	@Override
	public void onBabyStatusReceived(final MatStatus matStatus) {
		if (apneaLogOn && (lastStatus !=matStatus.babyStatus)) {
			if(matStatus.babyStatus==MatBabyStatus.BABY_STATUS_APNEA){
				Date now = new Date();
				ApneaLog log = new ApneaLog();
				log.setFileName(now, "apnea");
				apneaLogList.add(log);
				getApneaLog(0,35);
			}
			if(matStatus.babyStatus==MatBabyStatus.BABY_STATUS_MOVING){
				Date now = new Date();
				ApneaLog log = new ApneaLog();
				log.setFileName(now, "move");
				apneaLogList.add(log);
				getApneaLog(0,35);
			}

		}
		if (sleepMatDataInterface != null) {
			if (context instanceof Activity) {
				((Activity) context).runOnUiThread(new Runnable() {
					@Override
					public void run() {
						sleepMatDataInterface.onBabyStatusReceived(matStatus);
					}
				});
			} else {
				sleepMatDataInterface.onBabyStatusReceived(matStatus);
			}
		}
		// Updated after relaying and even while logging is off, so a repeated apnea status does
		// not open a second log.
		lastStatus = matStatus.babyStatus;

	}

	@Override
	public void onBreathScopeReceived(final int breathScope) {
		if (sleepMatDataInterface != null) {
			if (context instanceof Activity) {
				((Activity) context).runOnUiThread(new Runnable() {
					@Override
					public void run() {
						sleepMatDataInterface.onBreathScopeReceived(breathScope);
					}
				});
			} else {
				sleepMatDataInterface.onBreathScopeReceived(breathScope);
			}
		}
	}

	/**
	 * These four log callbacks call the data listener directly on the calling thread and without a
	 * null check, so setDataListener must be called before any log transfer.
	 */
	@Override
	public void onSleepLogReceived(SleepLog sleepLog) {
		// A finished sleep log ends the transfer, letting a new requestSleepLog begin.
		sleepLogRequestingDay = 0;
		sleepMatDataInterface.onSleepLogReceived(sleepLog);
	}

	@Override
	public void onSoundLogReceived(SoundLog soundLog) {
		sleepMatDataInterface.onSoundLogReceived(soundLog);
	}

	@Override
	public void onTemperatureLogReceived(TemperatureLog temperatureLog) {
		sleepMatDataInterface.onTemperatureLogReceived(temperatureLog);
	}
	@Override
	public void onBPMLogReceived(BPMLog bpmLog) {
		sleepMatDataInterface.onBPMLogReceived(bpmLog);
	}
	@Override
	public void onTemperatureReceived(final float temperature) {
		if (sleepMatDataInterface != null) {
			if (context instanceof Activity) {
				((Activity) context).runOnUiThread(new Runnable() {
					@Override
					public void run() {
						sleepMatDataInterface.onTemperatureReceived(temperature);
					}
				});
			} else {
				sleepMatDataInterface.onTemperatureReceived(temperature);
			}
		}
	}

	@Override
	public void onMatConfigurationReceived(final MatConfiguration config) {
		if (sleepMatDataInterface != null) {

			if (context instanceof Activity) {
				((Activity) context).runOnUiThread(new Runnable() {
					@Override
					public void run() {
						sleepMatDataInterface.onMatConfigurationReceived(config);
					}
				});
			} else {
				sleepMatDataInterface.onMatConfigurationReceived(config);
			}
		}
	}

	/**
	 * Static, so it depends on sdk_context having been set by getSleepMat. Deletes the direct
	 * children of the STSData folder under the app's external Files directory, then empties the
	 * raw sleep-log cache; it returns true whatever the deletes return.
	 */
	public static boolean clearCache() {
		String path = sdk_context.getExternalFilesDir("Files").toString() + "/STSData";
		File directory = new File(path);
		if (directory.isDirectory()) {
			// File.delete fails on a folder that still holds files, so only files and empty
			// folders are removed.
			for (File child : directory.listFiles()) {
				child.delete();
			}
		}
		SleepLogRawCache.clearData();
		return true;

	}

	@Override
	public void onMatRequestTimeReceived() {
		if (sleepMatDataInterface != null) {

			if (context instanceof Activity) {
				((Activity) context).runOnUiThread(new Runnable() {
					@Override
					public void run() {
						sleepMatDataInterface.onMatRequestTimeReceived();
					}
				});
			} else {
				sleepMatDataInterface.onMatRequestTimeReceived();
			}
		}

	}

	@Override
	public void onMatTypeVersionReceived(final int matType, final int version) {
		if (sleepMatDataInterface != null) {
			if (context instanceof Activity) {
				((Activity) context).runOnUiThread(new Runnable() {
					@Override
					public void run() {
						sleepMatDataInterface.onMatTypeVersionReceived(matType, version);
					}
				});
			} else {
				sleepMatDataInterface.onMatTypeVersionReceived(matType, version);
			}
		}
	}

	@Override
	public void onA2DPStatusReceived(final boolean enable) {
		if (sleepMatDataInterface != null) {
			if (context instanceof Activity) {
				((Activity) context).runOnUiThread(new Runnable() {
					@Override
					public void run() {
						sleepMatDataInterface.onA2DPStatusReceived(enable);
					}
				});
			} else {
				sleepMatDataInterface.onA2DPStatusReceived(enable);
			}
		}
	}

	@Override
	public void onMatMcuVersionReceived(final String version) {
		if (sleepMatDataInterface != null) {
			if (context instanceof Activity) {
				((Activity) context).runOnUiThread(new Runnable() {
					@Override
					public void run() {
						sleepMatDataInterface.onMatMcuVersionReceived(version);
					}
				});
			} else {
				sleepMatDataInterface.onMatMcuVersionReceived(version);
			}
		}
	}

	@Override
	public void onBluetoothVersionReceived(final int version) {
		if (sleepMatDataInterface != null) {
			if (context instanceof Activity) {
				((Activity) context).runOnUiThread(new Runnable() {
					@Override
					public void run() {
						sleepMatDataInterface.onBluetoothVersionReceived(version);
					}
				});
			} else {
				sleepMatDataInterface.onBluetoothVersionReceived(version);
			}
		}
	}

	@Override
	public void onSoundLevelReceived(final int value) {
		if (sleepMatDataInterface != null) {
			if (context instanceof Activity) {
				((Activity) context).runOnUiThread(new Runnable() {
					@Override
					public void run() {
						sleepMatDataInterface.onSoundLevelReceived(value);
					}
				});
			} else {
				sleepMatDataInterface.onSoundLevelReceived(value);
			}
		}
	}

	@Override
	public void onMatAckReceived(final int value) {
		if (sleepMatDataInterface != null) {
			if (context instanceof Activity) {
				((Activity) context).runOnUiThread(new Runnable() {
					@Override
					public void run() {
						sleepMatDataInterface.onMatAckReceived(value);
					}
				});
			} else {
				sleepMatDataInterface.onMatAckReceived(value);
			}
		}
	}

	@Override
	public void onMatPowerOffStatusReceived() {
		if (sleepMatDataInterface != null) {
			if (context instanceof Activity) {
				((Activity) context).runOnUiThread(new Runnable() {
					@Override
					public void run() {
						sleepMatDataInterface.onMatPowerOffStatusReceived();
					}
				});
			} else {
				sleepMatDataInterface.onMatPowerOffStatusReceived();
			}
		}
	}

	@Override
	public void onAuthorizeResponseReceived(final int status) {
		if (sleepMatDataInterface != null) {
			if (context instanceof Activity) {
				((Activity) context).runOnUiThread(new Runnable() {
					@Override
					public void run() {
						sleepMatDataInterface.onAuthorizeResponseReceived(status);
					}
				});
			} else {
				sleepMatDataInterface.onAuthorizeResponseReceived(status);
			}
		}
	}

	@Override
	public void onMatStatusIndicationReceived(final int mode, final int status) {
		if (sleepMatDataInterface != null) {
			if (context instanceof Activity) {
				((Activity) context).runOnUiThread(new Runnable() {
					@Override
					public void run() {
						sleepMatDataInterface.onMatStatusIndicationReceived(mode, status);
					}
				});
			} else {
				sleepMatDataInterface.onMatStatusIndicationReceived(mode, status);
			}
		}
	}

	@Override
	public void onBreFirmwareVersionReceived(final String sdkVersion, final String hostVersion, final int deviceVersion) {
		if (sleepMatDataInterface != null) {
			if (context instanceof Activity) {
				((Activity) context).runOnUiThread(new Runnable() {
					@Override
					public void run() {
						sleepMatDataInterface.onBreFirmwareVersionReceived(sdkVersion, hostVersion, deviceVersion);
					}
				});
			} else {
				sleepMatDataInterface.onBreFirmwareVersionReceived(sdkVersion, hostVersion, deviceVersion);
			}
		}
	}

	@Override
	public void onBRESetupResponseReceived(final int status) {
		if (sleepMatDataInterface != null) {
			if (context instanceof Activity) {
				((Activity) context).runOnUiThread(new Runnable() {
					@Override
					public void run() {
						sleepMatDataInterface.onBRESetupResponseReceived(status);
					}
				});
			} else {
				sleepMatDataInterface.onBRESetupResponseReceived(status);
			}
		}
	}

	@Override
	public void onBRECurrentSetupReceived(final BreSetupConfiguration breSetupConfiguration) {
		if (sleepMatDataInterface != null) {
			if (context instanceof Activity) {
				((Activity) context).runOnUiThread(new Runnable() {
					@Override
					public void run() {
						sleepMatDataInterface.onBRECurrentSetupReceived(breSetupConfiguration);
					}
				});
			} else {
				sleepMatDataInterface.onBRECurrentSetupReceived(breSetupConfiguration);
			}
		}
	}

	@Override
	public void onSetupExitResponseReceived(final int status) {
		if (sleepMatDataInterface != null) {
			if (context instanceof Activity) {
				((Activity) context).runOnUiThread(new Runnable() {
					@Override
					public void run() {
						sleepMatDataInterface.onSetupExitResponseReceived(status);
					}
				});
			} else {
				sleepMatDataInterface.onSetupExitResponseReceived(status);
			}
		}
	}

	@Override
	public void onWLANInquiryResultReceived(final BreWifiInfo wifiInfo) {
		if (sleepMatDataInterface != null) {
			if (context instanceof Activity) {
				((Activity) context).runOnUiThread(new Runnable() {
					@Override
					public void run() {
						sleepMatDataInterface.onWLANInquiryResultReceived(wifiInfo);
					}
				});
			} else {
				sleepMatDataInterface.onWLANInquiryResultReceived(wifiInfo);
			}
		}
	}

	@Override
	public void onWLANInquiryFinishReceived(final int status) {
		if (sleepMatDataInterface != null) {
			if (context instanceof Activity) {
				((Activity) context).runOnUiThread(new Runnable() {
					@Override
					public void run() {
						sleepMatDataInterface.onWLANInquiryFinishReceived(status);
					}
				});
			} else {
				sleepMatDataInterface.onWLANInquiryFinishReceived(status);
			}
		}
	}

	@Override
	public void onWLANConnectResponseReceived(final int status) {
		if (sleepMatDataInterface != null) {
			if (context instanceof Activity) {
				((Activity) context).runOnUiThread(new Runnable() {
					@Override
					public void run() {
						sleepMatDataInterface.onWLANConnectResponseReceived(status);
					}
				});
			} else {
				sleepMatDataInterface.onWLANConnectResponseReceived(status);
			}
		}
	}

	@Override
	public void onBluetoothInquiryResultReceived(final BreBluetoothInfo breBluetoothInfo) {
		if (sleepMatDataInterface != null) {
			if (context instanceof Activity) {
				((Activity) context).runOnUiThread(new Runnable() {
					@Override
					public void run() {
						sleepMatDataInterface.onBluetoothInquiryResultReceived(breBluetoothInfo);
					}
				});
			} else {
				sleepMatDataInterface.onBluetoothInquiryResultReceived(breBluetoothInfo);
			}
		}
	}

	@Override
	public void onBluetoothInquiryFinishReceived(final int deviceType, final int status) {
		if (sleepMatDataInterface != null) {
			if (context instanceof Activity) {
				((Activity) context).runOnUiThread(new Runnable() {
					@Override
					public void run() {
						sleepMatDataInterface.onBluetoothInquiryFinishReceived(deviceType, status);
					}
				});
			} else {
				sleepMatDataInterface.onBluetoothInquiryFinishReceived(deviceType, status);
			}
		}
	}

	@Override
	public void onBluetoothDeviceConnectConfirmReceived(final int deviceType, final int status) {
		if (sleepMatDataInterface != null) {
			if (context instanceof Activity) {
				((Activity) context).runOnUiThread(new Runnable() {
					@Override
					public void run() {
						sleepMatDataInterface.onBluetoothDeviceConnectConfirmReceived(deviceType, status);
					}
				});
			} else {
				sleepMatDataInterface.onBluetoothDeviceConnectConfirmReceived(deviceType, status);
			}
		}
	}

	@Override
	public void onBluetoothDisconnectIndicationReceived(final int deviceType, final int status) {
		if (sleepMatDataInterface != null) {
			if (context instanceof Activity) {
				((Activity) context).runOnUiThread(new Runnable() {
					@Override
					public void run() {
						sleepMatDataInterface.onBluetoothDisconnectIndicationReceived(deviceType, status);
					}
				});
			} else {
				sleepMatDataInterface.onBluetoothDisconnectIndicationReceived(deviceType, status);
			}
		}
	}

	@Override
	public void onConfigurationResponseReceived(final int mode, final int status) {
		if (sleepMatDataInterface != null) {
			if (context instanceof Activity) {
				((Activity) context).runOnUiThread(new Runnable() {
					@Override
					public void run() {
						sleepMatDataInterface.onConfigurationResponseReceived(mode, status);
					}
				});
			} else {
				sleepMatDataInterface.onConfigurationResponseReceived(mode, status);
			}
		}
	}

	@Override
	public void onConfigurationCurrentResultReceived(final String sdkVersion, final String hostVersion,
													 final int deviceVersion, final int status) {
		if (sleepMatDataInterface != null) {
			if (context instanceof Activity) {
				((Activity) context).runOnUiThread(new Runnable() {
					@Override
					public void run() {
						sleepMatDataInterface.onConfigurationCurrentResultReceived(sdkVersion, hostVersion, deviceVersion, status);
					}
				});
			} else {
				sleepMatDataInterface.onConfigurationCurrentResultReceived(sdkVersion, hostVersion, deviceVersion, status);
			}
		}
	}

	@Override
	public void onChangePasswordResponseReceived(final int type, final int status) {
		if (sleepMatDataInterface != null) {
			if (context instanceof Activity) {
				((Activity) context).runOnUiThread(new Runnable() {
					@Override
					public void run() {
						sleepMatDataInterface.onChangePasswordResponseReceived(type, status);
					}
				});
			} else {
				sleepMatDataInterface.onChangePasswordResponseReceived(type, status);
			}
		}
	}

	@Override
	public void onFirmwareUpgradeResponseReceived(final int type, final int status) {
		if (sleepMatDataInterface != null) {
			if (context instanceof Activity) {
				((Activity) context).runOnUiThread(new Runnable() {
					@Override
					public void run() {
						sleepMatDataInterface.onFirmwareUpgradeResponseReceived(type, status);
					}
				});
			} else {
				sleepMatDataInterface.onFirmwareUpgradeResponseReceived(type, status);
			}
		}
	}

	@Override
	public void onSleepLogPacketReceived() {
		if (sleepMatDataInterface != null) {
			if (context instanceof Activity) {
				((Activity) context).runOnUiThread(new Runnable() {
					@Override
					public void run() {
						sleepMatDataInterface.onSleepLogPacketReceived();
					}
				});
			} else {
				sleepMatDataInterface.onSleepLogPacketReceived();
			}
		}
	}

	/**
	 * Called by this class after each sleep-log chunk request it writes, so the app sees every
	 * request, retries included.
	 */
	@Override
	public void onSleepLogPacketRequested() {
		if (sleepMatDataInterface != null) {
			if (context instanceof Activity) {
				((Activity) context).runOnUiThread(new Runnable() {
					@Override
					public void run() {
						sleepMatDataInterface.onSleepLogPacketRequested();
					}
				});
			} else {
				sleepMatDataInterface.onSleepLogPacketRequested();
			}
		}
	}

	@Override
	public void onTiValueReceived(final String value) {
		if (sleepMatDataInterface != null) {
			if (context instanceof Activity) {
				((Activity) context).runOnUiThread(new Runnable() {
					@Override
					public void run() {
						sleepMatDataInterface.onTiValueReceived(value);
					}
				});
			} else {
				sleepMatDataInterface.onTiValueReceived(value);
			}
		}
	}

	/**
	 * Starts or resumes fetching the sleep log of the day daysAgo days back, picking the offset
	 * from what is already cached for that day.
	 */
	public boolean requestSleepLog(int daysAgo) {
		// Firmware reporting an MCU version of 150226 or lower is asked by sequence instead of by
		// offset; this path leaves the mask and offset state untouched. mcuVersion must be empty
		// or all digits, since it is parsed as an int.
		if (!(MatConfiguration.getInstance().mcuVersion.length() == 0) && Integer.parseInt(MatConfiguration.getInstance().mcuVersion) <= 150226) {
			matConnection.writeData(CommandCreator.createRequestLogBySequence(daysAgo));
			return true;
		}

		// Day mask: daysAgo 0 gives 1 and daysAgo 3 gives 8; Java masks the shift count to five
		// bits, so only 0 to 31 give distinct masks, and requestSleepLogByDate keeps it within 0
		// to 6.
		sleepLogRequestingDay = 1 << daysAgo;

		// The cache is looked up by the phone's calendar date daysAgo days back, with Calendar's
		// zero-based month turned into 1 to 12.
		Calendar cal = Calendar.getInstance();
		cal.add(Calendar.DATE, daysAgo * -1);
		int year = cal.get(Calendar.YEAR);
		int month = cal.get(Calendar.MONTH) + 1;
		int date = cal.get(Calendar.DATE);

		SleepLogRawCache.getInstance();
		SleepLogRaw sleepLogRaw = SleepLogRawCache.getSleepLogRaw(year, month, date);

		// Nothing cached for that day: fetch the first 91 units from offset 0.
		if (sleepLogRaw.raw.length() == 0) {
			lastOffset = 0;
			lastLength = bluetoothDataTransferSize;
			matConnection.writeData(CommandCreator.createRequestSleepLog(sleepLogRequestingDay, 0, bluetoothDataTransferSize));
			onSleepLogPacketRequested();
		}

		else if (sleepLogRaw.ffMarker == -1) {
			// Partial data with no marker: resume at half the cached string length, so 182 cached
			// characters resume at offset 91.
			lastOffset = sleepLogRaw.raw.length()/2;
			lastLength = bluetoothDataTransferSize;
			matConnection.writeData(CommandCreator.createRequestSleepLog(sleepLogRequestingDay, sleepLogRaw.raw.length()/2, bluetoothDataTransferSize));
			onSleepLogPacketRequested();
		}

		else {
			// A marker is set: request a single unit at half the marker position, so lastLength is
			// 1 and a retry repeats just that unit.
			lastOffset = sleepLogRaw.ffMarker/2;
			lastLength = 1;
			matConnection.writeData(CommandCreator.createRequestSleepLog(sleepLogRequestingDay, sleepLogRaw.ffMarker/2, 1));
			onSleepLogPacketRequested();
		}
		// Returns true on every path, including the sequence path.
		return true;

	}

	/**
	 * Turns a calendar date into a day count and calls requestSleepLog. Returns -5 with no active
	 * connection, -4 in BRE mode before the mat has reported its time, -2 for more than 6 days
	 * back, -3 for a future date, and otherwise 0, since requestSleepLog always returns true.
	 */
	public int requestSleepLogByDate(int year, int month, int day) {
		if (matConnection == null || matConnection.getMatConnectionMode() == MatConnectionMode.MAT_NONE)
			return -5;

		long dayFromCache = 0L;
		// BRE counts days back from the mat's own reported date, not the phone's.
		if (matConnection.getMatConnectionMode() == MatConnectionMode.MAT_BRE) {
			if (matYear == -1 || matMonth == -1 || matDay == -1)
				return -4;
			Calendar cal = Calendar.getInstance();
			// month is 1-based, like the month stored from onSleepMatTimeReceived, hence month - 1
			// for Calendar.
			cal.set(year, month - 1, day);
			cal.set(Calendar.HOUR_OF_DAY, 0);
			cal.set(Calendar.MINUTE, 0);
			cal.set(Calendar.SECOND, 0);
			cal.set(Calendar.MILLISECOND, 0);

			Calendar cal2 = Calendar.getInstance();
			cal2.set(matYear, matMonth - 1, matDay);
			cal2.set(Calendar.HOUR_OF_DAY, 0);
			cal2.set(Calendar.MINUTE, 0);
			cal2.set(Calendar.SECOND, 0);
			cal2.set(Calendar.MILLISECOND, 0);

			long reqeustDate = cal.getTime().getTime();

			// Both calendars are truncated to midnight and the difference is rounded, so a span
			// holding a 23-hour daylight-saving day still counts whole days: 255600000 ms /
			// 86400000 is 2.96, which rounds to 3.
			dayFromCache = Math.round((double) (cal2.getTime().getTime() - reqeustDate) / MILLISECOND_IN_DAY);
		}

		// Classic mode counts back from today's date on the phone.
		if (matConnection.getMatConnectionMode() == MatConnectionMode.MAT_CLASSIC) {
			Calendar cal = Calendar.getInstance();
			cal.set(year, month - 1, day);
			cal.set(Calendar.HOUR_OF_DAY, 0);
			cal.set(Calendar.MINUTE, 0);
			cal.set(Calendar.SECOND, 0);
			cal.set(Calendar.MILLISECOND, 0);

			Calendar phoneDate_cal = Calendar.getInstance();
			phoneDate_cal.set(Calendar.HOUR_OF_DAY, 0);
			phoneDate_cal.set(Calendar.MINUTE, 0);
			phoneDate_cal.set(Calendar.SECOND, 0);
			phoneDate_cal.set(Calendar.MILLISECOND, 0);

			Log.e("request",""+cal.getTime());
			Log.e("phoneDate",""+phoneDate_cal.getTime());

			long reqeustDate = cal.getTime().getTime();
			long phoneDate = phoneDate_cal.getTime().getTime();

			dayFromCache = Math.round((double) (phoneDate - reqeustDate) / MILLISECOND_IN_DAY);
		}


		// Only 0 to 6 days back are accepted; a mode other than BRE or classic leaves dayFromCache
		// at 0, meaning today.
		if (6 < dayFromCache)
			return -2;
		if (dayFromCache < 0)
			return -3;

		return requestSleepLog((int) dayFromCache) ? 0 : -1;
	}

	/**
	 * Like the other request methods, this writes straight to matConnection, so startSleepMat must
	 * have created one first.
	 */
	public void requestBreathscope(boolean on) {
		matConnection.writeData(CommandCreator.createRequestBreathScope(on));
	}

	public void requestSetCurrentDateTime() {
		matConnection.writeData(CommandCreator.createRequestSyncTimePhoneToMat());
	}

	public void requestSetAlarmConfiguration(boolean nobreathseconds, boolean breathslow, boolean ins, boolean sound) {
		matConnection.writeData(CommandCreator.createRequestAlertEnable(nobreathseconds, breathslow, ins, sound));
	}

	public void requestSetDeviceTypeVersion() {
		matConnection.writeData(CommandCreator.createSetMatVersionType());
	}

	public void requestSetSensitivity(int sensitivity) {
		matConnection.writeData(CommandCreator.createSetMatSensitivity(sensitivity));
	}

	public void requestSetSpeakerVolume(int level) {
		matConnection.writeData(CommandCreator.createSetMatVolume(level));
	}

	public void requestSetSpeakerMute(boolean on) {
		matConnection.writeData(CommandCreator.createRequestMuteSpeaker(on));
	}

	/**
	 * Returns false with no connection, and in BRE mode unless the BRE sub-mode is LAN; otherwise
	 * sends the clear command and returns true.
	 */
	public boolean requestSetAlarmClear() {
		if (matConnection == null)
			return false;
		if (matConnection.getMatConnectionMode() == MatConnectionMode.MAT_BRE
				&& matConnection.getMatConnectionBreMode() != MatConnectionBreMode.MAT_BRE_LAN)
			return false;

		matConnection.writeData(CommandCreator.createRequestClearAlarm());
		return true;
	}

	public void requestA2DP(boolean on) {
		matConnection.writeData(CommandCreator.createRequestA2dp(on));
	}

	public void requestMatMcuVersion() {
		matConnection.writeData(CommandCreator.createRequestMatVersion());
	}

	public void requestStopMonitor() {
		matConnection.writeData(CommandCreator.createRequestStopMonitoring());
	}

	public void requestSoundMonitor(boolean on) {
		matConnection.writeData(CommandCreator.createRequestSoundMonitor(on));
	}

	public void requestBluetoothVersion() {
		matConnection.writeData(CommandCreator.createRequestBtVersion());
	}

	/**
	 * Deletes local sleep-log data first, then sends an alert configuration with breath-slow off,
	 * and only after that the reset command, so the two writes go out in that order.
	 */
	public void requestFactoryReset() {
		SleepLogRawCache.getInstance().sleepLogRaws.clear();
		clearCache();
		requestSetAlarmConfiguration(true, false, true, true);
		matConnection.writeData(CommandCreator.createRequestFactoryReset());
	}

	public void requestChangeBluetoothName(String name) {
		matConnection.writeData(CommandCreator.createRequestBluetoothNameChange(name));
	}


	public void requestMatTime() {
		matConnection.writeData(CommandCreator.createRequestTime());
	}

	public void requestSetBell(boolean on) {
		matConnection.writeData(CommandCreator.createRequestSetBell(on));
	}

	public void requestSetCelsius(boolean on) {
		matConnection.writeData(CommandCreator.createRequestSetCelsius(on));
	}

	public void requestModelName() {
		matConnection.writeData(CommandCreator.createRequestModelName());
	}

	public void requestSetSensing(boolean on) {
		matConnection.writeData(CommandCreator.createRequestSetSensing(on));
	}

	public void requestSetTI(String ti) {
		matConnection.writeData(CommandCreator.createRequestSetTi(ti));
	}

	public void requestReadTI() {
		matConnection.writeData(CommandCreator.createRequestReadTi());
	}

	public void requestSetup() {
		matConnection.writeData(CommandCreator.createRequestSetup());
	}

	public void requestSetupStop() {
		matConnection.writeData(CommandCreator.createRequestSetupStop());
	}

	public void requestSetupWlanInquiry() {
		matConnection.writeData(CommandCreator.createRequestSetupWlanInquiry());
	}

	public void requestSetupWlanConnect(BreWifiInfo wifi, String password) {
		matConnection.writeData(CommandCreator.createRequestSetupWlanConnect(wifi, password));
	}

	public void requestSetupBluetoothInquiry() {
		matConnection.writeData(CommandCreator.createRequestSetupBluetoothInquiry());
	}

	public void requestSetupBluetoothConnect(BreBluetoothInfo bluetoothInfo) {
		matConnection.writeData(CommandCreator.createRequestSetupBluetoothConnect(bluetoothInfo));
	}

	public void requestSetupBluetoothStopInquiry() {
		matConnection.writeData(CommandCreator.createRequestSetupBluetoothStopInquiry());
	}

	public void requestConfigStart() {
		matConnection.writeData(CommandCreator.createRequestConfigStart(breConfigPassword));
	}

	public void requestConfigStop() {
		matConnection.writeData(CommandCreator.createRequestConfigStop());
	}

	public void requestConfigCurrentConfig() {
		matConnection.writeData(CommandCreator.createRequestConfigCurrentConfig());
	}

	public void requestConfigChangePassword(boolean configOrConnect, String newPassword) {
		matConnection.writeData(CommandCreator.createRequestConfigChangePassword(configOrConnect, newPassword));
	}

	public void requestFirmwareUpgradeStart(int dest, long size) {
		matConnection.writeData(CommandCreator.createRequestFirmwareUpgradeStart(dest, size));
	}

	public void requestFirmwareUpgradeSendRawInfo(int dest, long size, boolean confirm) {
		matConnection.writeData(CommandCreator.createRequestFirmwareUpgradeSendRawInfo(dest, size, confirm));
	}

	public void requestFirmwareUpgradeCancel(int dest) {
		matConnection.writeData(CommandCreator.createRequestFirmwareUpgradeCancel(dest));
	}

	/**
	 * Raw firmware bytes go through the connection's second channel, writeDataCh1, not the text
	 * command path.
	 */
	public void requestFirmwareUpgradeRawData(byte[] data) {
		matConnection.writeDataCh1(data);
	}

	/**
	 * Sends the static breConnectPassword as it stands at call time.
	 */
	public void requestConnectAuthorize() {
		matConnection.writeData(CommandCreator.createRequestAuthorize(breConnectPassword));
	}

	/**
	 * Continues a transfer at the caller's offset with a full 91-unit chunk for the day set by the
	 * last requestSleepLog; recording the offset and length lets rerequestSleepLogPacket retry it.
	 */
	public void requestSleepLogPacket(int offset) {
		lastOffset = offset;
		lastLength = bluetoothDataTransferSize;

		matConnection.writeData(CommandCreator.createRequestSleepLog(
				sleepLogRequestingDay,
				offset,
				bluetoothDataTransferSize));
		onSleepLogPacketRequested();
	}

	/**
	 * Repeats the last chunk request exactly, including a one-unit marker request; after a resume
	 * from 182 cached characters it asks again for offset 91, length 91.
	 */
	public void rerequestSleepLogPacket() {

		matConnection.writeData(CommandCreator.createRequestSleepLog(
				sleepLogRequestingDay,
				lastOffset,
				lastLength));
		onSleepLogPacketRequested();
	}

	public MatConfiguration getMatConfiguration() {
		// The shared configuration object that requestSleepLog reads mcuVersion from.
		return MatConfiguration.getInstance();
	}

	public String getSleepMatSDKVersion() {
		return sdkVersion;
	}

	/**
	 * MAT_NONE until startSleepMat has created a connection.
	 */
	public MatConnectionMode getConnectionMode() {
		if (matConnection == null) {
			return MatConnectionMode.MAT_NONE;
		}
		return matConnection.getMatConnectionMode();
	}

	/**
	 * NOT_CONNECTED until a connection object exists; after that it reports the connection's own
	 * state.
	 */
	public MatConnectionState getConnectionState() {
		if (matConnection == null) {
			return MatConnectionState.NOT_CONNECTED;
		} else {
			return matConnection.getMatConnectionState();
		}
	}
	@Override
	public void matConnectedBreMode(final MatConnectionBreMode breMode) {
		if (sleepMatConnectionInterface != null) {

			if (context instanceof Activity) {
				((Activity) context).runOnUiThread(new Runnable() {

					@Override
					public void run() {
						sleepMatConnectionInterface.matConnectedBreMode(breMode);
					}
				});
			} else {
				sleepMatConnectionInterface.matConnectedBreMode(breMode);
			}
		}
	}

	/**
	 * Stores the mat's date before relaying, since requestSleepLogByDate needs it in BRE mode; the
	 * time of day is not kept.
	 */
	@Override
	public void onSleepMatTimeReceived(final int year, final int month, final int day, final int hour,
									   final int minute, final int second) {
		matYear = year; matMonth = month; matDay = day;
		if (sleepMatDataInterface != null) {
			if (context instanceof Activity) {
				((Activity) context).runOnUiThread(new Runnable() {
					@Override
					public void run() {
						sleepMatDataInterface.onSleepMatTimeReceived(year, month, day, hour, minute, second);
					}
				});
			} else {
				sleepMatDataInterface.onSleepMatTimeReceived(year, month, day, hour, minute, second);
			}
		}
	}

	@Override
	public void onSleepMatBellTempConfigReceived(final int alarm, final int unit) {
		if (sleepMatDataInterface != null) {
			if (context instanceof Activity) {
				((Activity) context).runOnUiThread(new Runnable() {
					@Override
					public void run() {
						sleepMatDataInterface.onSleepMatBellTempConfigReceived(alarm, unit);
					}
				});
			} else {
				sleepMatDataInterface.onSleepMatBellTempConfigReceived(alarm, unit);
			}
		}
	}

	@Override
	public void onSleepMatModelNameReceived(final String modelName) {
		if (sleepMatDataInterface != null) {
			if (context instanceof Activity) {
				((Activity) context).runOnUiThread(new Runnable() {
					@Override
					public void run() {
						sleepMatDataInterface.onSleepMatModelNameReceived(modelName);
					}
				});
			} else {
				sleepMatDataInterface.onSleepMatModelNameReceived(modelName);
			}
		}
	}

	/**
	 * Only gates new logs in onBabyStatusReceived; turning it off lets queued logs keep filling.
	 */
	public void setApneaLog(boolean b) {
		apneaLogOn = b;
	}

	/**
	 * Asks the mat for size samples starting at sequence; the reply arrives in onApneaLogReceived.
	 */
	public void getApneaLog(long sequence, int size) {
		String request = CommandCreator.createRequestApneaLog(sequence, size);
		matConnection.writeData(request);
	}

	/**
	 * Fills queued apnea and movement logs from sequenced samples, saves each log when it is full
	 * or when the mat returns no data, then requests the next missing block.
	 */
	@Override
	public void onApneaLogReceived(final int seq, final int sampleCount, final int[] values) {
		if (sampleCount > 0) {
			// Every sample is cached under seq + i, and latestValue follows the highest sequence
			// seen.
			for (int i = 0; i < values.length; i++) {
				apneaLogCache.put(new Long(seq + i), values[i]);
				if (latestValue < seq + i)
					latestValue = seq + i;
			}

			Iterator<ApneaLog> it = apneaLogList.iterator();
            /*
			 * 如果記錄列表中存在未寫入開始序號的記錄，將該緩存中 已有的資料逐個拷貝至該記錄。 
			 */
			while (it.hasNext()) {
				ApneaLog log = it.next();
				// A log not yet started takes this packet's seq as its start when the packet holds
				// 35 samples, the size of the first request, and copies consecutive cached samples
				// until latestValue, a gap or 600 values. This packet was cached first, so the
				// copy moves requestingSequence past seq and the block below does not add the same
				// values again.
				if (log.startSequence == -1 && sampleCount == 35 && !log.completed) {
					log.requestingSequence = log.startSequence = seq;
					while (latestValue >= log.requestingSequence && log.values.size() < 600) {
						Integer b = apneaLogCache.get(log.requestingSequence);
						if (b != null) {
							log.values.add(b);
							log.requestingSequence++;
						} else {
							break;
						}
					}
				}

				// A log waiting exactly at seq appends the packet in order; it completes, is saved
				// and is removed only when another value arrives with 600 already held, so 590
				// held plus a 40-sample packet adds 10 and then completes.
				if (log.requestingSequence == seq && !log.completed) {
					for (int j : values) {
						if (log.values.size() < 600) {
							log.values.add(new Integer(j));
							log.requestingSequence++;
						} else {
							log.completed = true;
							saveFile(log);
							it.remove();
							break;
						}
					}
				}
			}

            /*
			 * 清掉緩存中過舊的值。
			 */
			Iterator<Map.Entry<Long, Integer>> ent = apneaLogCache.entrySet().iterator();
			while (ent.hasNext()) {
				// Keeps only sequences within 1000 of the current packet: at seq 5000, keys below
				// 4000 are dropped.
				if (ent.next().getKey() < seq - 1000) {
					ent.remove();
				}
			}
		} else if (sampleCount == 0) {
            /*
             * 如果記錄列表中存在未寫入開始序號的記錄，則強行寫入該記錄，無論點數是否達到600。
             */
			for (ApneaLog log : apneaLogList) {
				// Matching logs are marked completed and saved but stay in the list; being
				// completed, they are skipped when the next request is chosen.
				if ((log.requestingSequence == seq || log.requestingSequence == -1) && !log.completed) {
					log.completed = true;
					log.remark = "incompleted : mcu returns no value at seq:" + seq;
					saveFile(log);
				}
			}

		}
		// The next request goes to the lowest requestingSequence among unfinished logs, 40 samples
		// at a time: logs waiting at 1200 and 1350 give a request from 1200. If that lowest value
		// is -1, a log not yet started, or no log is unfinished, nothing is requested; a negative
		// sampleCount also reaches this step.
		long nextExist = Long.MAX_VALUE;
		for (ApneaLog log : apneaLogList) {
			if (!log.completed && log.requestingSequence < nextExist) {
				nextExist = log.requestingSequence;
			}
		}
		if (nextExist != Long.MAX_VALUE && nextExist != -1) {
			getApneaLog(nextExist, 40);
		}

		// Relayed after local processing, with the values array handed to the listener as
		// received.
		if (sleepMatDataInterface != null) {

			if (context instanceof Activity) {
				((Activity) context).runOnUiThread(new Runnable() {

					@Override
					public void run() {
						sleepMatDataInterface.onApneaLogReceived(seq, sampleCount, values);
					}
				});
			} else {
				sleepMatDataInterface.onApneaLogReceived(seq, sampleCount, values);
			}
		}
	}

	/**
	 * Serialises the log to JSON, writes it through FileLog under the log's file name, then shows
	 * a short toast; any exception from the JSON, file or toast step is swallowed, so the apnea
	 * flow continues.
	 */
	private void saveFile(ApneaLog log) {
		try {
			JSONObject o = new JSONObject();
			o.put("startDate", log.startDate);
			o.put("startSequence", log.startSequence);
			// This key is written with two trailing spaces, so readers must match it exactly.
			o.put("completed  ", log.completed);
			o.put("values", log.values);
			o.put("remark", log.remark);
			FileLog.writeToFile(o.toString(), log.filename);
			// A duration of 0 is Toast.LENGTH_SHORT.
			Toast.makeText(context, log.filename + " saved", 0).show();
		} catch (Exception e) {
		}
	}


}
