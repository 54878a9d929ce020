/*
 * Bonds a named device on Robolectric's default adapter and takes over the link when the
 * controller calls connectGatt on it. It offers one service with a writable, notifying
 * characteristic and puts a Relay in front of the controller's callback. The Relay posts each
 * callback to the main looper and records every written value as unsigned ints. A device info
 * request gets the 23-byte reply built from versionBytes, and a size request for an existing slot
 * gets the size as three 7-bit bytes, high first; any other write is only recorded. Tests drive it
 * with send, sendSensorFrame and loseLink, then deliver the posted calls with runLink or
 * awaitReports.
 */
package com.melririx.dataglove.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.shadows.ShadowBluetoothGatt;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * GloveStandIn: a plain stand-in for the data glove, the Bluetooth LE device that cannot be had
 * here. It is no glove firmware: it rides on Robolectric's Bluetooth shadows, offers the glove's
 * GATT service, keeps every report written to it and answers the device info and wave size
 * requests from what its caller gave it. Like a phone's Bluetooth stack it hands every callback to
 * the controller later, on the main looper, never inside the call that caused it.
 */
public class GloveStandIn {

    private static final UUID SERVICE = UUID.fromString("f8b21400-4ff2-44f5-8db9-5970aa0b374d");
    private static final UUID CHARACTERISTIC = UUID.fromString("f8b21401-4ff2-44f5-8db9-5970aa0b374d");
    private static final UUID DESCRIPTOR = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private final int[] versionBytes;
    private final int[] slotSizes;
    private final List<int[]> reports = new ArrayList<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private BluetoothGatt gatt;
    private BluetoothGattCallback controller;

    private GloveStandIn(int[] versionBytes, int[] slotSizes) {
        this.versionBytes = versionBytes;
        this.slotSizes = slotSizes;
    }

    /**
     * Switches the default adapter on and bonds a glove of this name beside those already bonded.
     *
     * @param versionBytes the 19 bytes of the device info reply
     * @param slotSizes    the size of each wave slot, from slot 0
     */
    public static GloveStandIn bond(String name, int[] versionBytes, int... slotSizes) {
        GloveStandIn glove = new GloveStandIn(versionBytes, slotSizes);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        Set<BluetoothDevice> bonded = new HashSet<>(adapter.getBondedDevices());
        BluetoothDevice device = adapter.getRemoteDevice(
                String.format("F0:00:00:00:00:%02X", bonded.size()));
        shadowOf(device).setName(name);
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
        shadowOf(device).setGattConnectionInterceptor(glove::accept);
        bonded.add(device);
        shadowOf(adapter).setBondedDevices(bonded);
        return glove;
    }

    /** Runs inside connectGatt: offers the service and accepts the link. */
    private void accept(BluetoothGatt newGatt) {
        gatt = newGatt;
        ShadowBluetoothGatt shadow = shadowOf(newGatt);
        controller = shadow.getGattCallback();
        shadow.setGattCallback(new Relay());

        BluetoothGattService service = new BluetoothGattService(SERVICE,
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(CHARACTERISTIC,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        characteristic.addDescriptor(new BluetoothGattDescriptor(DESCRIPTOR,
                BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(characteristic);
        shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(characteristic);
        newGatt.connect();
    }

    /** Sends a sensor frame: ten sensor bytes, twelve IMU bytes (three per value), the battery. */
    public void sendSensorFrame(int[] sensors, int[] imuBytes, int battery) {
        int[] frame = new int[27];
        frame[0] = 0xF0;
        frame[1] = 0x10;
        frame[2] = 0x17;
        System.arraycopy(sensors, 0, frame, 3, 10);
        System.arraycopy(imuBytes, 0, frame, 13, 12);
        frame[25] = battery;
        frame[26] = 0xF7;
        send(frame);
    }

    /** Notifies the controller of a report, as given. */
    public void send(int... report) {
        byte[] bytes = new byte[report.length];
        for (int i = 0; i < report.length; i++) {
            bytes[i] = (byte) report[i];
        }
        BluetoothGattCharacteristic notification = new BluetoothGattCharacteristic(CHARACTERISTIC,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        notification.setValue(bytes);
        BluetoothGatt link = gatt;
        mainHandler.post(() -> controller.onCharacteristicChanged(link, notification));
    }

    /** Drops the link with this GATT status. */
    public void loseLink(int status) {
        BluetoothGatt link = gatt;
        mainHandler.post(() -> controller.onConnectionStateChange(link, status,
                BluetoothProfile.STATE_DISCONNECTED));
    }

    /** Every report written to the glove so far, in order, as unsigned values. */
    public synchronized List<int[]> reports() {
        return new ArrayList<>(reports);
    }

    /** The link that the controller's last connectGatt made, or null. */
    public BluetoothGatt gatt() {
        return gatt;
    }

    /** Runs the main looper until nothing is pending. */
    public static void runLink() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the link run until the glove holds at least this many reports, or fails after 10 s. */
    public void awaitReports(int count) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10_000;
        runLink();
        while (reports().size() < count) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("the glove got " + reports().size() + " of " + count + " reports");
            }
            Thread.sleep(10);
            runLink();
        }
        runLink();
    }

    private synchronized void received(byte[] value) {
        int[] report = new int[value.length];
        for (int i = 0; i < value.length; i++) {
            report[i] = value[i] & 0xFF;
        }
        reports.add(report);
        if (report[0] == 0xF0 && report[1] == 0x51 && report[2] == 0x00) {
            int[] reply = new int[23];
            reply[0] = 0xF0;
            reply[1] = 0x51;
            reply[2] = 0x13;
            System.arraycopy(versionBytes, 0, reply, 3, 19);
            reply[22] = 0xF7;
            send(reply);
        } else if (report[0] == 0xF0 && report[1] == 0x31 && report[2] == 0x01
                && report[3] < slotSizes.length) {
            int size = slotSizes[report[3]];
            send(0xF0, 0x31, 0x04, report[3], (size >> 14) & 0x7F, (size >> 7) & 0x7F, size & 0x7F, 0xF7);
        }
    }

    /** Stands in front of the controller's callback and hands each call on later. */
    private class Relay extends BluetoothGattCallback {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            mainHandler.post(() -> controller.onConnectionStateChange(g, status, newState));
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            mainHandler.post(() -> controller.onServicesDiscovered(g, status));
        }

        @Override
        public void onMtuChanged(BluetoothGatt g, int mtu, int status) {
            mainHandler.post(() -> controller.onMtuChanged(g, mtu, status));
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            mainHandler.post(() -> controller.onDescriptorWrite(g, descriptor, status));
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic,
                                          int status) {
            mainHandler.post(() -> controller.onCharacteristicWrite(g, characteristic, status));
            received(characteristic.getValue());
        }
    }
}
