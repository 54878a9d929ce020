package com.melririx.dataglove;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

public class BluetoothController {

    private Context context;
    private Activity activity;
    private BluetoothGatt bluetoothGatt;
    private BluetoothDevice dataGlove;
    private BluetoothAdapter bluetoothAdapter;

    private boolean gattConnected = false;
    private boolean disconnectInProgress = false;

    private String deviceName = ""; // "Forte R", "Forte L" or "Forte"
    private BluetoothGattCharacteristic customCharacteristic;
    /**
     * The constructor appends a per-hand suffix to this tag.
     */
    private String TAG = "DataGlove";
    private final int REQUEST_ENABLE_BT = 1;

    // GATT status codes
    private final int GATT_CONN_TIMEOUT = 0x08; // Gatt connection timeout. Device out of range.
    private final int GATT_CONN_TERMINATE_PEER_USER = 0x13;
    private final int GATT_CONN_FAIL_ESTABLISH = 0x3e;
    private final int GATT_ERROR = 0x85; // something went wrong somewhere.
    private final int MTU_ALREADY_REQUESTED = 4;

    private final UUID CUSTOM_SERVICE = UUID.fromString("f8b21400-4ff2-44f5-8db9-5970aa0b374d");
    private final UUID CUSTOM_CHARACTERISTIC = UUID.fromString("f8b21401-4ff2-44f5-8db9-5970aa0b374d");
    private final UUID CUSTOM_DESCRIPTOR = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    // Remote App Report Format
    // 0 byte:      Start of message byte. 0XF0
    // 1-n bytes:   Payload
    // n + 1 byte:  End of message byte. 0XF7
    private final int INPUT_REPORT_SIZE = 32;
    /**
     * 29 bytes is the largest value one write carries at the MTU of 32 requested in
     * onServicesDiscovered.
     */
    private final int OUTPUT_REPORT_SIZE = 29;

    // All report lengths include start and end bytes.
    // Indexed from 0

    // Initialize hand type
    // 0 = Right Hand
    // 1 = Left Hand
    // 2 = Either Hand
    private final int RIGHT_GLOVE = 0;
    private final int LEFT_GLOVE = 1;
    private final int EITHER_GLOVE = 2;

    // System definitions
    private final int FINGERS = 5; // fingers per hand
    private final int SENSORS = 10;
    private final int QUAT = 4;

    private final int SLOTS = 16; // maximum slots
    private final int ACTUATORS = 6; // Number of haptic actuators


	   /* PUBLIC SERVICE VARIABLES	*/
    private int handType = -1;
    private float[] normalizedSensors;
    private int[] rawSensors;
    private short[] rawIMU;
    private float batteryStatus = 0;
    private boolean connectionState = false;
    private boolean deviceInfoResponse = false;
    private ArrayList<byte[]> messageQueue = new ArrayList<>();
    private boolean isSending = false;
    private int[] fullReport; // Raw sensor and IMU packet

    private String hardwareRev = "0";
    private String hardwareVersion = "0.0.0";
    private String SAMDBootloaderVersion = "0.0.0";
    private String SAMDAppletVersion = "0.0.0";
    private String BLESoftDeviceVersion = "0.0.0";
    private String BLEBootloaderVersion = "0.0.0";
    private String BLEAppletVersion = "0.0.0";

    /**
     * Period of the haptics timer in milliseconds.
     */
    private int SAMPLE_PERIOD = 100;

	   /* PRIVATE SERVICE VARIABLES */
    private final int HAPTIC_REPORT_SIZE = 30;
    private Timer sampleTimer = new Timer(); // Timer for sampling haptic settings
    private int currentSlot = 0; // load sizes from slot 0 first
    private int[] wavSizes;
    private int[] actuatorWavs; // Makeshift map of actuators and grain generator IDs
    private int[] hapticReport;
    private ArrayList<HapticsSettings> hapticsBuffer;
    // Current settings for all actuators as an array of haptic report objects
    private HapticsSettings[] hapticsSettings;
    private HapticsSettings[] prevHapticsSettings;

    /**********************
     * HAPTIC REPORT CLASS
     **********************/
    private class HapticsSettings {
        int amp; // Grain amplitude
        int locMSB; // Grain location MSB
        int locLSB; // Grain location LSB
        int size; // Grain size
        int fade; // Grain fade
        int pitch; // Grain pitch
        int wave; // Grain wavetable
        int actuator; // Actuator you want to trigger
        int oneShot; // Set actuator to triggered mode
        int retrigger; // Trigger or stop actuator

        HapticsSettings() {
            this.amp = 0x00;
            this.locMSB = 0x00;
            this.locLSB = 0x00;
            // Size starts at 0x7F, the largest scaled grain size; every other field starts at 0.
            this.size = 0x7F;
            this.fade = 0x00;
            this.pitch = 0x00;
            this.wave = 0x00;
            this.actuator = 0x00;
            this.oneShot = 0x00;
            this.retrigger = 0x00;
        }

        /**
         * This overloads rather than overrides Object.equals, so callers taking Object do not use
         * it. actuator is left out of both equals and set because updateHaptics rewrites it on
         * every pass.
         */
        boolean equals(HapticsSettings other) {
            return (this.amp == other.amp) && (this.locMSB == other.locMSB) && (this.locLSB == other.locLSB) && (this.size == other.size)
                    && (this.fade == other.fade) && (this.pitch == other.pitch) && (this.wave == other.wave) && (this.oneShot == other.oneShot)
                    && (this.retrigger == other.retrigger);
        }

        void set(HapticsSettings other) {
            this.amp = other.amp;
            this.locMSB = other.locMSB;
            this.locLSB = other.locLSB;
            this.size = other.size;
            this.fade = other.fade;
            this.pitch = other.pitch;
            this.wave = other.wave;
            this.oneShot = other.oneShot;
            this.retrigger = other.retrigger;
        }
    }


    private BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // The !gattConnected check keeps a repeated connected callback from starting a second
            // service discovery. The 1.5 s sleep blocks this callback thread before discovery
            // begins.
            if (!gattConnected && status == BluetoothGatt.GATT_SUCCESS
                    && newState == BluetoothProfile.STATE_CONNECTED) {
                Log.i(TAG, "Connected State Change: GATT CONNECTED");
                gattConnected = true;
                sleep(1500);
                gatt.discoverServices();
            } else if (status == BluetoothGatt.GATT_SUCCESS
                    && newState == BluetoothProfile.STATE_DISCONNECTED) {
                Log.i(TAG, "Connected State Change: GATT DISCONNECTED");
                // Clearing disconnectInProgress lets the next connection take the startup branch
                // in onDescriptorWrite. After close() this BluetoothGatt is not reused;
                // Forte_Connect creates a new one.
                disconnectInProgress = false;
                gatt.close();
            } else if (gattConnected && status != BluetoothGatt.GATT_SUCCESS) {
                // Only errors on an established link are handled here; failures before the first
                // connected callback fall through. The reset clears gattConnected, so a reconnect
                // passes the first branch again.
                setDisconnectionState();
                switch (status) {
                    case GATT_CONN_TIMEOUT:
                        // attempt to reconnect after a short pause
                        Log.i(TAG, "Error code " + status + ", GATT_CONN_TIMEOUT,  Gatt connection timeout. Device out of range.");
                        sleep(100);
                        // Reconnects with the same BluetoothGatt. On success the first branch runs
                        // again and repeats the whole setup chain.
                        gatt.connect();
                        break;
                    case GATT_CONN_TERMINATE_PEER_USER:
                        Log.i(TAG, "Error code " + status + ", GATT_CONN_TERMINATE_PEER_USER, device disconnected itself.");
                        break;
                    case GATT_CONN_FAIL_ESTABLISH:
                        Log.i(TAG, "Error code " + status + ", GATT_CONN_FAIL_ESTABLISH, connection failed to establish.");
                        break;
                    case GATT_ERROR:
                        Log.i(TAG, "Error code " + status + ", GATT_ERROR, something went wrong somewhere.");
                        break;
                    default:
                        Log.i(TAG, "Error: status " + status);
                }
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                Log.i(TAG, "onServicesDiscovered: GATT SUCCESS");
                //Discover custom service
                boolean customServiceFound = false;
                for (BluetoothGattService service : gatt.getServices()) {
                    if (service.getUuid().equals(CUSTOM_SERVICE)) {
                        customServiceFound = true;
                    }
                }
                if (!customServiceFound) {
                    Log.i(TAG, "Error: Custom GATT Service Not Found.");
                    return;
                }
                Log.i(TAG, "Custom GATT Service Found!");

                // Request MTU matching the input report size; the characteristic is enabled in onMtuChanged
                boolean mtuRequest = gatt.requestMtu(INPUT_REPORT_SIZE);
                Log.i(TAG, "MTU Request: " + mtuRequest);
            } else {
                Log.i(TAG, "onServicesDiscovered: status - " + status);
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt,
                                          BluetoothGattCharacteristic characteristic, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                Log.i(TAG, "on characteristic written: SUCCESS - status: " + status);
                synchronized (BluetoothController.this) { // prevent thread collisions
                    //pull next message out of queue and send it

                    if (messageQueue.size() == 0) { // no messages to send
                        isSending = false;
                        // Here the disconnect started by Forte_Disconnect completes. The state is
                        // reset and disconnect() runs only once every queued report has been
                        // written. Resetting connectionState any earlier would make sendReport
                        // drop the final reports.
                        if (disconnectInProgress) { // All messages that needed to be sent are sent
                            Log.i(TAG, "on characteristic written: queue empty, disconnect messages sent.");
                            setDisconnectionState();
                            bluetoothGatt.disconnect();
                            Log.i(TAG, "Disconnected");
                        }
                        return;
                    } else { // send next message in queue
                        if (!connectionState) { // we are disconnected, stop sending
                            Log.i(TAG, "on characteristic written: 'connectState' is disconnected.");
                            return;
                        } else {
                            // The queue is first in, first out. Only one write is in flight at a
                            // time, and the next one starts from this callback.
                            byte[] message = messageQueue.remove(0);
                            customCharacteristic.setValue(message);
                            bluetoothGatt.writeCharacteristic(customCharacteristic);
                        }
                    }
                }
                Log.i(TAG, "Queue length: " + messageQueue.size());
            } else {
                // A failed write is retried on the same characteristic after 100 ms, with no retry
                // limit. isSending stays true meanwhile, so new reports keep queueing.
                Log.e(TAG, "on characteristic written: FAILURE status: " + status);
                sleep(100);
                gatt.writeCharacteristic(characteristic);
                return;
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt,
                                            BluetoothGattCharacteristic characteristic) {
            byte[] tempReport = characteristic.getValue();

            // Convert from byte[] to int[]
            int[] cleanReport = new int[tempReport.length];
            for (int i = 0; i < tempReport.length; i++) {
                // Masking gives the unsigned value 0-255, so the 0xF0 and 0xF7 framing bytes
                // compare equal to their int constants.
                cleanReport[i] = tempReport[i] & 0xff;
            }

            // Guard against reports shorter than expected
            try {
                // Fields written before the exception keep their new values.
                processData(cleanReport);
            } catch (ArrayIndexOutOfBoundsException ex) {
                Log.i(TAG, "Array out of bounds error: Did the MTU Request succeed? array size: " + cleanReport.length);
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt,
                                      BluetoothGattDescriptor descriptor, int status) {
            Log.i(TAG, "Descriptor written.");
            // This runs after notifications are enabled at connect and again after they are
            // disabled in Forte_Disconnect; disconnectInProgress picks the branch. In the
            // disconnect branch connectionState is still true, so the haptics-off and disconnect
            // reports still go out. The link drops only after they are written and the queue is
            // empty.
            if(!disconnectInProgress) {
                Log.i(TAG, "Writing startup messages");
                // connectionState must be true before the sends below, since sendReport drops
                // every report while it is false.
                if(!connectionState) {
                    connectionState = true;
                }
                // This write carries two framed messages, each from 0xF0 to 0xF7, in one report.
                // The reports that follow queue behind it and go out one per
                // onCharacteristicWrite.
                sendReport(new int[] { 0xF0, 0x01, 0x01, 0x01, 0xF7, 0xF0, 0x00, 0x01, 0x02, 0xF7 });
                // request device info
                requestDeviceInfo();

                requestHapticSize(currentSlot);
            } else { // Disconnecting negotiation
                // First disable haptics
                sendReport(new int[] { 0xF0, 0x30, 0x09, 0x06, 0x00, 0x00, 0x00, 0x7F, 0x00, 0x00, 0x00, 0x00, 0x00, 0xF7 });
                // Second request disconnect
                sendReport(new int[] { 0xF0, 0x00, 0x01, 0X00, 0xF7, 0xF0, 0x01, 0x01, 0x00, 0xF7 });
                // Third wait for disconnect call
            }
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            Log.i(TAG, "MTU size: " + mtu);
            // Status 4 is treated as success too, so notifications are still enabled when the MTU
            // was already set.
            if (status == BluetoothGatt.GATT_SUCCESS || status == MTU_ALREADY_REQUESTED) {
                //Enable notification descriptor
                customCharacteristic = gatt
                        .getService(CUSTOM_SERVICE)
                        .getCharacteristic(CUSTOM_CHARACTERISTIC);
                customCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
                gatt.setCharacteristicNotification(customCharacteristic, true);
                // 0x2902 is the standard Client Characteristic Configuration descriptor. Writing
                // it turns notifications on at the peripheral, and its completion triggers
                // onDescriptorWrite.
                BluetoothGattDescriptor descriptor = customCharacteristic
                        .getDescriptor(CUSTOM_DESCRIPTOR);
                descriptor
                        .setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);

                gatt.writeDescriptor(descriptor);
            } else {
                Log.i(TAG, "Error: Failure on onMtuChanged. MTU status: " + status);
            }
        }
    };

    private void setDisconnectionState() {
        gattConnected = false;
        connectionState = false;
        deviceInfoResponse = false;
        // Restarting at slot 0 makes the next connection reload every wave size.
        currentSlot = 0; // reset slot for haptics loader
        // Reports queued for the lost link are dropped and sending starts afresh, so the next
        // connection's reports are written instead of queueing behind a write that never ends.
        isSending = false;
        messageQueue.clear();
    }

    /************************
     * FORTE RECEIVE HANDLER
     ***********************/
    private void processData(int[] report) {

        // Only the start byte decides whether a report is rejected
        boolean badReport = false;
        if (report[0] == 0xF0) {
            if (report.length < 3) {
                int size = report[2] + 4;
                if (report[size - 1] != 0xF7) {
                }
            }
        } else {
            badReport = true;
        }
        if (badReport) {
            Log.i(TAG, "Error: Bad Report. ");
            return;
        }

        int index = 3; // first index of payload +1 (starting after second byte)
        int packetID = report[1];

        switch (packetID) {
            case 0x10: // Raw sensors and IMU data
                // Save raw packet in case user wants
                for (int i = 0; i < report.length && i < fullReport.length; i++) {
                    fullReport[i] = report[i];
                }

                // Get 10 bytes of sensor data
                // bytes 3-12
                for (int i = 0; i < SENSORS; i++) {
                    // sensor raw 7-bit value
                    rawSensors[i] = report[index];
                    // sensor raw value flattened to range [0.0, 1.0]
                    normalizedSensors[i] = rawSensors[i] / 127.0f;
                    index += 1;
                }

                //get 12 bytes of IMU data
                // bytes 13-24

                for (int i = 0; i < QUAT; i++) {
                    // Each quaternion component arrives as three 7-bit bytes, b0<<14 | b1<<7 | b2,
                    // a 21-bit value whose low 16 bits the short cast keeps. For example 0x01,
                    // 0x00, 0x00 gives 16384, and 0x03, 0x7F, 0x7F gives 0xFFFF, read as -1.
                    rawIMU[i] = (short) ((report[index] << 14)
                            | (report[index + 1] << 7) | report[index + 2]);
                    index += 3;
                }

                // Battery reading normalized from the range [100, 127]
                // Byte 25
                if (report[index] < 0x64) {
                    batteryStatus = 0;
                } else {
                    // For example 113 gives 13 / 27, about 0.48, and 127 gives 1.0.
                    batteryStatus = (report[index] - 0x64) / (27.0f);
                }
                break;
            case 0x31: // haptic slot file size
                // Save sample size, then request the next slot.
                if (currentSlot < SLOTS) {
                    int wavID = report[3];
                    // Slot size uses the same three 7-bit byte packing; 4000 arrives as 0x00,
                    // 0x1F, 0x20 (31 * 128 + 32).
                    short size = (short) ((report[4] << 14)
                            | (report[5] << 7) | report[6]);
                    // A reply naming a slot outside wavSizes still advances the chain but is not
                    // stored.
                    if (wavID >= 0 && wavID < wavSizes.length) {
                        wavSizes[wavID] = size;
                    }
                    currentSlot++;

                    requestHapticSize(currentSlot);
                    Log.i(TAG, "Slot " + currentSlot + " haptic size: " + size);
                }
                break;
            case 0x51: // Receive device ID report
                // Device information is in the format: 0xF0, 0x51, xx, xx, ..., 0xF7
                if (!deviceInfoResponse) {
                    // 64 + n turns 1 into 'A' and 2 into 'B'. Byte 5 holds the revision, which is
                    // why hardwareVersion skips from byte 4 to byte 6.
                    hardwareRev = "" + (char) (64 + report[5]);
                    hardwareVersion = report[3] + "." + report[4] + "." + report[6];
                    SAMDBootloaderVersion = report[7] + "." + report[8] + "." + report[9];
                    SAMDAppletVersion = report[10] + "." + report[11] + "." + report[12];
                    BLESoftDeviceVersion = report[13] + "." + report[14] + "." + report[15];
                    BLEBootloaderVersion = report[16] + "." + report[17] + "." + report[18];
                    BLEAppletVersion = report[19] + "." + report[20] + "." + report[21];

                    Log.i(TAG, "------------ DEVICE INFO ------------");
                    Log.i(TAG, "Hardware Rev: " + hardwareRev);
                    Log.i(TAG, "Hardware Version: " + hardwareVersion);
                    Log.i(TAG, "SAMD Bootloader " + SAMDBootloaderVersion);
                    Log.i(TAG, "SAMD Applet: " + SAMDAppletVersion);
                    Log.i(TAG, "BLE Soft Device: " + BLESoftDeviceVersion);
                    Log.i(TAG, "BLE Bootloader: " + BLEBootloaderVersion);
                    Log.i(TAG, "BLE Applet " + BLEAppletVersion);
                    Log.i(TAG, "--------------------------------------");

                    // Only the first device info reply per connection is stored;
                    // setDisconnectionState clears the flag.
                    deviceInfoResponse = true;
                }
                break;
            default:
                break;
        }
    }

    /*************************
     * FORTE TRANSMIT HANDLERS
     ************************/
    private void sendReport(int[] report) {
        if (!connectionState) {
            return;
        }
        // Convert from int array to byte array
        byte[] outputReport = new byte[OUTPUT_REPORT_SIZE];
        // Reports shorter than 29 bytes are padded with 0xFF; longer ones are cut to 29 bytes
        // without notice.
        for (int i = 0; i < OUTPUT_REPORT_SIZE; i++) {
            if (i < report.length) {
                outputReport[i] = (byte) report[i]; // populate start of report with message data
            } else {
                outputReport[i] = (byte) 0xFF; // clear remaining bytes, result ignored by handler
            }
        }
        // Prevent multiple writeCharacteristic calls in a row; later reports wait in the queue
        synchronized (this) { // need to modify 'messageQueue'
            if (isSending) {
                messageQueue.add(outputReport);
                return;
            } else {
                isSending = true;
            }
        }
        // The write starts outside the lock. isSending is already true, so concurrent callers
        // queue instead of starting a second write. The data was copied into outputReport, so
        // later changes to the caller's array do not affect it.
        customCharacteristic.setValue(outputReport);
        bluetoothGatt.writeCharacteristic(customCharacteristic);
    }

    private void requestHapticSize(int slot) {
        if (slot >= SLOTS) {
            return;
        }
        sendReport(new int[] { 0xF0, 0x31, 0x01, slot, 0xF7 });
    }

    private void requestDeviceInfo() {
        sendReport(new int[] { 0xF0, 0x51, 0x00, 0xF7 });
    }

    /****************
     * HAPTIC HELPERS
     ***************/
    private void sampleHaptics() {
        sendHapticsSettings(hapticsSettings); // burn off accumulated settings
    }

    /**
     * Private method for dumping all haptic settings to the forte module
     *
     * @param settings - HapticsSettings array whose retrigger flags are cleared after sending
     */
    private void sendHapticsSettings(HapticsSettings[] settings) {
        // Retrigger is cleared after the send, so a trigger goes out once. On the next tick the
        // cleared flag differs from prevHapticsSettings, so all six actuators are sent again with
        // retrigger 0.
        updateHaptics(); // queue up changes
        for (int i = 0; i < ACTUATORS; i++) {
            settings[i].retrigger = 0x00; // clear retrigger
        }
    }

    /**
     * A change on any one actuator resends all six. prevHapticsSettings is updated on every pass,
     * so each change is sent only once.
     */
    private void updateHaptics() {
        boolean settingsChanged = false;
        for (int i = 0; i < ACTUATORS; i++) {
            hapticsSettings[i].actuator = i; // make sure proper actuator is addressed

            if (!hapticsSettings[i].equals(prevHapticsSettings[i])) { // settings must have changed
                settingsChanged = true;
            }

            prevHapticsSettings[i].set(hapticsSettings[i]);
        }

        // Send settings if we need to send
        if (settingsChanged) {
            for (int i = 0; i < ACTUATORS; i++) {
                hapticsBuffer.add(hapticsSettings[i]);
            }
            // Three calls taking two settings each send all six actuators in three writes.
            for (int i = 0; i < 3; i++) {
                sendNextHaptic();
            }
        }
    }

    /**
     * Consume up to two haptic report objects from buffer and send them in one report.
     */
    private void sendNextHaptic() {
        if (hapticsBuffer.isEmpty()) { // We have sent all haptics, nothing more to send
            return;
        } else if (hapticsBuffer.size() == 1) { // load one haptic setting into first half of utility bits

            loadHapticsReport(0);

            sendReport(hapticReport);
        } else { // load two haptic settings into both halves of utility bits
            // First report
            loadHapticsReport(0);
            // Second report
            loadHapticsReport(14);

            sendReport(hapticReport);
        }
    }

    /**
     * Load haptic object data into haptics report array.
     */
    private void loadHapticsReport(int index) {
        // Pop object from start of buffer
        HapticsSettings nextHaptic = hapticsBuffer.get(0);
        // The buffer holds the live hapticsSettings objects, so their values are read here, at
        // load time.
        hapticsBuffer.remove(0);

        // Each message is 14 bytes, from 0xF0 to 0xF7; two of them fill bytes 0-27. hapticReport
        // has 30 entries, but sendReport copies only the first 29.
        hapticReport[index + 0] = 0xF0;
        hapticReport[index + 1] = 0x30;
        hapticReport[index + 2] = 0x0A;
        hapticReport[index + 3] = nextHaptic.actuator;
        hapticReport[index + 4] = nextHaptic.amp;
        hapticReport[index + 5] = nextHaptic.locMSB;
        hapticReport[index + 6] = nextHaptic.locLSB;
        hapticReport[index + 7] = nextHaptic.size;
        hapticReport[index + 8] = nextHaptic.fade;
        hapticReport[index + 9] = nextHaptic.pitch;
        hapticReport[index + 10] = nextHaptic.wave;
        hapticReport[index + 11] = nextHaptic.oneShot;
        hapticReport[index + 12] = nextHaptic.retrigger;
        hapticReport[index + 13] = 0xF7;
    }

    /**
     * Sleep method written for readability
     *
     * @param msTime - milliseconds of sleep length
     */
    private void sleep(int msTime) {
        try {
            Thread.sleep(msTime);
        } catch (Exception e) {
            Log.i(TAG, e.getMessage());
        }
    }

    private boolean refreshDeviceCache(BluetoothGatt gatt) {
        /*
         * Calls the hidden BluetoothGatt.refresh() method to clear the cached GATT services
         */
        try {
            Method refreshMethod = gatt.getClass().getMethod("refresh");
            if (refreshMethod != null) {
                // Returns false when the method is missing or the call throws.
                return (Boolean) refreshMethod.invoke(gatt);
            }
        } catch (Exception e) {
            Log.e(TAG, "An exception occured while refreshing device");
        }
        return false;
    }

    /**********
     * PUBLIC API
     *********/
    public BluetoothController(Context context, Activity activity, int hand) {
        this.context = context;
        this.activity = activity;

        handType = hand;

        switch (hand) {
            case RIGHT_GLOVE:
                deviceName = "Forte R";
                TAG = TAG.concat("RightHand");
                Log.i(TAG, "Chosen: Right Glove");
                break;
            case LEFT_GLOVE:
                deviceName = "Forte L";
                TAG = TAG.concat("LeftHand");
                Log.i(TAG, "Chosen: Left Glove");
                break;
            case EITHER_GLOVE:
                deviceName = "Forte";
                TAG = TAG.concat("DynamicHand");
                Log.i(TAG, "Chosen: Either Glove");
                break;
            default:
                break;
        }

        // Any hand type outside 0-2 falls back to the either-hand name, which matches both gloves
        // by substring.
        if (deviceName.equals("")) {
            Log.i(TAG, "Parameter range for connect is 0-2, but value " + handType + " was given.");
            Log.i(TAG, "Defaulting to dynamic hand.");
            handType = EITHER_GLOVE;
            deviceName = "Forte"; // default
        }

        // Initialize sensor and IMU stores
        rawSensors = new int[SENSORS];
        normalizedSensors = new float[SENSORS];
        rawIMU = new short[QUAT];
        fullReport = new int[INPUT_REPORT_SIZE];

        // Initialize haptic state
        hapticReport = new int[HAPTIC_REPORT_SIZE];
        hapticsBuffer = new ArrayList<>();
        wavSizes = new int[SLOTS];
        actuatorWavs = new int[ACTUATORS];
        hapticsSettings = new HapticsSettings[ACTUATORS];
        prevHapticsSettings = new HapticsSettings[ACTUATORS];
        for (int i = 0; i < ACTUATORS; i++) {
            hapticsSettings[i] = new HapticsSettings();
            prevHapticsSettings[i] = new HapticsSettings();
        }
        for (int i = 0; i < SLOTS; i++) {
            wavSizes[i] = 4000; // default
        }

        // BLUETOOTH SET UP
        BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(
                Context.BLUETOOTH_SERVICE);
        bluetoothAdapter = bluetoothManager.getAdapter();

        // Enable Bluetooth
        if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            this.activity.startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
        }

        // Runs on the Timer's own thread every SAMPLE_PERIOD ms, starting now. Haptic setters
        // therefore take effect on the next tick, up to 100 ms later, and only while connected.
        sampleTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                if(connectionState) {
                    sampleHaptics();
                }
            }
        }, 0, SAMPLE_PERIOD);
    }

    /****************
     * CONNECTIVITY API
     ***************/

    public boolean Forte_Connect() {
        Log.i(TAG, "Connecting...");
        if (deviceName.equals("")) {
            Log.i(TAG, "Parameter range for connect is 0-2, but value " + handType + " was given.");
            return false;
        }
        // Check if paired (bonded) devices are found
        boolean bonded = false;
        if (bluetoothAdapter.getBondedDevices().size() != 0) {
            for (BluetoothDevice device : bluetoothAdapter.getBondedDevices()) {
                String name = device.getName();
                // contains() means "Forte" also matches "Forte R" and "Forte L". The first bonded
                // match wins and the search stops.
                if (name != null && name.contains(deviceName)) {
                    Log.i(TAG, "Found Bonded Device: " + name);
                    bonded = true;
                    dataGlove = device;

                    /* Device found, connect GATT */
                    bluetoothGatt = dataGlove.connectGatt(context, false, mGattCallback, BluetoothDevice.TRANSPORT_LE);
                    // Its result is ignored; the connection proceeds either way.
                    refreshDeviceCache(bluetoothGatt);
                    return true;
                }
            }
        } else {
            Log.i(TAG, "Info: No bonded data glove devices.");
        }

        return false;
    }

    // Disconnect from GATT and reset all connection related variables
    public void Forte_Disconnect() {
        /* Disconnect GATT */

        if (connectionState) {
            // Does nothing unless connected. The queue is cleared so the disable and disconnect
            // reports sent from onDescriptorWrite do not wait behind pending haptics.
            Log.i(TAG, " Forte_Disconnect");
            disconnectInProgress = true;
            // Disable sensor notifications and await peripheral device to disconnect us
            messageQueue.clear();
            bluetoothGatt.setCharacteristicNotification(customCharacteristic, false);

            BluetoothGattDescriptor descriptor = customCharacteristic
                    .getDescriptor(CUSTOM_DESCRIPTOR);
            descriptor
                    .setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
            bluetoothGatt.writeDescriptor(descriptor);
        }
    }

    /* Get latest received sensor values in range [0, 127] */
    public int[] Forte_GetSensorsRaw() {
        // These getters return the internal arrays, which each 0x10 report overwrites in place.
        // Callers see later values and may read a partly updated array.
        return rawSensors;
    }

    /* Get latest received sensor values in range [0.0, 1.0] */
    public float[] Forte_GetSensorsNormalized() {
        return normalizedSensors;
    }

    /* Get latest received raw IMU quaternion values */
    public short[] Forte_GetIMU() {
        return rawIMU;
    }

    /* Get latest normalized battery value */
    public float Forte_GetBatteryLevel() {
        return batteryStatus;
    }

    /* Return connection status of peripheral device */
    public boolean Forte_GetConnectionState() {
        return connectionState;
    }

    /* Return hand type of connected device */
    public int Forte_GetHandType() {
        return handType;
    }

    public boolean Forte_UploadFile(String fileName, byte uploadSlot) { // not implemented
        return false;
    }

    /* Put Utility MCU into bootloader mode (should be followed by a disconnect call) */
    public void Forte_EnterBootloaderMode() {
        sendReport(new int[] { 0xF0, 0x03, 0x00, 0xF7 });
    }

    /* Send 4 ASCII chars to set ID text on back of device */
    public void Forte_SetGloveDisplayID(int ascii1, int ascii2, int ascii3, int ascii4) {
        sendReport(new int[] { 0xF0, 0x02, 0x04, ascii1, ascii2, ascii3, ascii4, 0xF7 });
    }

    /* Get latest raw sensor and IMU packet */
    public int[] Forte_GetFullReport() {
        return fullReport;
    }

    /****************
     * CALIBRATION API
     ***************/

    /* Reset calibration matrix */
    public void Forte_ResetCalibration() {
        sendReport(new int[] { 0xF0, 0x20, 0x01, 0x00, 0xF7 });
    }

    /* Hand flat for sensor=0.0, finger and thumb out for sensor=1.0 */
    public void Forte_CalibrateFlat() {
        sendReport(new int[] { 0xF0, 0x20, 0x01, 0x01, 0xF7 });
    }

    /* Thumb in, hand flat for sensor=0.0, finger and thumb out for sensor=1.0 */
    public void Forte_CalibrateThumbIn() {
        sendReport(new int[] { 0xF0, 0x20, 0x01, 0x02, 0xF7 });
    }

    /* Fingers curled, thumb out for sensor=0.0, finger and thumb out for sensor=1.0 */
    public void Forte_CalibrateFingersIn() {
        sendReport(new int[] { 0xF0, 0x20, 0x01, 0x03, 0xF7 });
    }

    /* Save existing calibration to memory slot. Ranges 0-1 */
    public void Forte_SaveCalibration(int slot) {
        if (slot > 1) {
            return;
        }
        sendReport(new int[] { 0xF0, 0x21, 0x01, slot, 0xF7 });
    }

    /* Recall existing calibration from memory slot. Ranges 0-1 */
    public void Forte_RecallCalibration(int slot) {
        if (slot > 1) {
            return;
        }
        sendReport(new int[] { 0xF0, 0x22, 0x01, slot, 0xF7 });
    }

    /* Set IMU heading zero */
    public void Forte_CalibrateIMU() {
        sendReport(new int[] { 0xF0, 0x20, 0x01, 0x04, 0xF7 });
        // Zeroing the heading is followed by a save to slot 0, which overwrites what was stored
        // there.
        Forte_SaveCalibration(0);
    }

    /****************
     * DEVICE ID API
     ***************/

    /* Get hardware revision letter */
    public String Forte_GetHardwareRev() {
        return hardwareRev;
    }

    /* Get hardware version */
    public String Forte_GetHardwareVersion() {
        return hardwareVersion;
    }

    /* Get SAMD bootloader version */
    public String Forte_GetSAMDBootloaderVersion() {
        return SAMDBootloaderVersion;
    }

    /* Get SAMD application version */
    public String Forte_GetSAMDAppletVersion() {
        return SAMDAppletVersion;
    }

    /* Get BLE Soft Device version */
    public String Forte_GetBLESoftDeviceVersion() {
        return BLESoftDeviceVersion;
    }

    /* Get BLE bootloader version */
    public String Forte_GetBLEBootloaderVersion() {
        return BLEBootloaderVersion;
    }

    /* Get BLE application version */
    public String Forte_GetBLEAppletVersion() {
        return BLEAppletVersion;
    }

    /**********************
     * Haptics Manipulation
     *********************/

    /**
     * Play the selected grain on an actuator with the given note and amplitude
     *
     * @param actuatorID - Haptics actuator to play on. Range: 0-5
     * @param note       - pitch of the grain to play; Range: 0-127
     * @param amplitude  - Amplitude for the grain; Range: 0.0-1.0
     */
    public void Forte_SendHaptic(int actuatorID, int note, float amplitude) {
        if (note < 0 || note > 127 || amplitude < 0 || amplitude > 1
                || actuatorID < 0 || actuatorID > 5) {
            return;
        }
        // Scaling rounds up: 0.5 gives ceil(63.5) = 64, 1.0 gives 127, and any amplitude above 0
        // gives at least 1.
        int scaledAmp = (int) Math.ceil(amplitude * 0x7F);
        // This sets state only; the next timer tick sends it and then clears retrigger.
        hapticsSettings[actuatorID].retrigger = 1;
        hapticsSettings[actuatorID].pitch = note;
        hapticsSettings[actuatorID].amp = scaledAmp;
    }

    /**
     * One shot triggered mode playing of selected grain of specified pitch and amplitude on actuator
     * that runs for the duration of the grain size
     *
     * @param actuatorID - Actuator to vibrate; Range: 0-5
     * @param note       - pitch of the grain to play; Range: 0-127
     * @param amplitude  - Amplitude for the grain; Range: 0.0-1.0
     */
    public void Forte_SendOneShotHaptic(int actuatorID, int note, float amplitude) {
        // One-shot mode is set before the trigger, so both go out in the same tick.
        Forte_ToggleOneShot(actuatorID, true);
        Forte_SendHaptic(actuatorID, note, amplitude);
    }

    /**
     * Loop triggered mode playing of selected grain of specified pitch and amplitude on actuator
     *
     * @param actuatorID - Actuator to vibrate; Range: 0-5
     * @param note       - pitch of the grain to play; Range: 0-127
     * @param amplitude  - Amplitude for the grain; Range: 0.0-1.0
     */
    public void Forte_SendLoopHaptic(int actuatorID, int note, float amplitude) {
        Forte_ToggleOneShot(actuatorID, false);
        Forte_SendHaptic(actuatorID, note, amplitude);
    }

    /**
     * Set the oneshot status of the provided actuator.
     *
     * @param actuatorID  - Actuator ID to toggle; Range: 0-5
     * @param makeOneShot - true for one shot mode, false for loop mode
     */
    public void Forte_ToggleOneShot(int actuatorID, boolean makeOneShot) {
        int oneShot = makeOneShot ? 0x01 : 0x00;
        hapticsSettings[actuatorID].oneShot = oneShot;
    }

    /**
     * Select and assign haptic wavetable for future calls to use.
     *
     * @param actuatorID - actuator to assign waveform to
     * @param waveform   - waveform (internal midi number) to assign to an actuator, valid midi note: 0-15
     */
    public void Forte_SelectHapticWave(int actuatorID, int waveform) {
        if (waveform < 0 || waveform >= SLOTS) {
            return;
        }
        if (actuatorID < 0 || actuatorID > 5) {
            return;
        }
        actuatorWavs[actuatorID] = waveform; // store wave slot starting at 0
        hapticsSettings[actuatorID].wave = waveform;
    }

    /**
     * Set new grain location with provided parameter.
     *
     * @param actuatorID - Actuator whose grain location to be set; Range: 0-5
     * @param location   - Decimal depiction of the address of the grain's location in wavetable memory; Range: 0.0-1.0
     */
    public void Forte_SetGrainLocation(int actuatorID, float location) {
        if (location < 0 || location > 1 || actuatorID < 0 || actuatorID > 5) {
            return;
        }
        int waveSize = wavSizes[actuatorWavs[actuatorID]];	// Size of actuator's current selected wavetable
        int scaledLocation = (int) Math.ceil(location * waveSize);
        // For example, location 0.5 on a 4000-sample wave gives 2000, split into MSB 15 and LSB 80
        // (15 * 128 + 80). Each slot's size stays at the default 4000 until a size reply
        // overwrites it.
        int locMSB = scaledLocation >> 7;
        int locLSB = scaledLocation & 0x7F;
        hapticsSettings[actuatorID].locMSB = locMSB;
        hapticsSettings[actuatorID].locLSB = locLSB;
    }

    /**
     * Set actuator amplitude.
     *
     * @param actuatorID - Actuator ID to vibrate; Range: 0-5
     * @param amplitude  - Amplitude of the playing grain; Range: 0.0-1.0
     */
    public void Forte_SetAmplitude(int actuatorID, float amplitude) {
        if (amplitude < 0 || amplitude > 1 || actuatorID < 0 || actuatorID > 5) {
            return;
        }
        int scaledAmp = (int) Math.ceil(amplitude * 0x7F);
        hapticsSettings[actuatorID].amp = scaledAmp;
    }

    /**
     * Set grain playback pitch for the provided actuator.
     *
     * @param actuatorID - Actuator to play on; Range 0-5
     * @param pitch      - New midi pitch to set to selected grain on actuator; Range: 0-127
     */
    public void Forte_SetPitchBend(int actuatorID, int pitch) {
        if (pitch < 0 || pitch > 127 || actuatorID < 0 || actuatorID > 5) {
            return;
        }
        hapticsSettings[actuatorID].pitch = pitch;
    }

    /**
     * Set grain size for the provided actuator.
     *
     * @param actuatorID - Actuator of grain to edit; Range: 0-5
     * @param size       - Normalized size of the grain to be set; Range: 0.0-1.0
     */
    public void Forte_SetGrainSize(int actuatorID, float size) {
        if (size < 0 || size > 1 || actuatorID < 0 || actuatorID > 5) {
            return;
        }
        int scaledSize = (int) Math.ceil(size * 0x7F);
        hapticsSettings[actuatorID].size = scaledSize;
    }

    /**
     * Set the grain fade for the provided actuator.
     *
     * @param actuatorID - Actuator to play on; Range: 0-5
     * @param fade       - Normalized fade of the grain to be set; Range: 0.0-1.0
     */
    public void Forte_SetGrainFade(int actuatorID, float fade) {
        if (fade < 0 || fade > 1 || actuatorID < 0 || actuatorID > 5) {
            return;
        }
        int scaledFade = (int) Math.ceil(fade * 0x7F);
        hapticsSettings[actuatorID].fade = scaledFade;
    }

    /**
     * Set the amp field of all actuators to 0.
     */
    public void Forte_SilenceHaptics() {
        // Only amplitude is zeroed, and it reaches the glove on the next timer tick.
        for (int i = 0; i < ACTUATORS; i++) {
            hapticsSettings[i].amp = 0;
        }
    }
}
