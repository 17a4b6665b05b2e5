/*
 * Robolectric tests drive the launcher activity against an in-process AppServer on a free port.
 * setUp points TAPPCont.baseUrl at that server, and each test then fills in the phone and password
 * fields and clicks the login text. Because HttpUtil answers from a worker thread through the main
 * looper, await polls and idles that looper until the expected toast appears. Outcomes are read
 * from the toast text, the server's users map, the saved preferences and the next started
 * activity.
 */
package com.drarilia.myapplication;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.blankj.utilcode.util.SPUtils;
import com.drarilia.myapplication.request.TAPPCont;
import com.drarilia.myapplication.ui.LoginActivity;
import com.drarilia.myapplication.ui.MainActivity2;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import server.AppServer;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    private AppServer server;
    private LoginActivity activity;

    /** A phone has a dialer; without one DeviceUtils takes Robolectric for an emulator. */
    static void cleanPhone() {
        // Registers a match for a dial intent, so that package-manager queries for such an intent
        // find an app the way they would on a phone.
        ResolveInfo dialer = new ResolveInfo();
        dialer.activityInfo = new ActivityInfo();
        dialer.activityInfo.packageName = "com.android.dialer";
        dialer.activityInfo.name = "Dialer";
        dialer.activityInfo.applicationInfo = new ApplicationInfo();
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:123456")), dialer);
    }

    /** Starts the activity that the manifest names as the launcher. */
    @SuppressWarnings("unchecked")
    static LoginActivity launch() throws Exception {
        // The class comes from the manifest's launcher intent, so a launcher other than
        // LoginActivity makes the return fail with a ClassCastException.
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.drarilia.myapplication");
        Class<?> launcher = Class.forName(intent.getComponent().getClassName());
        // setup takes the activity from create through to visible, so the risk checks and
        // initViews have already run when the test looks at it.
        return Robolectric.buildActivity((Class<LoginActivity>) launcher, intent).setup().get();
    }

    /** The latest toast's text, from Toast.makeText or from ToastUtils' view. */
    static String toast() {
        // The null check covers the case where no toast has been shown yet; when the toast carries
        // a view, its text is read from that view's message TextView.
        View view = ShadowToast.getLatestToast() == null ? null : ShadowToast.getLatestToast().getView();
        return view == null ? ShadowToast.getTextOfLatestToast()
                : ((TextView) view.findViewById(android.R.id.message)).getText().toString();
    }

    static void await(BooleanSupplier done) throws InterruptedException {
        // Polls every 20 ms for up to 5 s. Each round idles the main looper, so that callbacks
        // HttpUtil posted from its thread run, and then checks the condition again.
        for (long end = System.currentTimeMillis() + 5000; !done.getAsBoolean(); Thread.sleep(20)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Before
    public void setUp() throws Exception {
        cleanPhone();
        // Port 0 lets the system pick a free port, which is read back into baseUrl. The field is
        // static, so it also decides where later launches in the same run send their requests.
        server = new AppServer(0);
        TAPPCont.baseUrl = "http://127.0.0.1:" + server.http.getAddress().getPort() + "/";
    }

    @After
    public void tearDown() {
        server.http.stop(0);
    }

    private TextView view(int id) {
        return activity.findViewById(id);
    }

    private void submit(String phone, String pwd, String expectedToast) throws InterruptedException {
        view(R.id.phone_edit).setText(phone);
        view(R.id.pwd_edit).setText(pwd);
        view(R.id.login_text).performClick();
        await(() -> expectedToast.equals(toast()));
    }

    private void registerWithCode(String code) throws InterruptedException {
        view(R.id.skip_text).performClick();
        view(R.id.code_edit).setText(code);
        // Expects the screen in login mode: the first click switches it to registration, which
        // shows code_edit.
        submit("13800000000", "secret", "注册成功");
    }

    private void assertMode(String skip, String login, int codeVisibility) {
        assertEquals(skip, view(R.id.skip_text).getText().toString());
        assertEquals(login, view(R.id.login_text).getText().toString());
        assertEquals(codeVisibility, view(R.id.code_edit).getVisibility());
    }

    @Test
    public void opensInLoginModeWithItsFiveViews() throws Exception {
        activity = launch();
        assertNotNull(view(R.id.phone_edit));
        assertNotNull(view(R.id.pwd_edit));
        // Login mode: the toggle offers registration, the button reads login, and the code field
        // is GONE.
        assertMode("注册", "登录", View.GONE);
    }

    @Test
    public void toggleSwitchesBetweenRegistrationAndLogin() throws Exception {
        activity = launch();
        view(R.id.skip_text).performClick();
        assertMode("已有账号，点击登录", "注册", View.VISIBLE);
        view(R.id.skip_text).performClick();
        assertMode("注册", "登录", View.GONE);
    }

    @Test
    public void emptyFieldsAreRefusedAndNothingIsSent() throws Exception {
        activity = launch();
        view(R.id.skip_text).performClick();
        submit("", "secret", "账号不能为空");
        submit("13800000000", "", "密码不能为空");
        // The pause and idle give any request that was sent, and its toast, time to arrive. A
        // count of exactly two then shows that only the two refusals toasted and nothing reached
        // the server.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, ShadowToast.shownToastCount());
        assertTrue(server.users.isEmpty());
    }

    @Test
    public void channelOfTheApkIsShownLockedAndSent() throws Exception {
        byte[] pair = "{\"channel\":\"huawei\"}".getBytes();
        // Signing Block size excludes its own leading 8-byte field: pair 8+4+20 bytes plus 24 for
        // the trailing size and magic gives 56, so the block spans 64 bytes and the 22-byte end
        // record follows.
        int size = 8 + 4 + pair.length + 24;
        ByteBuffer apk = ByteBuffer.allocate(size + 8 + 22).order(ByteOrder.LITTLE_ENDIAN);
        apk.putLong(size).putLong(4 + pair.length).putInt(0x71777777).put(pair).putLong(size)
                .put("APK Sig Block 42".getBytes());
        // The central-directory offset sits 16 bytes into the end record and is set to 64, just
        // past the block. So the reader finds the footer at 40 and reads the 32 pair bytes from
        // offset 8.
        apk.putInt(0x06054b50).putLong(0).putInt(0).putInt(size + 8).putShort((short) 0);
        File file = File.createTempFile("channel", ".apk");
        Files.write(file.toPath(), apk.array());
        RuntimeEnvironment.getApplication().getApplicationInfo().sourceDir = file.getPath();

        activity = launch();
        assertEquals("huawei", view(R.id.code_edit).getText().toString());
        assertFalse(view(R.id.code_edit).isEnabled());
        // The code field is disabled, yet setText still puts "typed" into it; the next assertion
        // shows that the channel is sent instead.
        registerWithCode("typed");
        assertEquals("huawei", server.users.get("13800000000").get("code"));
    }

    @Test
    public void registerKeepsTheUserAndRefusesATakenName() throws Exception {
        activity = launch();
        registerWithCode("typed");
        assertEquals("typed", server.users.get("13800000000").get("code"));
        // A second registration under the same name is refused, and the stored password stays the
        // first one.
        submit("13800000000", "other", "用户名已被注册");
        assertEquals("secret", server.users.get("13800000000").get("password"));
    }

    @Test
    public void loginStoresTheIdAndOpensTheMainScreen() throws Exception {
        activity = launch();
        view(R.id.skip_text).performClick();
        // Registering "first" beforehand gives the tested user id 2, so the id checks below can't
        // pass on a default value of 1.
        submit("first", "secret", "注册成功");
        submit("13800000000", "secret", "注册成功");
        // The second submit expects the same toast as the first, so its wait ends at once; this
        // waits for the server to hold both users instead.
        await(() -> server.users.size() == 2);
        view(R.id.skip_text).performClick();

        submit("13800000000", "wrong", "账号或密码错误");
        // A failed login leaves the screen open.
        assertFalse(activity.isFinishing());
        submit("13800000000", "secret", "登录成功");
        // A successful login stores the id in three places: utilcode's SPUtils, the app's own
        // preferences file and the static TAPPCont field.
        assertEquals("2", SPUtils.getInstance().getString("unionId"));
        assertEquals("2", activity.getSharedPreferences("app", 0).getString("userId", null));
        assertEquals("2", TAPPCont.unionId);
        assertTrue(activity.isFinishing());
        assertEquals(MainActivity2.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void unreachableServerShowsTheErrorAndStays() throws Exception {
        activity = launch();
        // Stopping the server before the click makes the post fail, and the callback's default
        // onError shows that failure message as a toast.
        server.http.stop(0);
        view(R.id.phone_edit).setText("13800000000");
        view(R.id.pwd_edit).setText("secret");
        view(R.id.login_text).performClick();
        await(() -> toast() != null && toast().contains("Connection refused"));
        assertFalse(activity.isFinishing());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
