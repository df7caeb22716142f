/*
 * Finds Bluetooth controllers by the name they report during classic discovery and connects to
 * them over GATT. Over GATT it either reads their firmware version or sends a command that makes
 * them reboot into a bootloader. When discovery then reports a bootloader name, it flashes a zip
 * through the DFU library's DfuServiceInitiator. The broadcast receiver, the GATT callback and the
 * DFU progress listener all write shared fields: command, discover, scanForSSID, deviceType and
 * state. Callers poll those fields through the Get methods. The expected order is the constructor,
 * which registers the receiver, then InitPlugin, then one of the scan or version methods.
 */
package com.cyriro.otaplugin;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.util.Log;

import java.util.List;
import java.util.UUID;

import no.nordicsemi.android.dfu.DfuProgressListener;
import no.nordicsemi.android.dfu.DfuProgressListenerAdapter;
import no.nordicsemi.android.dfu.DfuServiceInitiator;
import no.nordicsemi.android.dfu.DfuServiceListenerHelper;

/**
 * Every public method returns at once, and the outcome arrives later through callbacks. Callers
 * poll GetState, GetErrorCode and the other getters; the getters return enum values by ordinal.
 */
public class OTA {

    /**
     * Reported unchanged by GetPluginVersion.
     */
    static String pluginVersion = "V1.6";
    /**
     * GetState returns ordinal(), so the order of these constants is the number callers see. For
     * example, State_error is 9 and State_checkFimwareVersionHaveResult is 11. Inserting or
     * reordering a constant shifts every later number.
     */
    enum State {
        State_doNothing,
        State_scanForDevicesStart,
        State_scanForDevicesInProgress,
        State_scanForDevicesFinished,
        State_firmwareUpdateStart,
        State_firmwareUpdateInProgress,
        State_firmwareUpdateFinished,
        State_deviceDisconnecting,
        State_deviceDisconnected,
        State_error,
        State_checkFimwareVersionInProgress,
        State_checkFimwareVersionHaveResult
    }

    /**
     * Also exposed by ordinal through GetErrorCode: none is 0, deviceNotFound is 1, noDFUService
     * is 2.
     */
    enum ErrorCode {
        none,
        deviceNotFound,
        noDFUService
    }

    State state = State.State_doNothing;
    ErrorCode errorCode = ErrorCode.none;
    /**
     * Fraction from 0 to 1, not a percentage; onProgressChanged scales the DFU library's 0–100
     * value by 0.01.
     */
    float mPercent = 0;
    /**
     * Concatenated directly in front of the file name in FlashDevice, so a directory path must end
     * with its separator.
     */
    String firmwarePath = "";
    /**
     * The receiver uses this name, not an argument, when a bootloader device appears during
     * discovery; SetFirmwareFileName replaces it.
     */
    String firmwareFileName = "fw_vrse_01762_pd_14756_dfu";
    String firmwareFileToCheck = "";
    /**
     * Holds the message of the last DFU error and is not cleared by ResetErrorCode.
     */
    String errorString = "";

    /**
     * Values for deviceType; deviceType_MAX is the exclusive upper bound that SetDeviceType
     * checks.
     */
    static int deviceType_VRSE = 0;
    static int deviceType_RECOIL = 1;
    static int deviceType_MAX = 2;


    /**
     * Compared as strings with getUuid().toString(), which yields lowercase hex, so these UUIDs
     * must stay lowercase to match.
     */
    private final String VRSE_writeCharacteristicUUID = "77ae0002-719e-b8be-e611-dc493e2e5058";
    private final String VRSE_readCharacteristicUUID = "77ae0003-719e-b8be-e611-dc493e2e5058";
    private final String RECOIL_writeCharacteristicUUID = "e6f59d13-8230-4a5c-b22f-c062b1d329e3";
    private final String RECOIL_readCharacteristicUUID = "e6f59d11-8230-4a5c-b22f-c062b1d329e3";
    /**
     * Filled in by onServicesDiscovered, so they stay null until a connected device's services
     * have been discovered.
     */
    BluetoothGattCharacteristic VRSE_gattWriteCharacteristic,VRSE_gattReadCharacteristic;
    BluetoothGattCharacteristic RECOIL_gattWriteCharacteristic,RECOIL_gattReadCharacteristic;

    /**
     * Picks the branch taken in onServicesDiscovered and onCharacteristicRead; the receiver sets
     * it when it connects to a device.
     */
    int deviceType = deviceType_VRSE;
    /**
     * Tells the GATT callback what to do once connected. 0 asks for the firmware version and 1
     * sends the command that leads to a bootloader reboot. After a VRSE version reply it becomes
     * -1, so later notifications take the schema branch instead.
     */
    int command = 0;
    /**
     * Set and cleared only by onConnectionStateChange and Disconnect. It gates PlayHaptic,
     * SetSchema and VRSEWriteFirmware, and RequestFirmwareVersion refuses to start while it is
     * true.
     */
    boolean connected = false;
    /**
     * The payload bytes for ExecuteVRSECommand's commands 3 and 2; the setters truncate the
     * caller's int to its low 8 bits.
     */
    byte schema = 6;
    byte value1 = 1;
    byte value2 = 0;

    /**
     * Decoded from VRSE notifications in onCharacteristicChanged and only read back through the
     * getters.
     */
    int digitalButtons = 0;
    int magStatus = 0;
    int rollPitchYaw = 0;
    int accelLow = 0,accelHigh = 0;
    int WX = 0;
    int YZ = 0;
    int productID = 0;
    int battery = 0;
    /**
     * Increased by 16, wrapping at 256, before each RECOIL boot write, so the first write sends
     * 17.
     */
    int cmdSequence = 1;


    /**
     * The standard Client Characteristic Configuration Descriptor UUID; writing it is how a GATT
     * client turns notifications on at the peripheral.
     */
    private static final String UUID_UPDATE_NOTIFICATION_DESCRIPTOR = "00002902-0000-1000-8000-00805f9b34fb";

    private UUID     mUUIDUpdateNotificationDescriptor;


    String deviceHardwareAddress;
    String deviceName;
    private BluetoothAdapter bluetoothAdapter;
    /**
     * Gate for the receiver. Discovery-started and device-found broadcasts are ignored while it is
     * false, but discovery-finished is handled regardless.
     */
    boolean discover = false;
    private BluetoothDevice selectedDevice;
    private BluetoothGatt bluetoothGatt;
    /**
     * Replaced by whatever array the characteristic returns, so its length follows the device's
     * payload, not this initial 20.
     */
    byte[] readBuffer = new byte[20];
    int firmwareVersionNumber = 0;
    /**
     * Name filter for discovery results. null turns the filter off in the receiver.
     */
    String scanForSSID = "";

    private Context context;

    /**
     * Receives broadcasts only while the context registration made in the constructor is active.
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            // selectedDevice is set only in the two bootloader branches below. A discovery that
            // ended after merely connecting over GATT therefore also reports deviceNotFound.
            if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                state = State.State_scanForDevicesFinished;
                if(selectedDevice == null)
                    errorCode = ErrorCode.deviceNotFound;
                Log.d("OTAPLUGIN:","Scan for devices finished");

            } else if(discover) {
                if (BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(action)) {
                    state = State.State_scanForDevicesStart;
                    errorCode = ErrorCode.none;
                    Log.d("OTAPLUGIN:","Scan for devices started");
                } else if (BluetoothDevice.ACTION_FOUND.equals(action)) {

                    BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

                    deviceName = device.getName();
                    deviceHardwareAddress = device.getAddress();

                    // Devices that report no name are skipped entirely, with no log line.
                    if (deviceName != null ) {
                        // Filtering applies only when a target name is set. For example, with
                        // scanForSSID "SRG1_BL", a device named "SRG1_A" is rejected, while
                        // "VRSE_BL" still passes because it contains "VRSE_B".
                        if (scanForSSID != null) {

                            Boolean overrideRejectCheck = false;

                            // A "CyriRo_HC" device passes while looking for "VRSE_Controller". Any
                            // name containing "VRSE_B" passes whatever scanForSSID holds.
                            if (scanForSSID.equals("VRSE_Controller") && deviceName.equals("CyriRo_HC"))
                                overrideRejectCheck = true;

                                if (!scanForSSID.equals(device.getName()) && !overrideRejectCheck && !deviceName.contains("VRSE_B")) {
                                    Log.d("OTAPLUGIN:", "Ignoring device " + device.getName() + " Searching for " + scanForSSID);
                                    return;
                                }

                        }
                        Log.d("OTAPLUGIN:","Found - " + deviceName + "-" + deviceHardwareAddress);

                        // The branches below are not exclusive else-ifs; each tests the name on
                        // its own. The GATT branches clear discover and retarget scanForSSID at
                        // the bootloader name but leave discovery running. The same discovery
                        // session can then report the rebooted device once a boot command sets
                        // discover back to true.
                        if (deviceName.equals("CyriRo_HC")) {
                            Log.d("OTAPLUGIN:","CyriRo_HC");
                            discover = false;
                            // Only starts the connection. onConnectionStateChange continues the
                            // chain with service discovery, and onServicesDiscovered then acts on
                            // the command field.
                            bluetoothGatt = device.connectGatt(context, false, gattCallback);
                            scanForSSID = "VRSE_BL";
                            deviceType = deviceType_VRSE;
                        }

                        if (deviceName.equals("VRSE_Controller")) {
                            Log.d("OTAPLUGIN:","VRSE_Controller");
                            discover = false;
                            bluetoothGatt = device.connectGatt(context, false, gattCallback);
                            deviceType = deviceType_VRSE;
                            scanForSSID = "VRSE_BL";
                        }

                        // Trace for a VRSE update: "VRSE_Controller" is found, the GATT connection
                        // leads to the boot command being written, and ExecuteVRSECommand(1) sets
                        // discover to true. A later report of a "VRSE_BL" name lands here and
                        // starts the flash.
                        if (deviceName.contains("VRSE_B")) {
                            Log.d("OTAPLUGIN:","FOUND VRSE IN DFU-READY MODE");
                            discover = false;
                            selectedDevice = device;
                            // Discovery is stopped before the DFU service connects, because
                            // Android advises against running discovery during a connection.
                            bluetoothAdapter.cancelDiscovery();
                            FlashDevice(firmwareFileName);
                        }

                        if (deviceName.equals("SRG1_BL")) {
                            Log.d("OTAPLUGIN:", "FOUND RECOIL IN DFU-READY MODE");
                            discover = false;
                            selectedDevice = device;
                            bluetoothAdapter.cancelDiscovery();
                            FlashDevice(firmwareFileName);
                        }

                        // Names that match "SRG1_BL" also contain "SRG1_", but only the DFU-ready
                        // block above is meant for them.
                        if (deviceName.contains("SRG1_") && !deviceName.equals("SRG1_BL")) {
                            Log.d("OTAPLUGIN:", "RECOIL");
                            discover = false;
                            bluetoothGatt = device.connectGatt(context, false, gattCallback);
                            deviceType = deviceType_RECOIL;
                            scanForSSID = "SRG1_BL";
                        }
                    }
                }
            }
        }
    };

    /**
     * Must run after the constructor, which supplies context. When it returns false,
     * bluetoothAdapter stays null, and every scan and version method dereferences that field, so
     * they need a successful InitPlugin first.
     */
    public boolean InitPlugin()
    {
        Log.d("OTAPLUGIN:","InitPlugin()");
        Log.d("OTAPLUGIN:","WTF IS HAPPENING!!!()");

        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if(bluetoothAdapter == null)
            return false;

        // Parsed once here for the descriptor lookup in onCharacteristicWrite, which needs it
        // before notifications can be enabled.
        mUUIDUpdateNotificationDescriptor = UUID.fromString(UUID_UPDATE_NOTIFICATION_DESCRIPTOR);

        // Disconnect unregisters this listener, so DFU progress stops reaching the fields until
        // InitPlugin is called again.
        DfuServiceListenerHelper.registerProgressListener(context, mDfuProgressListener);

        errorCode = ErrorCode.none;
        state = State.State_doNothing;
        mPercent = 0;
        Log.d("OTAPLUGIN:","End of OTA()");
        Log.d("OTAPLUGIN:","End of InitPlugin()");

        return true;
    }

    /**
     * Looks for "VRSE_Controller" by default. command 1 means a controller it connects to is told
     * to reboot into its bootloader, which makes the scan lead to a flash.
     */
    public boolean ScanForDevices(int id)
    {
        scanForSSID = "VRSE_Controller";

        Log.d("OTAPLUGIN:","ScanForDevices()");
        // Cancelling and restarting gives a fresh discovery session that runs under the new name
        // filter.
        if(bluetoothAdapter.isDiscovering()) {
            bluetoothAdapter.cancelDiscovery();
        }
        bluetoothAdapter.startDiscovery();

        discover = true;
        deviceHardwareAddress = "";
        deviceName = "";
        errorCode = ErrorCode.none;
        // Cleared to doNothing here; the discovery-started broadcast then moves it to
        // State_scanForDevicesStart.
        state = State.State_doNothing;
        selectedDevice = null;
        command = 1;

        return true;

    }

    /**
     * Same as the int overload but with a caller-chosen name; a null name disables filtering in
     * the receiver.
     */
    public boolean ScanForDevices(String targetSSID)
    {
        scanForSSID = targetSSID;

        Log.d("OTAPLUGIN:","ScanForDevices() Looking for " + targetSSID);
        if(bluetoothAdapter.isDiscovering()) {
            bluetoothAdapter.cancelDiscovery();
        }
        bluetoothAdapter.startDiscovery();

        discover = true;
        deviceHardwareAddress = "";
        deviceName = "";
        errorCode = ErrorCode.none;
        state = State.State_doNothing;
        selectedDevice = null;
        command = 1;

        return true;

    }

    /**
     * Keeps whatever scanForSSID the last call left and forces the VRSE path. command 0 makes a
     * connected device report its firmware version instead of rebooting. The file name is only
     * stored.
     */
    public boolean CheckFirmwareVersion(String firmwareFile)
    {
        firmwareFileToCheck = firmwareFile;

        deviceType = deviceType_VRSE;
        Log.d("OTAPLUGIN:","CheckFirmwareVersion()");
        if(bluetoothAdapter.isDiscovering()) {
            bluetoothAdapter.cancelDiscovery();
        }
        bluetoothAdapter.startDiscovery();

        discover = true;
        deviceHardwareAddress = "";
        deviceName = "";
        errorCode = ErrorCode.none;
        state = State.State_doNothing;
        selectedDevice = null;
        command = 0;

        return true;

    }

    /**
     * Refuses with false while a GATT link is up, so a second query cannot start over an existing
     * connection. deviceType is left to the receiver branch that connects.
     */
    public boolean RequestFirmwareVersion(String targetSSID)
    {
        if(connected == true)
            return false;

        Log.d("OTAPLUGIN:","RequestFirmwareVersion()");

        scanForSSID = targetSSID;

        if(bluetoothAdapter.isDiscovering()) {
            bluetoothAdapter.cancelDiscovery();
        }
        bluetoothAdapter.startDiscovery();

        discover = true;
        deviceHardwareAddress = "";
        deviceName = "";
        errorCode = ErrorCode.none;
        state = State.State_doNothing;
        selectedDevice = null;

        command = 0;

        return true;

    }

    /**
     * Flashes selectedDevice, which only the receiver's bootloader branches set, so a bootloader
     * device must already have been found.
     */
    public boolean UpdateFirmware(String Name, String DeviceUUID, String firmwareFile, int id)
    {
        Log.d("OTAPLUGIN:","UpdateFirmware()");

        Log.d("OTAPLUGIN:","Starting flash");
        mPercent = 0;
        FlashDevice(firmwareFile);

        return true;
    }


    /**
     * Returns 0 to 1; for example, 0.5 after the library reports 50 percent.
     */
    public float GetPercentDone()
    {
        return(mPercent);
    }

    public String GetDeviceName()
    {
        return(deviceName);
    }

    public String GetDeviceHardwareAddress()
    {
        return(deviceHardwareAddress);
    }

    public int GetState()
    {
        return(state.ordinal());
    }

    /**
     * Cleared to none at the start of every scan and flash, and by ResetErrorCode.
     */
    public int GetErrorCode() { return(errorCode.ordinal()); }

    public String GetErrorString() { return errorString; }

    public void ResetErrorCode()
    {
        errorCode = ErrorCode.none;
    }

    /**
     * High byte times 256 plus low byte; for example, bytes 1 and 10 give 266.
     */
    public int GetFirmwareVersion() { return(firmwareVersionNumber); }

    public boolean IsDeviceConnected() { return(connected); }

    public int GetProductID() { return(productID); }

    public int GetDigitalButtons() { return(digitalButtons); }
    public int GetWX() { return(WX); }
    public int GetYZ() { return(YZ); }
    public int GetMagStatus() { return(magStatus); }
    public int GetRollPitchYaw() { return(rollPitchYaw); }
    public int GetBattery() { return(battery); }


    public int GetAccelLow() { return(accelLow); }
    public int GetAccelHigh() { return(accelHigh); }

    /**
     * Accepts any value below deviceType_MAX (2) and returns false for larger ones without
     * changing deviceType.
     */
    public boolean SetDeviceType(int type)
    {

        if(type >= deviceType_MAX)
            return(false);

        deviceType = type;

        return(true);
    }

    /**
     * The (byte) casts keep only the low 8 bits; for example, 300 is sent as 44.
     */
    public void PlayHaptic(int v1,int v2)
    {

        if(connected) {

            value1 = (byte)v1;
            value2 = (byte)v2;

            ExecuteVRSECommand(2);
        }

    }

    /**
     * The new schema is stored before the write, and onCharacteristicChanged decodes sensor fields
     * only while it equals 4.
     */
    public void SetSchema(int v1)
    {

        if(connected) {

            schema = (byte)v1;

            ExecuteVRSECommand(3);
        }

    }

    /**
     * Starts a fresh discovery first, with discover false so bootloader reports are ignored until
     * ExecuteVRSECommand(1) sets it true right after queuing the boot write. The filter becomes
     * "VRSE_BL" so the rebooted device is recognised. Returns false without doing anything when no
     * GATT link is up.
     */
    public boolean VRSEWriteFirmware()
    {
        if(connected == true) {

            scanForSSID = "VRSE_BL";

            Log.d("OTAPLUGIN:", "VRSEWriteFirmware() Looking for " + scanForSSID);
            discover = false;
            deviceHardwareAddress = "";
            deviceName = "";

            if (bluetoothAdapter.isDiscovering()) {
                bluetoothAdapter.cancelDiscovery();
            }
            bluetoothAdapter.startDiscovery();

            errorCode = ErrorCode.none;
            state = State.State_doNothing;
            selectedDevice = null;
            command = 1;

            ExecuteVRSECommand(1);

            return true;
        }

        return false;
    }

    /**
     * Does nothing when there is no GATT client. Otherwise it closes the client and clears the
     * device fields to null, whereas a scan clears them to empty strings.
     */
    public void Disconnect () {

        Log.d("OTAPLUGIN:", "Disconnect from device");
        if(bluetoothGatt != null) {
            bluetoothGatt.close();
            if (bluetoothAdapter.isDiscovering()) {
                bluetoothAdapter.cancelDiscovery();
            }
            // Also runs from onDfuCompleted, so each finished update leaves the listener
            // unregistered until InitPlugin registers it again.
            DfuServiceListenerHelper.unregisterProgressListener(context, mDfuProgressListener);

            connected = false;
            deviceHardwareAddress = null;
            deviceName = null;
            discover = false;
            bluetoothGatt = null;
            selectedDevice = null;
        }
    }

    private final DfuProgressListener mDfuProgressListener = new DfuProgressListenerAdapter() {
        @Override
        public void onDeviceConnecting(final String deviceAddress) {
            Log.d("OTAPLUGIN:", deviceAddress + " Connecting");
        }

        @Override
        public void onDfuProcessStarting(final String deviceAddress) {
            Log.d("OTAPLUGIN:",deviceAddress + " Starting");
            state = State.State_firmwareUpdateStart;
        }

        @Override
        public void onDfuProcessStarted(final String deviceAddress) {
            Log.d("OTAPLUGIN:",deviceAddress + " Started");
            state = State.State_firmwareUpdateInProgress;
        }

        @Override
        public void onEnablingDfuMode(final String deviceAddress) {
            Log.d("OTAPLUGIN:",deviceAddress + " Enabling DFU mode");

        }

        @Override
        public void onProgressChanged(final String deviceAddress, final int percent, final float speed, final float avgSpeed, final int currentPart, final int partsTotal) {
            // The library reports whole percent from 0 to 100; for example, 75 becomes 0.75.
            mPercent = 0.01f * percent;
            Log.d("OTAPLUGIN:",deviceAddress + " Progress changed");
        }

        @Override
        public void onFirmwareValidating(final String deviceAddress) {
            Log.d("OTAPLUGIN:",deviceAddress + " Firmware Validating");
        }

        @Override
        public void onDeviceDisconnecting(final String deviceAddress) {
            Log.d("OTAPLUGIN:",deviceAddress + " Disconnecting");
            state = State.State_deviceDisconnecting;
        }

        @Override
        public void onDeviceDisconnected(final String deviceAddress) {
            Log.d("OTAPLUGIN:",deviceAddress + " Disconnected");
            state = State.State_deviceDisconnected;
        }

        @Override
        public void onDfuCompleted(final String deviceAddress) {
            Log.d("OTAPLUGIN:",deviceAddress + " Completed");
            // Disconnect follows directly, but it changes only the connection fields, not state,
            // so callers still read State_firmwareUpdateFinished.
            state = State.State_firmwareUpdateFinished;
            Disconnect();
        }

        @Override
        public void onDfuAborted(final String deviceAddress) {
            Log.d("OTAPLUGIN:",deviceAddress + " Aborted");
        }

        @Override
        public void onError(final String deviceAddress, final int error, final int errorType, final String message) {
            // error and errorType are only logged via the message; errorCode is left unchanged, so
            // callers see this only through GetState and GetErrorString.
            Log.d("OTAPLUGIN:","Error - " + deviceAddress + "- " + message);
            state = State.State_error;
            errorString = message;
        }

    };

    /**
     * Stores the context that InitPlugin, FlashDevice and the battery helpers all use. Also
     * registers the discovery receiver, so broadcasts are handled from construction onward.
     */
    public OTA (Context c) {
        Log.d("OTAPLUGIN:","OTA()");
        context = c;

        // Only these three actions reach mReceiver, which is why it needs no other action checks.
        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);

 
        context.registerReceiver(mReceiver, filter);

        errorCode = ErrorCode.none;
        state = State.State_doNothing;
        Log.d("OTAPLUGIN:","End of OTA()");
    }


    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            Log.d("OTAPLUGIN:","connection Status: " + status);
            switch (newState) {
                case BluetoothProfile.STATE_CONNECTED:
                    Log.d("OTAPLUGIN:","gattCallback = STATE_CONNECTED");
                    // Service discovery must finish before any characteristic can be used; its
                    // callback, onServicesDiscovered, carries out the pending command.
                    gatt.discoverServices();
                    connected = true;
                    break;
                case BluetoothProfile.STATE_DISCONNECTED:
                    Log.d("OTAPLUGIN:","gattCallback = STATE_DISCONNECTED");
                    connected = false;
                    // Releases the client on any disconnect, including the one requested after a
                    // RECOIL version read.
                    gatt.close();
                    break;
                default:
                    Log.d("OTAPLUGIN:","gattCallback = STATE_OTHER");
                    break;
            }

        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {

            // Walks every service, and every characteristic in it, and keeps the last match for
            // each of the four UUIDs. The property checks only log.
            List<BluetoothGattService> services = gatt.getServices();
            Log.d("OTAPLUGIN:", "onServicesDiscovered:");
            for (BluetoothGattService lService : services) {
                UUID lServiceUUID = lService.getUuid();
                Log.d("OTAPLUGIN:", "Service: " + lServiceUUID.toString());

                List<BluetoothGattCharacteristic> gattCharacteristics = lService.getCharacteristics();
                for (BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {

                    Log.d("OTAPLUGIN:","==============================================================================================");
                    String id = gattCharacteristic.getUuid().toString();
                    Log.d("OTAPLUGIN:", "gattCharacteristic: " + id);

                    if(OTA.isCharacterisitcReadable(gattCharacteristic))
                        Log.d("OTAPLUGIN:", "gattCharacteristic is Readable");

                    if(isCharacterisiticNotifiable(gattCharacteristic))
                        Log.d("OTAPLUGIN:", "gattCharacteristic is Notifiable");

                    if(isCharacteristicWriteable(gattCharacteristic))
                        Log.d("OTAPLUGIN:", "gattCharacteristic is Writeable");


                    if(VRSE_writeCharacteristicUUID.equals(id)) {
                        VRSE_gattWriteCharacteristic = gattCharacteristic;
                        Log.d("OTAPLUGIN:", "VRSE_writeCharacteristicUUID found ");
                    }

                    Log.d("OTAPLUGIN:","==============================================================================================");
                    if(VRSE_readCharacteristicUUID.equals(id)) {
                        VRSE_gattReadCharacteristic = gattCharacteristic;
                        Log.d("OTAPLUGIN:", "VRSE_readCharacteristicUUID found ");
                        if(isCharacterisitcReadable(VRSE_gattReadCharacteristic))
                            Log.d("OTAPLUGIN:", "VRSE_readCharacteristic is Readable");
                        if(isCharacterisiticNotifiable(VRSE_gattReadCharacteristic))
                            Log.d("OTAPLUGIN:", "VRSE_readCharacteristic is Notifiable");

                    }

                    if(RECOIL_writeCharacteristicUUID.equals(id)) {
                        RECOIL_gattWriteCharacteristic = gattCharacteristic;
                        Log.d("OTAPLUGIN:", "RECOIL_writeCharacteristicUUID found ");
                    }

                    if(RECOIL_readCharacteristicUUID.equals(id)) {
                        RECOIL_gattReadCharacteristic = gattCharacteristic;
                        Log.d("OTAPLUGIN:", "RECOIL_readCharacteristicUUID found ");
                    }


                }
            }

            // The VRSE path passes the command field, so 0 asks for the version, 1 sends the boot
            // command, and -1 sends nothing.
            if(deviceType == deviceType_VRSE)
                ExecuteVRSECommand(command);
            else
            if(deviceType == deviceType_RECOIL) {

                if(command == 1) {
                    cmdSequence = (cmdSequence + 16) & 0xFF;
                    // The first byte carries the sequence counter and the rest is fixed. This
                    // write uses WRITE_TYPE_DEFAULT, unlike every VRSE write.
                    byte[] data = {(byte) cmdSequence, 0, 0, 1, 0, 0, 0, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, 0, 0, 0, 0, 0, 0, 0};
                    RECOIL_gattWriteCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
                    RECOIL_gattWriteCharacteristic.setValue(data);
                    gatt.writeCharacteristic(RECOIL_gattWriteCharacteristic);
                    // Reopens the receiver gate so a later "SRG1_BL" report during the running
                    // discovery starts the flash.
                    discover = true;
                } else
                if(command == 0) {
                    Log.d("OTAPLUGIN:", "Asking for RECOIL version");
                    // The answer comes back in onCharacteristicRead, which decodes it and
                    // disconnects.
                    gatt.readCharacteristic(RECOIL_gattReadCharacteristic);
                }

            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            Log.d("OTAPLUGIN:", "onCharacteristicRead " + characteristic.toString());

            if(status == BluetoothGatt.GATT_SUCCESS) {

                // Only the RECOIL path reads; VRSE versions arrive as notifications in
                // onCharacteristicChanged.
                if(deviceType == deviceType_RECOIL) {

                    readBuffer = characteristic.getValue();

                    for(int i = 0 ; i < readBuffer.length ; i++) {
                        Log.d("OTAPLUGIN:", "RECOIL Characteristics Read " + readBuffer[i]);
                    }

                    // Unsigned byte 0 is the high part and byte 1 the low part; for example, 0x01
                    // and 0x0A give 266.
                    firmwareVersionNumber = (characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8,0)) * 256;
                    firmwareVersionNumber += characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8,1);

                    state = State.State_checkFimwareVersionHaveResult;

                    Log.d("OTAPLUGIN:", "Firmware Version Number " + firmwareVersionNumber);
                    Log.d("OTAPLUGIN:", "Switching state to " + state);

                    // Requests the link be dropped; onConnectionStateChange then clears connected
                    // and closes the client.
                    gatt.disconnect();
                }
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            Log.d("OTAPLUGIN:", "onCharacteristicWrite " + characteristic.toString());
            if(status == BluetoothGatt.GATT_SUCCESS) {
                if(VRSE_writeCharacteristicUUID.equals(characteristic.getUuid().toString())) {

                    // Once the VRSE version request has been written, notifications are switched
                    // on so the reply can arrive. The descriptor write tells the peripheral to
                    // send them, and setCharacteristicNotification makes Android deliver them to
                    // onCharacteristicChanged.
                    if(command == 0) {
                        Log.d("OTAPLUGIN:", "Enabling descriptor for " + VRSE_gattWriteCharacteristic.getUuid().toString());
                        BluetoothGattDescriptor lDescriptor = VRSE_gattReadCharacteristic.getDescriptor(mUUIDUpdateNotificationDescriptor);
                        lDescriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                        gatt.writeDescriptor(lDescriptor);
                        gatt.setCharacteristicNotification(VRSE_gattReadCharacteristic,true);
                    }

                }
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {

            Log.d("OTAPLUGIN:","onCharacteristicChanged " + characteristic.getUuid().toString());

            // Only notifications from the VRSE read characteristic are decoded.
            if(characteristic.getUuid().equals(VRSE_gattReadCharacteristic.getUuid())) {

                readBuffer = characteristic.getValue();

                for(int i = 0 ; i < readBuffer.length ; i++) {
                    Log.d("OTAPLUGIN:","VRSE onCharacteristicChanged buffer " + i + " = " + readBuffer[i]);
                }

                if(command == 0) {
                    // Bytes 4 and 5 form the version, high byte first, read unsigned.
                    firmwareVersionNumber = (characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8,4)) * 256;
                    firmwareVersionNumber += characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8,5);
                    state = State.State_checkFimwareVersionHaveResult;
                    productID = (characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8,1));
                    // Keeps bits 4 and 5 of byte 0; for example, 0x25 shifted right by 4 is 2, and
                    // 2 & 3 gives 2.
                    battery = ((characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8,0)) >> 4) & 0x03;
                    Log.d("OTAPLUGIN:","Battery level = " + battery);
                    // Switches the device to schema 4, and command -1 routes every later
                    // notification to the sensor branch below.
                    SetSchema(4);
                    command = -1;
                    Log.d("OTAPLUGIN:", "Firmware Version Number " + firmwareVersionNumber);
                    Log.d("OTAPLUGIN:", "Switching state to " + state);
                } else
                if(schema == 4) {
                    battery = ((characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8,0)) >> 4) & 0x03;
                    Log.d("OTAPLUGIN:","Battery level = " + battery);

                    // Big-endian packing; for example, bytes 0x01, 0x02 and 0x03 give 0x010203,
                    // which is 66051.
                    rollPitchYaw = readBuffer[1] << 16;
                    rollPitchYaw += readBuffer[2] << 8;
                    rollPitchYaw += readBuffer[3];

                    magStatus = readBuffer[4];

                    // Read through getIntValue as UINT8, so the button mask comes out as 0 to 255.
                    digitalButtons = ((characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8,5)));

                    accelLow = readBuffer[6] << 24;
                    accelLow += readBuffer[7] << 16;
                    accelLow += readBuffer[8] << 8;
                    accelLow += readBuffer[9];

                    accelHigh = readBuffer[10];

                    WX = readBuffer[0] << 24;
                    WX += readBuffer[1] << 16;
                    WX += readBuffer[2] << 8;
                    WX += readBuffer[3];

                }

            }
        }

        @Override
        public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            Log.d("OTAPLUGIN:","onDescriptorRead " + descriptor.getUuid().toString());
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            Log.d("OTAPLUGIN:","onDescriptorRead " + descriptor.getUuid().toString());
        }

        @Override
        public void onReliableWriteCompleted(BluetoothGatt gatt, int status) {
            Log.d("OTAPLUGIN:", "onReliableWriteCompleted: " + gatt.toString());
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            Log.d("OTAPLUGIN:", "onReadRemoteRssi: " + rssi);
            Log.d("OTAPLUGIN:", "onReadRemoteRssi: " + status);
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            Log.d("OTAPLUGIN:", "onMtuChanged: " + mtu);
            Log.d("OTAPLUGIN:", "onMtuChanged: " + status);
        }

    };

    /**
     * The parameter, not the field of the same name, picks the packet; values outside 0–3 send
     * nothing. Needs VRSE_gattWriteCharacteristic from service discovery, and does nothing at all
     * without a GATT client.
     */
    public void ExecuteVRSECommand(int command) {
        byte data[];

        if (bluetoothGatt != null) {

            if(command == 0) {
                Log.d("OTAPLUGIN:","Asking for VRSE version");
                // The same two bytes that command 3 sends when schema holds its default of 6.
                data = new byte[] {4,6};
                VRSE_gattWriteCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
                VRSE_gattWriteCharacteristic.setValue(data);
                bluetoothGatt.writeCharacteristic(VRSE_gattWriteCharacteristic);
            } else
            if(command == 1) {
                Log.d("OTAPLUGIN:","Sending Boot Mode command to VRSE");

                data = new byte[] {9,1};
                VRSE_gattWriteCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
                VRSE_gattWriteCharacteristic.setValue(data);
                bluetoothGatt.writeCharacteristic(VRSE_gattWriteCharacteristic);
                // Lets the receiver accept the rebooted device's bootloader name during the
                // discovery already running.
                discover = true;


            } else
            if(command == 2) {
                Log.d("OTAPLUGIN:", "Play Haptic");
                data = new byte[] {0x03,value1,value2};
                VRSE_gattWriteCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
                VRSE_gattWriteCharacteristic.setValue(data);
                bluetoothGatt.writeCharacteristic(VRSE_gattWriteCharacteristic);
            } else
            if(command == 3) {
                Log.d("OTAPLUGIN:", "Set Schema");
                data = new byte[] {0x04,schema};
                VRSE_gattWriteCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
                VRSE_gattWriteCharacteristic.setValue(data);
                bluetoothGatt.writeCharacteristic(VRSE_gattWriteCharacteristic);
            }
        }
    }

    /**
     * Returns once the DFU service is started. Progress, completion and errors arrive later
     * through mDfuProgressListener. Requires selectedDevice to have been set by the receiver.
     */
    protected void FlashDevice(String flashFileName){
        errorCode = ErrorCode.none;

        // The file name is lowercased but the path is not; for example, path "fw/" and name "FW_A"
        // give "fw/fw_a.zip".
        flashFileName = flashFileName.toLowerCase();

        Log.d("OTAPLUGIN:","Attempting to flash controller with...." + firmwarePath + flashFileName);
 
        Log.d("OTAPLUGIN:","context package = " + context.getPackageName());
        Log.d("OTAPLUGIN:","context package resource = " + context.getPackageResourcePath());

        final DfuServiceInitiator starter = new DfuServiceInitiator(selectedDevice.getAddress())
                .setDeviceName(selectedDevice.getName())
                .setKeepBond(true);

        starter.setZip(firmwarePath + flashFileName +".zip");

        // Allows the DFU library to use the buttonless service in secure DFU.
        starter.setUnsafeExperimentalButtonlessServiceInSecureDfuEnabled(true);
        starter.setDisableNotification(true);

        starter.start(context, DfuService.class);

        Log.d("OTAPLUGIN:","Done starter.start(context,DfuService.class)");
    }

    public void SetFirmwarePath(String path)
    {
        firmwarePath = path;
    }

    public void SetFirmwareFileName(String name)
    {
        firmwareFileName = name;
    }


    /**
     * True when either write property bit is set, with or without a response.
     */
    public static boolean isCharacteristicWriteable(BluetoothGattCharacteristic pChar) {
        return (pChar.getProperties() & (BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE)) != 0;
    }

    public static boolean isCharacterisitcReadable(BluetoothGattCharacteristic pChar) {
        return ((pChar.getProperties() & BluetoothGattCharacteristic.PROPERTY_READ) != 0);
    }

    public boolean isCharacterisiticNotifiable(BluetoothGattCharacteristic pChar) {
        return (pChar.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0;
    }

    /**
     * Reads the phone's own battery, not the controller's. level divided by scale gives a
     * fraction; for example, 45 out of 100 gives 0.45.
     */
    public float GetBatteryPct()
    {
        Log.d("OTAPLUGIN:","GetBatteryPct()");
        Intent batteryStatus = GetBatteryStatusIntent();

        int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL,-1);
        int scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE,-1);

        float batteryPct = level / (float)scale;

        return batteryPct;
    }

    public boolean IsBatteryCharging()
    {
        Intent batteryStatus = GetBatteryStatusIntent();

        int status = batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
        // A full battery counts as charging, so this stays true while the phone is plugged in and
        // at 100 percent.
        boolean isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING ||
                status == BatteryManager.BATTERY_STATUS_FULL;

        return isCharging;
    }

    // Reads the sticky battery broadcast without registering a real receiver
    private Intent GetBatteryStatusIntent()
    {
        IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        Intent batteryStatus = context.registerReceiver(null, ifilter);

        return batteryStatus;
    }

    public String GetPluginVersion() { return pluginVersion; }


}
