/*
 * Robolectric tests of RiskControl, both through a real launch of LoginActivity and by calling its
 * checks directly. Without cleanPhone the device counts as an emulator and launching closes the
 * screen. firstMatchingCheckAloneShows turns three conditions on and then clears them one at a
 * time. This shows that only the first condition that matches gets a toast, in the order developer
 * mode, then accessibility, then a foreign uid.
 */
package com.drarilia.myapplication;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.accessibility.AccessibilityManager;

import com.drarilia.myapplication.ui.LoginActivity;
import com.drarilia.myapplication.utils.RiskControl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RiskControlTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * A refused launch toasts the given message, finishes the activity, and leaves no form views
     * because initViews never ran.
     */
    private static void assertStartStops(String message) throws Exception {
        LoginActivity activity = LoginActivityTest.launch();
        assertEquals(message, ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
        assertNull(activity.findViewById(R.id.login_text));
    }

    @Test
    public void startOnACleanPhoneOpensTheForm() throws Exception {
        LoginActivityTest.cleanPhone();
        LoginActivity activity = LoginActivityTest.launch();
        assertNotNull(activity.findViewById(R.id.login_text));
        assertFalse(activity.isFinishing());
        assertEquals(0, ShadowToast.shownToastCount());
    }

    @Test
    public void startOnAnEmulatorClosesTheScreen() throws Exception {
        assertStartStops("此APP不允许用云手机或模拟器运行");
    }

    @Test
    public void firstMatchingCheckAloneShows() throws Exception {
        LoginActivityTest.cleanPhone();
        Settings.Secure.putInt(context.getContentResolver(), Settings.Global.DEVELOPMENT_SETTINGS_ENABLED, 1);
        shadowOf(context.getSystemService(AccessibilityManager.class)).setEnabled(true);
        // A process uid other than the application's own uid sets up the case that the third
        // message covers.
        ShadowProcess.setUid(context.getApplicationInfo().uid + 1);
        assertStartStops("此APP不允许打开开发者模式，请您关闭后再使用！");
        // Exactly one toast, although all three conditions hold at this point.
        assertEquals(1, ShadowToast.shownToastCount());
        // Clearing developer mode makes accessibility the first condition that matches on the next
        // launch.
        Settings.Secure.putInt(context.getContentResolver(), Settings.Global.DEVELOPMENT_SETTINGS_ENABLED, 0);
        assertStartStops("请关闭无障碍服务后再使用");
        shadowOf(context.getSystemService(AccessibilityManager.class)).setEnabled(false);
        assertStartStops("请关闭手机双开后后再使用");
    }

    @Test
    public void emulatorHeuristics() {
        // Robolectric's default build values and installed packages pass this check.
        assertFalse(RiskControl.isEmulatorOrCloudPhone(context));
        ShadowBuild.setFingerprint("generic/sdk_phone/release-keys");
        assertTrue(RiskControl.isEmulatorOrCloudPhone(context));
        // The fingerprint is reset to a non-generic value, so the model alone decides the next two
        // results.
        ShadowBuild.setFingerprint("xiaomi/venus/release-keys");
        ShadowBuild.setModel("MuMu X");
        assertTrue(RiskControl.isEmulatorOrCloudPhone(context));
        ShadowBuild.setModel("Mi 11");
        assertFalse(RiskControl.isEmulatorOrCloudPhone(context));
        // With the fingerprint and model both passing, an installed package with this name is
        // enough by itself.
        PackageInfo mumu = new PackageInfo();
        mumu.packageName = "com.netease.mumu";
        shadowOf(context.getPackageManager()).installPackage(mumu);
        assertTrue(RiskControl.isEmulatorOrCloudPhone(context));
    }

    @Test
    public void simCardCountsOnlyWhenReady() {
        // Only SIM_STATE_READY counts as present; an absent SIM gives false.
        TelephonyManager telephony = context.getSystemService(TelephonyManager.class);
        shadowOf(telephony).setSimState(TelephonyManager.SIM_STATE_ABSENT);
        assertFalse(RiskControl.isSimCardPresent(context));
        shadowOf(telephony).setSimState(TelephonyManager.SIM_STATE_READY);
        assertTrue(RiskControl.isSimCardPresent(context));
    }
}
