/*
 * Drives one Android BLE central connection and reports its progress to Unity as text messages.
 * After setContext and initialize, a scan started by scanForPeripheralsWithServices accepts the
 * first named device whose name starts with a wanted prefix, stops scanning and reports it.
 * connectToPeripheral then opens GATT, and the callback discovers services, keeps the
 * device-information and user services, and announces the connection. Reads, writes and
 * subscriptions find the single open GATT, service and characteristic from UUID strings. Reads and
 * notifications on user characteristic slots go to Unity as slot-prefixed Base64 text, and a
 * disconnect closes GATT and resets the per-device state.
 */
package com.cyriro.ble_hg;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

public class BLE_CyriRo {

  /* Constants */
  private static BLE_CyriRo sInstance;
  
  private static final String TAG = "ble_hg";

  private static final String UUID_DESC_SERVICE = "0000180a-0000-1000-8000-00805f9b34fb";
  private static final String UUID_UPDATE_NOTIFICATION_DESCRIPTOR = "00002902-0000-1000-8000-00805f9b34fb";
  private static final String UUID_MODEL_CHARACTERISTIC = "00002a24-0000-1000-8000-00805f9b34fb";
  private static final String UUID_FIRMWARE_CHARACTERISTIC = "00002a26-0000-1000-8000-00805f9b34fb";
  private static final String UUID_HARDWARE_CHARACTERISTIC = "00002a27-0000-1000-8000-00805f9b34fb";
  private static final String UUID_WANTED_SERVICE = "77ae0001-719e-b8be-e611-dc493e2e5058";
  private static final String UUID_WANTED_CHR_TELEMETRY = "77ae0003-719e-b8be-e611-dc493e2e5058";
  private static final String UUID_WANTED_CHR_CMD = "77ae0002-719e-b8be-e611-dc493e2e5058";

  private static final String WANTED_BLE_NAME = "CyriRo_HC";
  
  /**
   * Number of user characteristic slots. mUserChrStrings and mUUIDUserChrs are parallel arrays of
   * this length, and a slot's index plus one is the number put in front of data sent to Unity.
   */
  private static final int MAX_CHRS = 5;

  /* State */
  private String mUserServiceString = null;
  /**
   * initialize fills slot 0 with the telemetry UUID and slot 1 with the command UUID. Slots 2 to 4
   * stay null and are passed over wherever the slots are searched.
   */
  private String[] mUserChrStrings = new String[MAX_CHRS]; 

  private Handler mHandler = null;

  private BluetoothAdapter mBluetoothAdapter = null;
  private BluetoothLeScanner scanner = null;
  private ScanCallback mScanCallback = null;

  private BluetoothDevice mRemoteDevice = null;
  private BluetoothGatt mRemoteGatt = null;
  private String mRemoteGattName = null;
  private BluetoothGattService mDescService = null;
  private BluetoothGattService mUserService = null;
  /**
   * Set by setWantedDeviceName. While it is null, the scan callback accepts any device that has a
   * name.
   */
  private String[] mWantedDeviceNames = null;

  /**
   * Public flags. The scan callback ignores results that arrive while mScanning is false. When
   * mBluetoothDisallowed is true, scanning and connecting skip their Bluetooth calls.
   */
  public boolean mScanning = false;
  public boolean mDiscovering = false;
  public boolean mCleaningUp = false;
  public boolean mBluetoothDisallowed = false;
  /**
   * Becomes true only after a successful service discovery. Until then SetSubscribed writes no
   * descriptor.
   */
  private boolean mSetupComplete = false;
  private boolean mConnected = false;
  /**
   * Set by the first successful telemetry read, so onCharacteristicRead sends ConnectedPeripheral
   * only once for each connection.
   */
  private boolean mConnectedFully = false;
  /**
   * A single flag covers all characteristics. SetSubscribed acts only when the requested state
   * differs from it.
   */
  private boolean mSubscribed = false;
  private boolean mBluetoothConnected = false;
  /**
   * Service UUIDs parsed in scanForPeripheralsWithServices. onServicesDiscovered takes the first
   * discovered service whose UUID is in this list as mUserService.
   */
  private List<UUID> mUUIDUserService = new ArrayList<UUID>();
  private UUID[] mUUIDUserChrs = new UUID[MAX_CHRS];
  private UUID mUUIDModelCharacteristic, mUUIDFirmwareCharacteristic, mUUIDHardwareCharacteristic;
  private UUID mUUIDUpdateNotificationDescriptor;
  private UUID mUUIDDescService;


  /* Characteristics */
  public byte[] mModelName = null;
  /**
   * Raw bytes of the device-information reads. onCharacteristicRead stores them and
   * CleanUpOldDeviceStatus clears them.
   */
  public byte[] mHardwareRevision = null;
  public byte[] mFirmwareRevision = null;

  private Context mContext;

  /* Methods */
  public static BLE_CyriRo instance() {
    // Created lazily on first use when no instance exists yet.
    if (sInstance == null) {
      sInstance = new BLE_CyriRo();
    }

    return sInstance;
  }

  public BLE_CyriRo() {
    sInstance = this;
  }

  public void setContext(Context context)
  {
    this.mContext = context;
  }
  
  public void showMessage(String text)
  {
    log("showMessage " + text);
    // Uses mContext, so setContext must have been called first.
    Toast.makeText(mContext, text, Toast.LENGTH_SHORT).show();
  }
  
  public void log(String text)
  {
    Log.d(TAG, text);
  }
  
  /**
   * Unity receives events through the object BluetoothLEReceiver and its method
   * OnBluetoothMessage. Fields in a message are separated by ~, for example
   * DiscoveredPeripheral~0~address~name~rssi.
   */
  public void sendUnityMessage(String text)
  {
    UnityPlayer.UnitySendMessage("BluetoothLEReceiver", "OnBluetoothMessage", text);
  }  
  /**
   * Characteristic data uses OnBluetoothData instead, with the text built in
   * onCharacteristicChanged.
   */
  public void sendUnityData(String text)
  {
    UnityPlayer.UnitySendMessage("BluetoothLEReceiver", "OnBluetoothData", text);
  }  
  
  /**
   * Registered in initialize. It turns adapter power changes into the same messages initialize
   * sends, so switching Bluetooth on later still gives StatePoweredOn followed by Initialized.
   * Other states, such as the turning-on and turning-off transitions, are ignored.
   */
  private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      final String action = intent.getAction();

      if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
        final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
        switch(state) {
        case BluetoothAdapter.STATE_OFF:
          sendUnityMessage("StatePoweredOff");
          break;
        case BluetoothAdapter.STATE_ON:
          sendUnityMessage("StatePoweredOn");
          sendUnityMessage("Initialized");
          break;
        }
      }
    }
  };    
 
  /**
   * Must follow setContext, because it registers the receiver and looks up services through
   * mContext. Only asCentral true with asPeripheral false can set mBluetoothAdapter. Any other
   * combination, or a device without BLE, leaves the adapter null, and later scans then log and
   * return.
   */
  public void initialize(boolean asCentral, boolean asPeripheral)
  {
    log("initialize");

    // Handler on the main looper, used to post the 30-second ScanTimeout and to cancel it.
    mHandler = new Handler(Looper.getMainLooper());
    
    mUserChrStrings[0] = UUID_WANTED_CHR_TELEMETRY;
    mUserChrStrings[1] = UUID_WANTED_CHR_CMD;

    // Listen for BT adapter events
    IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
    mContext.registerReceiver(mReceiver, filter);

    // Parse characteristic strings
    mUUIDDescService = UUID.fromString(UUID_DESC_SERVICE);
    mUUIDUpdateNotificationDescriptor = UUID.fromString(UUID_UPDATE_NOTIFICATION_DESCRIPTOR);
    mUUIDModelCharacteristic = UUID.fromString(UUID_MODEL_CHARACTERISTIC);
    mUUIDFirmwareCharacteristic = UUID.fromString(UUID_FIRMWARE_CHARACTERISTIC);
    mUUIDHardwareCharacteristic = UUID.fromString(UUID_HARDWARE_CHARACTERISTIC);
    // Null slots stay null in mUUIDUserChrs, so they never equal a characteristic UUID.
    for (int i = 0; i < MAX_CHRS; i++) {
      if (mUserChrStrings[i] != null) {
        mUUIDUserChrs[i] = UUID.fromString(mUserChrStrings[i]);
      }
    }
    
    // Set up bluetooth adapter
    if (asPeripheral || !asCentral) {  
      log("Peripheral mode not supported");
    }
    else {
      if (!mContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
        log("BLE not supported");
      }
      else {
        BluetoothManager bluetoothManager = (BluetoothManager)mContext.getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = bluetoothManager.getAdapter();
        if (mBluetoothAdapter == null) {
          log("BLE not supported");
        }
        else {
          // The adapter is kept even when it is disabled. Unity gets StatePoweredOff now and, once
          // Bluetooth is enabled, gets StatePoweredOn and Initialized from the receiver.
          if (!mBluetoothAdapter.isEnabled()) {
            log("BLE not enabled");
            sendUnityMessage("StatePoweredOff");
          }
          else {
            sendUnityMessage("StatePoweredOn");
            sendUnityMessage("Initialized");
          }
        }
      }
    }    
  }

  public void deinitialize()
  {
    sendUnityMessage("DeInitialized");
  }

  /**
   * Disconnects by the stored connection name. If no name is stored, lookupDevice returns null,
   * and only the subscription flag and the GATT references are cleared.
   */
  public void CleanUp() {
    // The flag turns a call made while a cleanup is already running into a no-op. It is reset
    // afterwards so later calls run normally.
    if (!mCleaningUp) {
      mCleaningUp = true;
      log("disconnect sammm"
        + mRemoteGattName);
      disconnectPeripheral(mRemoteGattName);
      mCleaningUp = false;
    }
  }

  /**
   * Forgets everything learned about the last device. Clearing mRemoteDevice is what lets the scan
   * callback accept a new device.
   */
  public void CleanUpOldDeviceStatus() {
    mModelName = null;
    mFirmwareRevision = null;
    mHardwareRevision = null;
    mConnected = false;
    mConnectedFully = false;
    mRemoteDevice = null;
    mDescService = null;
    mUserService = null;
    mSetupComplete = false;
  }

  public void setWantedDeviceName(String deviceName)
  {
    log("Searching for devices {" + deviceName + "}");
    // Names may be separated by "|" or ",", and each is matched as a prefix. For example,
    // "CyriRo_HC|Pen" gives ["CyriRo_HC", "Pen"]. An empty string splits to [""], whose only entry
    // is skipped, so no device matches. A null argument throws.
    mWantedDeviceNames = deviceName.replace("|", ",").split(",");  
  }

  /**
   * The callback is also stored in mScanCallback, because stopScan must pass the same object to
   * the scanner to stop this scan.
   */
  private ScanCallback generateScanCallback() {
    mScanCallback = new ScanCallback(){
      @Override
      public void onScanResult(int callbackType, ScanResult result) {
        super.onScanResult(callbackType, result);

        // Scanning callback
        final BluetoothDevice device = result.getDevice();
        final int lRSSI = result.getRssi();
        final String lDeviceUUID = device.getAddress();
        final String lDevName = device.getName();
        final String lAdvertisedDeviceName = result.getScanRecord().getDeviceName();
        // The name carried in the advertisement is preferred over the device's cached name.
        final String lGoodName = (lAdvertisedDeviceName == null) ? lDevName : lAdvertisedDeviceName;
        final String lDeviceNameQuoted = lGoodName == null ? "null" : "'" + lGoodName + "'";
        log("BLE5 scanning callback found device UUID='" + lDeviceUUID + "' name=" + lDeviceNameQuoted
          + " RSSI=" + Integer.toString(lRSSI));
        
        // Does name match??
        boolean bMatchName = true;
        // Example: with wanted prefixes [Dev, Pen], the name Dev_7 matches the first prefix,
        // Pencil matches Pen, and Robot matches neither. A device without a name never matches
        // while prefixes are set.
        if (mWantedDeviceNames != null && mWantedDeviceNames.length > 0)
        {
          bMatchName = false;
          if (lGoodName == null) {
            // Don't call useless matches
          }
          else {
            for (String sWanted : mWantedDeviceNames)
            {
              // If wanted is null, ignore it
              if (sWanted != null && sWanted.length() > 0)
              {
                if (lGoodName.startsWith(sWanted)) {
                  bMatchName = true;
                  break;
                }
              }
            }
          }
        }
        // These branches only log why a result is ignored. The decision itself is made by the
        // condition below.
        if (!mScanning) {
          log("Not scanning");
        } else if (!bMatchName) {
          log("Name not matched");
        } else if (mRemoteDevice != null) {
          log("Remote already connected");
        }
        // Only the first matching named result is taken. Setting mRemoteDevice and clearing
        // mScanning make any results that arrive before the scanner stops fall through.
        if (bMatchName && mScanning && lGoodName != null && mRemoteDevice == null) {
          mRemoteDevice = device;
          mScanning = false;
          stopScan();
          log("BLE5 discovered a wanted device (" + lGoodName + ") RSSI "
            + Integer.toString(lRSSI));
          // For a device named Dev_7 at RSSI -60, the message is DiscoveredPeripheral~0~ followed
          // by the device address and then ~Dev_7~-60.
          sendUnityMessage("DiscoveredPeripheral~0~" + lDeviceUUID
            + "~" + lGoodName + "~" + Integer.toString(lRSSI));
        }
      }

      @Override
      public void onScanFailed(int errorCode) {
        super.onScanFailed(errorCode);
        log("BLE5 scanning callback error=" + Integer.toString(errorCode));
      }
    };
    return mScanCallback;
  }

  /**
   * The argument is split like the device names, on | or comma, and each part must be a full UUID
   * string, or UUID.fromString throws before scanning starts. A null argument throws. These UUIDs
   * are not given to the scanner; they only choose mUserService after connecting.
   */
  public void scanForPeripheralsWithServices(String serviceUUIDsString) {
    log("StartBluetoothScan");

    mUserServiceString = serviceUUIDsString;
    String lSeparatedUUIDs[] = mUserServiceString.replace("|", ",").split(",");
    for (int i=0;i<lSeparatedUUIDs.length;i+=1) {
      log(lSeparatedUUIDs[i]);
      mUUIDUserService.add(UUID.fromString(lSeparatedUUIDs[i]));
    }

    if (mBluetoothDisallowed) {
      log("Bluetooth disallowed by user!");
      return;
    }

    if (mHandler != null) {
      // 30000 ms is 30 seconds. The timeout is posted before the adapter check, so it is queued
      // even when no scan starts.
      mHandler.postDelayed(new ScanTimeout(this), 30000);
    }

    if (mBluetoothAdapter == null) {
      log("Scan failed due to null adapter");
      return;
    }

    // Set before the scanner is fetched, so results delivered right after startScan are accepted.
    mScanning = true;

    scanner = mBluetoothAdapter.getBluetoothLeScanner();
    if (scanner == null) {
      log("Scan failed due to null BluetoothLeScanner");
    } else {
      // No filters or settings are passed, so every advertising device reaches the callback and
      // the name prefixes do the filtering.
      scanner.startScan(generateScanCallback());
    }
  }

  /**
   * Removes every pending mHandler callback, including a posted ScanTimeout, stops the scanner and
   * clears the flag the scan callback checks. If Bluetooth is disallowed or the adapter is null, it
   * returns before any of these happens.
   */
  public void stopScan() {
    log("StopBluetoothScan");

    if (mBluetoothDisallowed) {
      log("Bluetooth disallowed by user!");
      return;
    }

    if (mBluetoothAdapter == null) return;

    if (mHandler != null) {
      mHandler.removeCallbacksAndMessages(null);
    }

    if (scanner != null) {
      scanner.stopScan(mScanCallback);
    }

    mScanning = false;
  }

  /**
   * Needs a device picked by a scan, and opens a GATT only while none is open, with autoConnect
   * false for a direct attempt. The name is stored only as a key, since lookupDevice returns the
   * GATT for any non-null name. Progress arrives in mRemoteGattCallback.
   */
  public void connectToPeripheral(String name) {
    log("connectToPeripheral");
    // Cleared first, so an attempt that is skipped or fails leaves no name, and later lookups
    // return null.
    mRemoteGattName = null;
    // Lookup the device
    if (mRemoteDevice != null) {
      if (!mBluetoothDisallowed && mRemoteGatt == null) {
        log("Connecting to '" + name + "'");
        BluetoothGatt lGatt = mRemoteDevice.connectGatt(mContext, false, mRemoteGattCallback);
        if (lGatt == null) {
          log("No remote GATT for '" + name + "'");
        } else {
          
          mRemoteGatt = lGatt;
          mRemoteGattName = name;
          log("DID WE SET");
        }
      }
    } else {
      log("Trying to connect to wrong peripheral: " + name);
    }
  }

  /**
   * Clears the subscription flag and the GATT references whatever the name is. The disconnect
   * itself happens only for a non-null name with an open GATT, and the close follows in
   * onConnectionStateChange.
   */
  public void disconnectPeripheral(String name) {
    // Lookup the device
    log("DISCONNECT SAM" + name);
    log("DISONNECT SAM" + mRemoteGattName);
    BluetoothGatt lDevice = lookupDevice(name);
    if (lDevice != null) {
      log("Disconnecting from '" + name + "'");
      lDevice.disconnect();
      SetSubscribed(lDevice, mUserService, mUUIDUserChrs[0], false);
    }
    mSubscribed = false;
    mRemoteGatt = null;
    mRemoteGattName = null;
  }

  /**
   * Any non-null name returns the single open GATT. The name's value is never compared.
   */
  private BluetoothGatt lookupDevice(String name) {
    if (name == null) {
      return null;
    } else {
      return mRemoteGatt;
    }
  }

  /**
   * Compares case-insensitively against the two known service UUID strings. Both services stay
   * null until onServicesDiscovered fills them.
   */
  private BluetoothGattService lookupService(String service) {
    if (service.equalsIgnoreCase(UUID_DESC_SERVICE)) {
      return mDescService;
    } else if (service.equalsIgnoreCase(UUID_WANTED_SERVICE)) {
      return mUserService;
    } else {
      return null;
    }
  }

  /**
   * The user slots are checked first, and equalsIgnoreCase against a null slot is false, so empty
   * slots are passed over. The three device-information UUIDs come next, and anything else gives
   * null, which makes the callers do nothing.
   */
  private UUID lookupCharacteristic(String characteristic) {
    for (int i=0; i < MAX_CHRS; i++) {
      if (characteristic.equalsIgnoreCase(mUserChrStrings[i])) {
        return mUUIDUserChrs[i];
      }
    }
    if (characteristic.equalsIgnoreCase(UUID_MODEL_CHARACTERISTIC)) {
      return mUUIDModelCharacteristic;
    } else if (characteristic.equalsIgnoreCase(UUID_FIRMWARE_CHARACTERISTIC)) {
      return mUUIDFirmwareCharacteristic;
    } else if (characteristic.equalsIgnoreCase(UUID_HARDWARE_CHARACTERISTIC)) {
      return mUUIDHardwareCharacteristic;
    } else
      return null;
  }

  /**
   * Starts an asynchronous read whose value arrives in onCharacteristicRead. Any failed lookup
   * makes the call a silent no-op. idchar is not used.
   */
  public void readCharacteristic(int idchar, String name, String service, String characteristic) {
    // Lookup the device, service and characteristic
    BluetoothGatt lDevice = lookupDevice(name);
    BluetoothGattService lService = lookupService(service);
    UUID lId = lookupCharacteristic(characteristic);
    if ((lDevice != null) && (lService != null) && (lId != null)) {
      // This call (usually) only initiates a async read
      BluetoothGattCharacteristic lCharacteristic = lService.getCharacteristic(lId);
      if (lCharacteristic != null) {
        lDevice.readCharacteristic(lCharacteristic);
      }
    }
  }

  public void writeCharacteristic(int idchar, String name, String service, String characteristic
    , String strdata, int length, boolean withResponse) {
    
    // Lookup the device, service and characteristic
    BluetoothGatt lDevice = lookupDevice(name);
    BluetoothGattService lService = lookupService(service);
    UUID lId = lookupCharacteristic(characteristic);
    
    if ((lDevice != null) && (lService != null) && (lId != null)) {
      BluetoothGattCharacteristic lCharacteristic = lService.getCharacteristic(lId);
      if (lCharacteristic != null) {
        byte[] value = Base64.Instance.Decode(strdata);
        // Arrays.copyOf truncates or pads with zeros to length. With 6 decoded bytes, length 4
        // sends the first 4 bytes, and length 8 sends the 6 bytes plus two zero bytes. A negative
        // length throws.
        byte[] trimmed = Arrays.copyOf(value, length);
        lCharacteristic.setValue(trimmed);
        // The default write type asks the peripheral for an acknowledgement; the no-response type
        // does not.
        lCharacteristic.setWriteType(withResponse ? BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
          : BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);

        lDevice.writeCharacteristic(lCharacteristic);
      }
    }
  }

  /**
   * A failed lookup passes null on to SetSubscribed, which logs and returns.
   */
  public void subscribeCharacteristic(int idchar, String name, String service, String characteristic) {
    // Lookup the device, service and characteristic
    BluetoothGatt lDevice = lookupDevice(name);
    BluetoothGattService lService = lookupService(service);
    UUID lId = lookupCharacteristic(characteristic);
    SetSubscribed(lDevice, lService, lId, true);
  }

  public void unSubscribeCharacteristic(int idchar, String name, String service, String characteristic) {
    // Lookup the device, service and characteristic
    BluetoothGatt lDevice = lookupDevice(name);
    BluetoothGattService lService = lookupService(service);
    UUID lId = lookupCharacteristic(characteristic);
    SetSubscribed(lDevice, lService, lId, false);
  }

  /**
   * Checks run in order: a missing UUID, then a missing service, then incomplete setup, which
   * resets mSubscribed instead of subscribing. The descriptor write switches notifications on or
   * off at the peripheral, and setCharacteristicNotification makes the local stack deliver them to
   * onCharacteristicChanged; data arrives only when both are done.
   */
  public void SetSubscribed(BluetoothGatt aDevice, BluetoothGattService aService, UUID aUUID, boolean aSubscribed) {
    if (aUUID == null) {
      log("SetSubscribed: null UUID");
    } else if (aService == null) {
      log("SetSubscribed: No service connected.");
    } else if (!mSetupComplete) {
      log("SetSubscribed: Setup incomplete. Forcing subscribed to false");
      mSubscribed = false;
    } else if (mSubscribed != aSubscribed) {
      if (aSubscribed) {
        log("BLE Subscribing...");
      } else
        log("BLE UnSubscribing...");
      BluetoothGattCharacteristic lCharacteristic = aService.getCharacteristic(aUUID);
      if (lCharacteristic != null) {
        log("Enabling descriptor for " + aUUID.toString());

        BluetoothGattDescriptor lDescriptor = lCharacteristic.getDescriptor(mUUIDUpdateNotificationDescriptor);
        if (lDescriptor == null) {
          log("Null descriptor!!");
        } else {
          lDescriptor.setValue(aSubscribed ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
            : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
          aDevice.writeDescriptor(lDescriptor);
        }
        log("Setting subscription " + (aSubscribed ? "on" : "off") + " for " + aUUID.toString());
       
        aDevice.setCharacteristicNotification(lCharacteristic, aSubscribed);
        
        // Recorded even when the descriptor was missing, so a later request for the same state is
        // skipped.
        mSubscribed = aSubscribed;
        
      } else {
        log("Unknown characteristic "  + aUUID.toString());
      }
    }
  }  
      
    /**
     * Receives GATT events, which Android delivers on a Binder thread rather than on the main
     * looper.
     */
    private final BluetoothGattCallback mRemoteGattCallback = new BluetoothGattCallback() {

      @Override
      public void onConnectionStateChange(BluetoothGatt aGatt, int aStatus, int aNewState) {
        if (aStatus == BluetoothGatt.GATT_SUCCESS) {
          log("** onConnectionStateChange received success with new state " + aNewState);
          if (aNewState == BluetoothGatt.STATE_CONNECTED) {
            mConnected = true;
            // Services and characteristics can be looked up only after discovery, whose result
            // arrives in onServicesDiscovered.
            aGatt.discoverServices();
            log("Connected to remote device " + mRemoteDevice.getAddress()
              + ", attempting to discover services");
          } else if (aNewState == BluetoothGatt.STATE_DISCONNECTED) {
            // The address comes from the GATT's own device, because a failure callback before
            // this one may already have cleared mRemoteDevice.
            log("Disconnected from remote device");
            sendUnityMessage("DisconnectedPeripheral~0~" + aGatt.getDevice().getAddress());

            // Closing releases the GATT client. CleanUp then clears mRemoteGatt, and
            // CleanUpOldDeviceStatus clears mRemoteDevice, so a new scan and connection can start.
            aGatt.close();

            CleanUp();
            CleanUpOldDeviceStatus();
          }
        } else {
          log("** onConnectionStateChange received failure " + aStatus
            + " with new state " + aNewState);
          // On a failure status, GATT is closed only when the new state is disconnected, but the
          // state is reset for any new state.
          if (aNewState == BluetoothGatt.STATE_DISCONNECTED) {
            log("Disconnected from remote device");
            sendUnityMessage("DisconnectedPeripheral~0~" + aGatt.getDevice().getAddress());
            // Clean Gatt link
            aGatt.close();
          }
          // clean up
          CleanUp();
          CleanUpOldDeviceStatus();
        }
      }

      @Override
      public void onServicesDiscovered(BluetoothGatt aGatt, int aStatus) {
        if (aStatus == BluetoothGatt.GATT_SUCCESS) {
          log("Services discovered");

          List<BluetoothGattService> lServices = aGatt.getServices();

          // Log services and chrs discovered
          for (BluetoothGattService lService : lServices) {
            UUID lServiceUUID = lService.getUuid();
            log("Service: " + lServiceUUID.toString());
            // Only the first service of each kind is kept. Because of the else-if, a service
            // matching the device-information UUID is never taken as the user service.
            if (lServiceUUID.equals(mUUIDDescService) && mDescService == null) {
              log("  Found descriptor service");
              mDescService = lService;
            } else if (mUUIDUserService.contains(lServiceUUID) && mUserService == null) {
              log("  Found user service");
              mUserService = lService;
            }

            List<BluetoothGattCharacteristic> gattCharacteristics = lService.getCharacteristics();
            for (BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {
              log("  CHR: " + gattCharacteristic.getUuid().toString());
            }
          }

          log("Services ok");

          // Set even when neither service was found. In that case SetSubscribed stops at its
          // null-service check.
          mSetupComplete = true;

          // ConnectedPeripheral is sent from here only when a user service was found.
          if (mUserService != null) {
            UUID lFirstUUID = UUID.fromString(UUID_WANTED_CHR_TELEMETRY);
            BluetoothGattCharacteristic lCharacteristic = mUserService.getCharacteristic(lFirstUUID);
            if (lCharacteristic == null) {
              log("Unknown initial characteristic: " + lFirstUUID.toString());
              sendUnityMessage("ConnectedPeripheral~0~" + mRemoteDevice.getAddress());
            } else {
              log("Telling unity we are connected to device " + mRemoteDevice.getAddress());
              sendUnityMessage("ConnectedPeripheral~0~" + mRemoteDevice.getAddress());
            }
          }
        } else {
          log("Error detecting services: " + aStatus);
        }
      }

      @Override
      public void onCharacteristicRead(BluetoothGatt aGatt, BluetoothGattCharacteristic aCharacteristic
        , int aStatus) {
        if (aStatus == BluetoothGatt.GATT_SUCCESS) {
          UUID lCharacteristicUUID = aCharacteristic.getUuid();
          log("BLE read: " + lCharacteristicUUID.toString());

          byte[] lData = aCharacteristic.getValue();
          if (lData != null) {
            // The three device-information values are kept as raw bytes.
            if (lCharacteristicUUID.equals(mUUIDModelCharacteristic)) {
              mModelName = lData;
              log("Characteristic: Model=" + new String(lData));
            } else if (lCharacteristicUUID.equals(mUUIDFirmwareCharacteristic)) {
              mFirmwareRevision = lData;
              log("Characteristic: Firmware=" + new String(lData));
            } else if (lCharacteristicUUID.equals(mUUIDHardwareCharacteristic)) {
              mHardwareRevision = lData;
              log("Characteristic: Model=" + new String(lData));
            } else if (lCharacteristicUUID.equals(UUID.fromString(UUID_WANTED_CHR_TELEMETRY))
              && !mConnectedFully) {
              // The first successful telemetry read sends another ConnectedPeripheral.
              // mConnectedFully stops later reads from sending it again.
              log("Initial characteristic read");
              sendUnityMessage("ConnectedPeripheral~0~" + mRemoteDevice.getAddress());
              mConnectedFully = true;
            }
            // Every successful read is also passed on like a notification, but only reads of user
            // slots reach Unity.
            onCharacteristicChanged(aGatt, aCharacteristic);
          }
        } else {
          log("onCharacteristicRead Failed!");
        }
      }

      @Override
      public void onCharacteristicWrite(BluetoothGatt aGatt, BluetoothGattCharacteristic aCharacteristic
        , int aStatus) {
        if (aStatus == BluetoothGatt.GATT_SUCCESS) {
          UUID lCharacteristicUUID = aCharacteristic.getUuid();
          log("BLE written: " + lCharacteristicUUID.toString());
        }
      }

      @Override
      public void onCharacteristicChanged(BluetoothGatt aGatt, BluetoothGattCharacteristic aCharacteristic) {
        UUID lCharacteristicUUID = aCharacteristic.getUuid();
        if (lCharacteristicUUID != null)
        {
          aCharacteristic.getInstanceId();
        }
        
        BluetoothGattService gattService = aCharacteristic.getService();
        if (gattService != null)
        {
          gattService.getInstanceId();
        }
        
        // Characteristics outside the user slots, such as the device-information ones, produce no
        // message.
        byte[] lData = aCharacteristic.getValue();
        if ((lData != null) && (lCharacteristicUUID != null))
        {
          // Forward as Base64 prefixed by the two-digit characteristic slot number
          String str = Base64.Encode(lData);
          for (int i = 0; i < MAX_CHRS; i++) 
          {
            if (lCharacteristicUUID.equals(mUUIDUserChrs[i])) 
            {
              // Example: a notification on the command UUID in slot 1 is sent as 02 followed by
              // its Base64 text, and telemetry in slot 0 gets 01. The prefix stays two characters
              // because MAX_CHRS is 5.
              String schr = "0" + Integer.toString(i + 1);
              sendUnityData(schr + str);
            }
          }
        }
      }

      @Override
      public void onDescriptorWrite(BluetoothGatt aGatt, BluetoothGattDescriptor aDescriptor, int aStatus) {
        // Only logs the result of the notification-descriptor write that SetSubscribed started.
        UUID lDescriptorUUID = aDescriptor.getUuid();
        if (aStatus == BluetoothGatt.GATT_SUCCESS) {
          log("Writing succeeded for descriptor " + lDescriptorUUID.toString());
        } else {
          log("Writing failed for descriptor " + lDescriptorUUID.toString()
            + " with error code " + aStatus);
        }
      }
       
  };

}
