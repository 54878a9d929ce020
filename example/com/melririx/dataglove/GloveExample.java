/*
 * Drives a right-hand BluetoothController through one session with a simulated glove under
 * Robolectric. It connects, waits for the startup writes, feeds one sensor frame and prints every
 * reading and version string. It then sends calibration and haptic commands, prints the reports
 * they produced and disconnects. The glove posts its replies and callbacks to the main looper, so
 * nothing reaches the controller until GloveStandIn.runLink or awaitReports runs that looper.
 */
package com.melririx.dataglove;

import android.app.Activity;

import com.melririx.dataglove.stubs.GloveStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.Arrays;

/**
 * The example: what an app does with the controller, against the glove stand-in in stubs/.
 * Run it with: mvn -B -q test -Dtest=GloveExample
 */
@RunWith(RobolectricTestRunner.class)
public class GloveExample {

    @Test
    public void run() throws InterruptedException {
        // Robolectric's ShadowLog.stream sends android.util.Log output to standard out, so
        // anything the controller logs shows up among the printed lines.
        ShadowLog.stream = System.out;
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The three sizes are wave slots 0 to 2; the glove answers size requests only for these
        // slots.
        GloveStandIn glove = GloveStandIn.bond("Forte R",
                new int[] { 1, 2, 2, 1, 0, 3, 2, 1, 0, 1, 0, 0, 1, 0, 0, 1, 4, 0, 0 },
                4000, 1000, 2500);

        BluetoothController controller = new BluetoothController(activity, activity, 0);
        controller.Forte_Connect();
        // The six reports are the startup report, the device info request, a size request for each
        // of the three slots and one for slot 3, which gets no reply.
        glove.awaitReports(6);
        glove.sendSensorFrame(new int[] { 0, 13, 27, 40, 54, 67, 81, 94, 108, 127 },
                new int[] { 1, 0, 0, 0, 64, 0, 3, 127, 127, 0, 0, 5 }, 120);
        // Delivers the posted frame; without it the getters below would still show what they held
        // before it.
        GloveStandIn.runLink();

        System.out.println("Connected:          " + controller.Forte_GetConnectionState());
        System.out.println("Sensors raw:        " + Arrays.toString(controller.Forte_GetSensorsRaw()));
        System.out.println("Sensors normalized: " + Arrays.toString(controller.Forte_GetSensorsNormalized()));
        System.out.println("IMU:                " + Arrays.toString(controller.Forte_GetIMU()));
        System.out.println("Battery:            " + controller.Forte_GetBatteryLevel());
        System.out.println("Hardware rev:       " + controller.Forte_GetHardwareRev());
        System.out.println("Hardware version:   " + controller.Forte_GetHardwareVersion());
        System.out.println("SAMD bootloader:    " + controller.Forte_GetSAMDBootloaderVersion());
        System.out.println("SAMD applet:        " + controller.Forte_GetSAMDAppletVersion());
        System.out.println("BLE soft device:    " + controller.Forte_GetBLESoftDeviceVersion());
        System.out.println("BLE bootloader:     " + controller.Forte_GetBLEBootloaderVersion());
        System.out.println("BLE applet:         " + controller.Forte_GetBLEAppletVersion());

        // glove.reports() holds everything written since bonding, so counting first lets the five
        // new reports be sliced out below.
        int before = glove.reports().size();
        controller.Forte_CalibrateFlat();
        controller.Forte_SaveCalibration(1);
        controller.Forte_SelectHapticWave(1, 2);
        controller.Forte_SetGrainLocation(1, 0.5f);
        controller.Forte_SendOneShotHaptic(1, 60, 0.8f);
        // Going by the tests, the five are the two calibration reports and one three-report haptic
        // batch carrying the wave, grain location and trigger; a later batch that clears the
        // trigger is not printed.
        glove.awaitReports(before + 5);
        System.out.println("Reports sent to the glove:");
        for (int[] report : glove.reports().subList(before, before + 5)) {
            System.out.println("  " + Arrays.toString(report));
        }

        controller.Forte_Disconnect();
        // Lets the disconnect's own writes and the link drop finish, so the state printed next is
        // false.
        GloveStandIn.runLink();
        System.out.println("Connected:          " + controller.Forte_GetConnectionState());
    }
}
