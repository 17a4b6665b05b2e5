/*
 * Screens the runtime environment with static checks that each report whether the device looks
 * like an emulator or cloud phone, is rooted, cloned or hooked, or has developer tools switched
 * on. fengKong runs them in a fixed order and stops at the first match, showing that check's
 * message through exitApp and returning false, while true means all of its checks passed. The
 * checks read Build fields, installed packages, system settings, marker files, /proc/net/dev and
 * the LD_PRELOAD variable, and they keep no state between calls apart from constant lists.
 */
package com.drarilia.myapplication.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Process;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.accessibility.AccessibilityManager;
import android.widget.Toast;

import com.blankj.utilcode.util.DeviceUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

public class RiskControl {

    /**
     * The order decides which message appears when several checks match: emulator, developer mode,
     * accessibility, VPN, root, app cloning, hook files, then LD_PRELOAD. Any enabled
     * accessibility service fails the check, not only a specific one.
     */
    public static boolean fengKong(Context context){

        // DeviceUtils.isEmulator and the local Build and package heuristics are combined, so
        // either signal alone fails this step.
        if (DeviceUtils.isEmulator() || isEmulatorOrCloudPhone(context)) {
            exitApp(context,"此APP不允许用云手机或模拟器运行");
            return false;
        } else if (isDeveloperModeEnabled(context)) {
            exitApp(context,"此APP不允许打开开发者模式，请您关闭后再使用！");
            return false;
        } else if (((AccessibilityManager) context.getSystemService(Context.ACCESSIBILITY_SERVICE)).isEnabled()) {

            exitApp(context,"请关闭无障碍服务后再使用");
            return false;
        }else if (RiskControl.isVpnActive()) {
            exitApp(context,"请关闭VPN后再使用");
            return false;
        } else if (RiskControl.hasRootAccess() ) {
            exitApp(context,"手机具有root权限，APP不能使用");
            return false;
        } else if (isAppDuplicated(context)) {
            exitApp(context,"请关闭手机双开后后再使用");
            return false;
        } else if(isHookPresent()){
            exitApp(context,"请关闭本地hook开后后再使用");
            return false;
        }else if(isUsingVirtualMachine()){
            exitApp(context,"此APP不允许用虚拟机");
            return false;
        }
        else {

            return true;
        }
    }


    public static boolean isUsingVirtualMachine() {
        // Only a non-empty value is inspected, and the substring test is case-sensitive, so a
        // value containing VM in capitals does not match.
        String vmExecEnv = System.getenv("LD_PRELOAD");
        if (vmExecEnv != null && !vmExecEnv.isEmpty()) {
            return vmExecEnv.contains("vm") || vmExecEnv.contains("interpreter");

        }
        return false;

    }


    /**
     * Matched as substrings, so a model such as Nox Player matches through nox, and short entries
     * can also match unrelated names that contain them.
     */
    private static final String[] EMULATOR_INDICATORS = {
            "nox", "virtualbox", "vbox", "genymotion", "emulator", "sdk_gphone",
            "bluestacks", "memu", "mumu", "ldplayer", "droid4x", "ttvm"
    };

    /**
     * Lowercases both sides before a plain substring test; an empty value, a null or empty key
     * list and empty keys never match. Example: SDK_GPHONE_X86 becomes sdk_gphone_x86, which
     * contains sdk_gphone.
     */
    private static boolean containsAnyIgnoreCase(String value, String[] keys) {
        if (TextUtils.isEmpty(value) || keys == null || keys.length == 0) return false;
        String v = value.toLowerCase();
        for (String k : keys) {
            if (!TextUtils.isEmpty(k) && v.contains(k.toLowerCase())) return true;
        }
        return false;
    }

    /**
     * 已知模拟器包名
     */
    private static final String[] EMULATOR_PACKAGES = {
            "com.bluestacks.home",
            "com.bluestacks.bstfolder",
            "com.genymobile.genymotion",
            "com.microvirt.launcher",
            "com.microvirt.download",
            "com.netease.mumu",
            "com.ldmnq.launcher",
            "com.kaopu001.tiantian"
    };

    /**
     * 工具：检查是否安装了已知模拟器包名
     */
    private static boolean hasEmulatorPackage(Context context) {
        PackageManager pm = context.getPackageManager();
        for (String pkg : EMULATOR_PACKAGES) {
            try {
                // getPackageInfo throws NameNotFoundException for an absent package, so reaching
                // the return means the package is installed and the scan ends at the first hit.
                pm.getPackageInfo(pkg, 0);
                return true;
            } catch (PackageManager.NameNotFoundException ignored) {
            }
        }
        return false;
    }

    // 已知的 Hook 工具常见痕迹
    private static final String[] HOOK_FILES = new String[]{
            "/data/local/tmp/xposed_init",
            "/data/local/tmp/substrate_init",
            "/data/local/tmp/edxposed_init",
            "/data/local/tmp/virtualxposed_init",
            "/data/local/tmp/ahook_init",
            "/data/local/tmp/ahook.so"
    };

    /**
     * 检查常见本地 Hook 工具残留文件。
     */
    public static boolean isHookPresent() {
        // Existence alone counts and any one listed file is enough; File.exists reports false when
        // the file cannot be reached.
        for (String p : HOOK_FILES) {
            if (new File(p).exists()) return true;
        }
        return false;
    }

    /**
     * 是否为分身/应用双开（应用 UID 与当前进程 UID 不一致）。
     */
    public static boolean isAppDuplicated(Context context) {
        try {
            ApplicationInfo ai = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), 0);
            // A mismatch between the UID recorded for this package and the running process's UID
            // is treated as a cloned copy; if the lookup fails the check reports false.
            return ai.uid != Process.myUid();
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return false;
    }

    private static final String[] pathsToCheck = {
            "/system/bin/su",
            "/system/xbin/su",
            "/sbin/su"
    };

    /**
     * Returns true as soon as any listed su binary exists.
     */
    public static boolean hasRootAccess() {
        for (String path : pathsToCheck) {
            if (new File(path).exists()) {
                return true;
            }
        }
        return false;
    }


    public static boolean isVpnActive() {
        try {
            // Scans the interface table line by line for an interface named tun0; other tunnel
            // names do not match, and a read error is logged and treated as no VPN.
            BufferedReader reader = new BufferedReader(new FileReader("/proc/net/dev"));
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.trim().startsWith("tun0:")) {
                    reader.close();
                    return true; // 发现 VPN 隧道设备 tun0
                }
            }
            reader.close();
        } catch (IOException e) {

            Log.e("VpnChecker", "Error reading /proc/net/dev", e);
        }
        return false;
    }

    // 检查开发者模式
    public static boolean isDeveloperModeEnabled(Context context) {
        // The default of 0 makes a missing setting count as disabled; any non-zero value counts as
        // enabled.
        return Settings.Secure.getInt(context.getContentResolver(),
                Settings.Global.DEVELOPMENT_SETTINGS_ENABLED, 0) != 0;
    }

    // 检查是否检测到SIM卡
    public static boolean isSimCardPresent(Context context) {
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // Only SIM_STATE_READY counts as present; absent, locked and unknown states all return
        // false.
        return telephonyManager.getSimState() == TelephonyManager.SIM_STATE_READY;
    }

    public static void exitApp(Context context,String msg) {
        // Only shows the message as a short toast; returning false to the caller is done by
        // fengKong.
        Toast.makeText(context,msg,Toast.LENGTH_SHORT).show();


    }


    // 已知模拟器/云手机的常见特征（Build 字段与已安装包名）
    public static boolean isEmulatorOrCloudPhone(Context context) {
        // Build 指纹/型号/厂商/设备名等
        String fp = Build.FINGERPRINT;
        String model = Build.MODEL;
        String manu = Build.MANUFACTURER;
        String brand = Build.BRAND;
        String device = Build.DEVICE;
        String product = Build.PRODUCT;
        String hardware = Build.HARDWARE;

        // The fingerprint gets its own tests: a generic prefix, or vbox or test-keys anywhere in
        // it.
        if (!TextUtils.isEmpty(fp)) {
            String f = fp.toLowerCase();
            if (f.startsWith("generic") || f.contains("vbox") || f.contains("test-keys")) return true;
        }
        // Each remaining Build field is tested against the same indicator list, and the first
        // match returns.
        if (containsAnyIgnoreCase(model, EMULATOR_INDICATORS)) return true;
        if (containsAnyIgnoreCase(manu, EMULATOR_INDICATORS)) return true;
        if (containsAnyIgnoreCase(brand, EMULATOR_INDICATORS)) return true;
        if (containsAnyIgnoreCase(device, EMULATOR_INDICATORS)) return true;
        if (containsAnyIgnoreCase(product, EMULATOR_INDICATORS)) return true;
        if (containsAnyIgnoreCase(hardware, EMULATOR_INDICATORS)) return true;

        // 补充：查询常见模拟器/云手机包名
        if (hasEmulatorPackage(context)) return true;

        // Reached only when no Build field and no known package matched.
        return false;
    }

}
