/*
 * Tests BluetoothController against a GloveStandIn bonded on Robolectric's default adapter. Each
 * test connects and waits until the glove has recorded the expected writes. It then either
 * compares those reports byte for byte or feeds notifications and reads the getters. Reports are
 * compared as unsigned values padded with 0xFF to 29 bytes. Haptic state goes out as three
 * reports, each holding two 14-byte actuator messages. The glove posts every callback to the main
 * looper, so each check that expects a change comes after runLink or awaitReports.
 */
package com.melririx.dataglove;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGattDescriptor;

import com.melririx.dataglove.stubs.GloveStandIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.Arrays;
import java.util.List;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class BluetoothControllerTest {

    /**
     * The 19 payload bytes the glove returns in its device info reply;
     * deviceInfoIsTakenOncePerConnection lists the strings the controller builds from them.
     */
    private static final int[] VERSIONS = { 1, 2, 2, 1, 0, 3, 2, 1, 0, 1, 0, 0, 1, 0, 0, 1, 4, 0, 0 };
    /**
     * Two F0…F7 messages sent together in one report; the tests expect this as the first report
     * after every connect and reconnect.
     */
    private static final int[] STARTUP = { 0xF0, 0x01, 0x01, 0x01, 0xF7, 0xF0, 0x00, 0x01, 0x02, 0xF7 };

    private Activity activity;
    private GloveStandIn glove;
    private BluetoothController controller;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /** Bonds a right glove with these slot sizes and connects a right-hand controller to it. */
    private void connect(int... slotSizes) throws InterruptedException {
        glove = GloveStandIn.bond("Forte R", VERSIONS, slotSizes);
        // Hand 0 makes the controller look for the glove named "Forte R"; the first test shows
        // this.
        controller = new BluetoothController(activity, activity, 0);
        assertTrue(controller.Forte_Connect());
        // startup, device info, a size request for each slot and one past the last
        glove.awaitReports(3 + slotSizes.length);
    }

    /** A report as it goes out: padded with 0xFF to 29 bytes. */
    private static int[] report(int... bytes) {
        // Reports are compared at their full written length of 29 bytes; passing more than 29
        // bytes would make arraycopy throw.
        int[] padded = new int[29];
        Arrays.fill(padded, 0xFF);
        System.arraycopy(bytes, 0, padded, 0, bytes.length);
        return padded;
    }

    /** The 14-byte haptic message of this actuator in a batch of three haptic reports. */
    private static int[] haptic(List<int[]> batch, int actuator) {
        // Two messages share a report, in order. For actuator 3 this picks report 1 (3 / 2), bytes
        // 14 to 27 (3 % 2 * 14), so byte 28 of each report is never checked.
        int start = (actuator % 2) * 14;
        return Arrays.copyOfRange(batch.get(actuator / 2), start, start + 14);
    }

    private List<int[]> awaitBatch(int from) throws InterruptedException {
        // Waits for the three reports starting at index from; reports() returns a copy, so the
        // sublist does not change as later reports arrive.
        glove.awaitReports(from + 3);
        return glove.reports().subList(from, from + 3);
    }

    @Test
    public void handPicksTheBondedGlove() {
        // Bonding only a left glove, then a right one later, shows that hand 0 never takes a glove
        // of the other hand.
        GloveStandIn left = GloveStandIn.bond("Forte L", VERSIONS, 4000);
        BluetoothController right = new BluetoothController(activity, activity, 0);
        assertFalse(right.Forte_Connect());

        // Hand 7 reports hand type 2 and connects to the left glove.
        BluetoothController other = new BluetoothController(activity, activity, 7);
        assertEquals(2, other.Forte_GetHandType());
        assertTrue(other.Forte_Connect());
        assertNotNull(left.gatt());

        GloveStandIn rightGlove = GloveStandIn.bond("Forte R", VERSIONS, 4000);
        // The same right controller that failed before now succeeds, so a failed connect can be
        // retried once a matching glove is bonded.
        assertTrue(right.Forte_Connect());
        assertNotNull(rightGlove.gatt());
    }

    @Test
    public void bluetoothOffAsksToSwitchItOn() {
        // No glove has been bonded yet, so the adapter is still off; only bond switches it on.
        // Constructing the controller must start ACTION_REQUEST_ENABLE with request code 1.
        new BluetoothController(activity, activity, 0);
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.intent.getAction());
        assertEquals(1, request.requestCode);

        GloveStandIn.bond("Forte R", VERSIONS, 4000);
        // After bond has switched the adapter on, construction starts no request.
        new BluetoothController(activity, activity, 0);
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void connectSendsTheStartupReports() throws InterruptedException {
        connect(4000);
        List<int[]> reports = glove.reports();
        // The startup report comes first, then the device info request, then the size request for
        // slot 0.
        assertArrayEquals(report(STARTUP), reports.get(0));
        assertArrayEquals(report(0xF0, 0x51, 0x00, 0xF7), reports.get(1));
        assertArrayEquals(report(0xF0, 0x31, 0x01, 0x00, 0xF7), reports.get(2));
        assertTrue(controller.Forte_GetConnectionState());
        // 0x2902 is the standard Client Characteristic Configuration descriptor; the controller
        // must have written ENABLE_NOTIFICATION_VALUE to it, or no notification would reach it.
        BluetoothGattDescriptor descriptor = glove.gatt()
                .getService(UUID.fromString("f8b21400-4ff2-44f5-8db9-5970aa0b374d"))
                .getCharacteristic(UUID.fromString("f8b21401-4ff2-44f5-8db9-5970aa0b374d"))
                .getDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"));
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, descriptor.getValue());
    }

    @Test
    public void connectWithoutBondedGloveFails() {
        // With nothing bonded, connect fails for any hand value and the state stays false.
        BluetoothController unbonded = new BluetoothController(activity, activity, 2);
        assertFalse(unbonded.Forte_Connect());
        assertFalse(unbonded.Forte_GetConnectionState());
    }

    @Test
    public void sensorFrameSetsTheReadings() throws InterruptedException {
        connect(4000);
        int[] sensors = { 0, 13, 27, 40, 54, 67, 81, 94, 108, 127 };
        int[] imu = { 1, 0, 0, 0, 64, 0, 3, 127, 127, 0, 0, 5 };
        glove.sendSensorFrame(sensors, imu, 127);
        GloveStandIn.runLink();
        assertArrayEquals(sensors, controller.Forte_GetSensorsRaw());
        // The expectations fit normalized = raw / 127: sensor 2 is 27 and gives 27/127, and sensor
        // 9 is 127 and gives 1.
        assertEquals(27 / 127f, controller.Forte_GetSensorsNormalized()[2], 1e-6);
        assertEquals(1f, controller.Forte_GetSensorsNormalized()[9], 1e-6);
        // The expected values fit three 7-bit IMU bytes per value, high byte first, taken as a
        // short. For example 1,0,0 gives 16384, 0,64,0 gives 8192, and 3,127,127 gives 65535,
        // which reads as -1.
        assertArrayEquals(new short[] { 16384, 8192, -1, 5 }, controller.Forte_GetIMU());
        // A battery byte of 127 reads as full.
        assertEquals(1f, controller.Forte_GetBatteryLevel(), 1e-6);
        // The full report is the 27-byte frame as received, from the type byte 0x10 at index 1 to
        // the closing 0xF7 at index 26.
        assertEquals(0x10, controller.Forte_GetFullReport()[1]);
        assertEquals(0xF7, controller.Forte_GetFullReport()[26]);

        // A report that does not start with F0 changes nothing.
        glove.send(0x00, 0x10, 0x17, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 110, 0xF7);
        GloveStandIn.runLink();
        assertArrayEquals(sensors, controller.Forte_GetSensorsRaw());
        assertEquals(1f, controller.Forte_GetBatteryLevel(), 1e-6);

        // A battery byte under 100 reads as empty.
        glove.sendSensorFrame(sensors, imu, 99);
        GloveStandIn.runLink();
        assertEquals(0f, controller.Forte_GetBatteryLevel(), 0);
    }

    @Test
    public void deviceInfoIsTakenOncePerConnection() throws InterruptedException {
        connect(4000);
        assertEquals("B", controller.Forte_GetHardwareRev());
        assertEquals("1.2.1", controller.Forte_GetHardwareVersion());
        assertEquals("0.3.2", controller.Forte_GetSAMDBootloaderVersion());
        assertEquals("1.0.1", controller.Forte_GetSAMDAppletVersion());
        assertEquals("0.0.1", controller.Forte_GetBLESoftDeviceVersion());
        assertEquals("0.0.1", controller.Forte_GetBLEBootloaderVersion());
        assertEquals("4.0.0", controller.Forte_GetBLEAppletVersion());

        // A second well-formed device info reply, filled with 9s, arrives after the first; the
        // strings must keep their first values.
        int[] second = new int[23];
        Arrays.fill(second, 9);
        second[0] = 0xF0;
        second[1] = 0x51;
        second[2] = 0x13;
        second[22] = 0xF7;
        glove.send(second);
        GloveStandIn.runLink();
        assertEquals("B", controller.Forte_GetHardwareRev());
        assertEquals("4.0.0", controller.Forte_GetBLEAppletVersion());
    }

    @Test
    public void grainLocationUsesTheSelectedWavesSize() throws InterruptedException {
        connect(4000, 1000);
        List<int[]> reports = glove.reports();
        // With two slots the controller asks for slots 0, 1 and 2; slot 2 gets no reply.
        assertArrayEquals(report(0xF0, 0x31, 0x01, 0x01, 0xF7), reports.get(3));
        assertArrayEquals(report(0xF0, 0x31, 0x01, 0x02, 0xF7), reports.get(4));

        int from = reports.size();
        controller.Forte_SelectHapticWave(2, 1);
        controller.Forte_SelectHapticWave(2, 16); // no slot 16: ignored
        controller.Forte_SetGrainLocation(2, 0.5f);
        // The actuator 2 message carries the location in bytes 5 and 6 as two 7-bit bytes: 3 * 128
        // + 116 = 500, half of slot 1's 1000. With slot 0's 4000 it would be 2000. Byte 10 holds
        // the selected slot.
        int[] message = haptic(awaitBatch(from), 2);
        assertEquals(3, message[5]);
        assertEquals(116, message[6]);
        assertEquals(1, message[10]);
    }

    @Test
    public void triggerGoesOutOnceToAllSixActuators() throws InterruptedException {
        connect(4000);
        int from = glove.reports().size();
        // One call yields one batch with the trigger set and a following batch with it cleared, so
        // the glove fires once.
        controller.Forte_SendOneShotHaptic(1, 60, 0.5f);
        List<int[]> first = awaitBatch(from);
        for (int actuator = 0; actuator < 6; actuator++) {
            int[] message = haptic(first, actuator);
            assertEquals(0xF0, message[0]);
            assertEquals(0x30, message[1]);
            assertEquals(actuator, message[3]);
            assertEquals(0xF7, message[13]);
        }
        // Per these expectations, actuator 1's message has amplitude 0.5 as 64 in byte 4, 0x7F in
        // byte 7, pitch 60 in byte 9, and 1 in both byte 11 and trigger byte 12.
        assertArrayEquals(new int[] { 0xF0, 0x30, 0x0A, 1, 64, 0, 0, 0x7F, 0, 60, 0, 1, 1, 0xF7 },
                haptic(first, 1));
        // The next batch repeats the state with the trigger byte back at 0.
        assertEquals(0, haptic(awaitBatch(from + 3), 1)[12]);
    }

    @Test
    public void outOfRangeValuesChangeNothing() throws InterruptedException {
        connect(4000);
        int from = glove.reports().size();
        // Each call has one argument outside its range (actuator 0 to 5, pitch 0 to 127, floats 0
        // to 1) or a wave of -1. The test expects none of them to change state.
        controller.Forte_SendHaptic(6, 60, 0.5f);
        controller.Forte_SendHaptic(2, 128, 0.5f);
        controller.Forte_SendHaptic(2, 60, 1.5f);
        controller.Forte_SetAmplitude(2, -0.1f);
        controller.Forte_SetPitchBend(2, 128);
        controller.Forte_SetGrainSize(2, 1.01f);
        controller.Forte_SetGrainFade(2, -1f);
        controller.Forte_SelectHapticWave(2, -1);
        controller.Forte_SelectHapticWave(6, 1);
        controller.Forte_SetGrainLocation(2, 1.5f);
        controller.Forte_SetAmplitude(0, 1f);
        // Only SetAmplitude(0, 1f) takes effect: actuator 0 shows 0x7F, and actuator 2 keeps its
        // starting values.
        List<int[]> batch = awaitBatch(from);
        assertEquals(0x7F, haptic(batch, 0)[4]);
        assertArrayEquals(new int[] { 0xF0, 0x30, 0x0A, 2, 0, 0, 0, 0x7F, 0, 0, 0, 0, 0, 0xF7 },
                haptic(batch, 2));
    }

    @Test
    public void settingsGoOutAndSilenceZeroesAmplitudes() throws InterruptedException {
        connect(4000);
        int from = glove.reports().size();
        controller.Forte_SetAmplitude(0, 1f);
        controller.Forte_SetGrainSize(0, 0.5f);
        controller.Forte_SetGrainFade(0, 0.25f);
        controller.Forte_SetPitchBend(0, 70);
        controller.Forte_ToggleOneShot(0, true);
        controller.Forte_SetAmplitude(3, 0.5f);
        // All six setters show up in the first batch after them, so settings made in a row go out
        // together rather than one batch per call.
        List<int[]> batch = awaitBatch(from);
        // Going by this expectation, grain size 0.5 becomes 64 in byte 7, fade 0.25 becomes 32 in
        // byte 8, pitch bend 70 goes to byte 9 and the one-shot flag to byte 11.
        assertArrayEquals(new int[] { 0xF0, 0x30, 0x0A, 0, 0x7F, 0, 0, 64, 32, 70, 0, 1, 0, 0xF7 },
                haptic(batch, 0));
        assertEquals(64, haptic(batch, 3)[4]);

        controller.Forte_SilenceHaptics();
        // Silencing sets byte 4 to 0 on every actuator and keeps the grain, pitch and one-shot
        // bytes.
        List<int[]> silenced = awaitBatch(from + 3);
        assertArrayEquals(new int[] { 0xF0, 0x30, 0x0A, 0, 0, 0, 0, 64, 32, 70, 0, 1, 0, 0xF7 },
                haptic(silenced, 0));
        assertEquals(0, haptic(silenced, 3)[4]);
    }

    @Test
    public void calibrationReports() throws InterruptedException {
        connect(4000);
        int from = glove.reports().size();
        controller.Forte_ResetCalibration();
        controller.Forte_CalibrateFlat();
        controller.Forte_CalibrateThumbIn();
        controller.Forte_CalibrateFingersIn();
        controller.Forte_CalibrateIMU();
        controller.Forte_SaveCalibration(2);
        controller.Forte_RecallCalibration(2);
        controller.Forte_SaveCalibration(1);
        controller.Forte_RecallCalibration(1);
        // Nine calls give exactly eight reports. Matched in order, SaveCalibration(2) sends 0x21
        // with 0x00 and RecallCalibration(2) sends nothing, while slot 1 sends 0x21 0x01 and 0x22
        // 0x01.
        glove.awaitReports(from + 8);
        List<int[]> reports = glove.reports();
        // The exact count also catches a report sent for the slot 2 recall.
        assertEquals(from + 8, reports.size());
        int[][] expected = {
                report(0xF0, 0x20, 0x01, 0x00, 0xF7),
                report(0xF0, 0x20, 0x01, 0x01, 0xF7),
                report(0xF0, 0x20, 0x01, 0x02, 0xF7),
                report(0xF0, 0x20, 0x01, 0x03, 0xF7),
                report(0xF0, 0x20, 0x01, 0x04, 0xF7),
                report(0xF0, 0x21, 0x01, 0x00, 0xF7),
                report(0xF0, 0x21, 0x01, 0x01, 0xF7),
                report(0xF0, 0x22, 0x01, 0x01, 0xF7) };
        for (int i = 0; i < expected.length; i++) {
            assertArrayEquals(expected[i], reports.get(from + i));
        }
    }

    @Test
    public void gloveCommands() throws InterruptedException {
        connect(4000);
        int from = glove.reports().size();
        controller.Forte_SetGloveDisplayID('A', 'B', 'C', 'D');
        controller.Forte_EnterBootloaderMode();
        glove.awaitReports(from + 2);
        // The display ID letters go out as their character codes after the count byte 0x04.
        assertArrayEquals(report(0xF0, 0x02, 0x04, 'A', 'B', 'C', 'D', 0xF7), glove.reports().get(from));
        assertArrayEquals(report(0xF0, 0x03, 0x00, 0xF7), glove.reports().get(from + 1));
    }

    @Test
    public void disconnectSendsItsReportsBeforeTheLinkDrops() throws InterruptedException {
        connect(4000);
        int from = glove.reports().size();
        controller.Forte_Disconnect();
        GloveStandIn.runLink();
        List<int[]> reports = glove.reports();
        // Disconnect writes exactly two reports before the link closes: a 0x30 haptic message,
        // then one report holding two messages.
        assertEquals(from + 2, reports.size());
        assertArrayEquals(report(0xF0, 0x30, 0x09, 0x06, 0x00, 0x00, 0x00, 0x7F, 0x00, 0x00, 0x00, 0x00, 0x00, 0xF7),
                reports.get(from));
        assertArrayEquals(report(0xF0, 0x00, 0x01, 0x00, 0xF7, 0xF0, 0x01, 0x01, 0x00, 0xF7), reports.get(from + 1));
        assertFalse(controller.Forte_GetConnectionState());
        // The controller both disconnects and closes the gatt, so no link stays open after the
        // state reads false.
        assertFalse(shadowOf(glove.gatt()).isConnected());
        assertTrue(shadowOf(glove.gatt()).isClosed());

        // A second disconnect does nothing, so the next connect starts up as the first did.
        controller.Forte_Disconnect();
        GloveStandIn.runLink();
        assertTrue(controller.Forte_Connect());
        // Only one new report is awaited: after the second disconnect the next report must be the
        // startup report at from + 2, which shows that the second call wrote nothing.
        glove.awaitReports(from + 3);
        assertArrayEquals(report(STARTUP), glove.reports().get(from + 2));
    }

    @Test
    public void outOfRangeLinkLossReconnects() throws InterruptedException {
        connect(4000);
        int from = glove.reports().size();
        // Status 0x08 makes the controller reconnect by itself. Four reports follow: startup,
        // device info, then the size requests for slots 0 and 1.
        glove.loseLink(0x08);
        glove.awaitReports(from + 4);
        List<int[]> reports = glove.reports();
        assertArrayEquals(report(STARTUP), reports.get(from));
        assertArrayEquals(report(0xF0, 0x31, 0x01, 0x00, 0xF7), reports.get(from + 2));
        assertTrue(controller.Forte_GetConnectionState());

        // Another error status drops the link with a write in flight and two reports queued; the
        // queued ones are dropped and the app's reconnect sends the startup reports.
        controller.Forte_ResetCalibration();
        controller.Forte_CalibrateFlat();
        controller.Forte_CalibrateThumbIn();
        glove.loseLink(0x13);
        GloveStandIn.runLink();
        assertFalse(controller.Forte_GetConnectionState());
        // Two reports beyond the reconnect's four reach the glove, the state turns false, and
        // nothing restarts until the app calls Forte_Connect.
        assertEquals(from + 6, glove.reports().size());
        assertTrue(controller.Forte_Connect());
        glove.awaitReports(from + 7);
        assertArrayEquals(report(STARTUP), glove.reports().get(from + 6));
    }
}
