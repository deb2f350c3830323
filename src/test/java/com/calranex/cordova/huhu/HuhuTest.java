/*
 * Tests the Huhu plugin through Cordova's own PluginManager, which is built from the plugin
 * entries and preferences that ConfigXmlParser reads from plugin.xml. The web view's
 * sendPluginResult is overridden, so each answer is kept under its callback id rather than sent to
 * JavaScript. Each test calls actions through exec, then checks the answer, any activity or
 * service the action started, and what happens after Robolectric delivers an activity result or
 * runs the main looper. Fields are reset by setUp before each test.
 */
package com.calranex.cordova.huhu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.util.Xml;

import java.io.File;
import java.io.FileReader;
import java.time.Duration;
import java.util.Calendar;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.cordova.ConfigXmlParser;
import org.apache.cordova.CordovaInterfaceImpl;
import org.apache.cordova.CordovaWebViewImpl;
import org.apache.cordova.PluginManager;
import org.apache.cordova.PluginResult;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;
import org.xmlpull.v1.XmlPullParser;

// Huhu in Cordova's own host, with plugin entries from plugin.xml, as a Cordova app loads it.
@RunWith(RobolectricTestRunner.class)
public class HuhuTest {
    /**
     * Answers keyed by callback id; a concurrent map because execFromBridge has the plugin answer
     * from another thread.
     */
    private final Map<String, PluginResult> results = new ConcurrentHashMap<>();
    private Activity activity;
    private CordovaInterfaceImpl cordova;
    private PluginManager pluginManager;
    /**
     * Volatile since exec may write it on the bridge thread while answer reads it on the test
     * thread.
     */
    private volatile String callbackId;

    @Before
    public void setUp() throws Exception {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        cordova = new CordovaInterfaceImpl(activity);
        ConfigXmlParser parser = new ConfigXmlParser();
        XmlPullParser xml = Xml.newPullParser();
        xml.setInput(new FileReader("plugin.xml"));
        parser.parse(xml);
        // The engine comes from the parsed preferences; only result delivery is replaced, so
        // plugin lookup and dispatch stay Cordova's own.
        CordovaWebViewImpl webView = new CordovaWebViewImpl(CordovaWebViewImpl.createEngine(activity, parser.getPreferences())) {
            @Override
            public void sendPluginResult(PluginResult result, String id) {
                results.put(id, result);
            }
        };
        // Registers the plugin entries from plugin.xml, so "Huhu" resolves as it would in an app.
        webView.init(cordova, parser.getPluginEntries(), parser.getPreferences());
        pluginManager = webView.getPluginManager();
    }

    // Sends an action as the JS bridge does; gives its answer so far as "STATUS message", or null.
    private String exec(String action, String args) {
        // A fresh id per call keeps an earlier call's answer from being read as this one's.
        callbackId = "Huhu" + System.nanoTime();
        pluginManager.exec("Huhu", action, callbackId, args);
        return answer();
    }

    private String answer() {
        PluginResult result = results.get(callbackId);
        // getStatus gives the ordinal, so it indexes Status.values(); status OK with message "3"
        // reads "OK 3".
        return result == null ? null : PluginResult.Status.values()[result.getStatus()] + " " + result.getStrMessage();
    }

    // Cordova runs exec on the bridge thread; the main looper runs here meanwhile.
    private String execFromBridge(String action) throws Exception {
        // Each loop pass runs pending main-looper work, then waits up to 10 ms for the thread,
        // until the action finishes.
        Thread bridge = new Thread(() -> exec(action, "[]"));
        bridge.start();
        while (bridge.isAlive()) {
            shadowOf(Looper.getMainLooper()).idle();
            bridge.join(10);
        }
        return answer();
    }

    private void installApp(String name) {
        PackageInfo info = new PackageInfo();
        info.packageName = name;
        info.versionName = "V";
        // Each installed package reports versionName "V", which the version checks below expect.
        shadowOf(activity.getPackageManager()).installPackage(info);
    }

    private Intent startedForResult() {
        // Takes the next queued activity start, so each call sees a different one.
        return shadowOf(activity).getNextStartedActivityForResult().intent;
    }

    @Test
    public void calAndUnknownAction() {
        Calendar now = Calendar.getInstance();
        // Calendar.MONTH counts from zero, hence the +1.
        String prefix = now.get(Calendar.YEAR) + " year " + (now.get(Calendar.MONTH) + 1) + " mounth "
                + now.get(Calendar.DAY_OF_MONTH) + " data ";
        String cal = exec("cal", "[]");
        assertTrue(cal, cal.matches("OK " + prefix + "\\d+ hour \\d+ minute \\d+ second"));
        assertEquals("INVALID_ACTION Invalid action", exec("fly", "[]"));
        activity.finish();
        // Once the activity is finishing, the call gets no answer at all.
        assertNull(exec("fly", "[]"));
    }

    @Test
    public void toast1() {
        assertEquals("OK OK", exec("toast1", "[\"hello\"]"));
        // The toast is only shown once the main looper runs.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("hello", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void isInstallGetVersionCheckAll() {
        installApp("a");
        assertEquals("OK 3", exec("isInstall", "[{\"apk_package_name\":\"a\"}]"));
        assertEquals("ERROR 1", exec("isInstall", "[{\"apk_package_name\":\"b\"}]"));
        // A missing package name gives ERROR 2, while an unknown package gives ERROR 1.
        assertEquals("ERROR 2", exec("isInstall", "[{}]"));
        assertEquals("OK V", exec("getVersion", "[\"a\"]"));
        assertEquals("ERROR 1", exec("getVersion", "[\"b\"]"));
        assertEquals("ERROR 2", exec("getVersion", "[]"));
        // The first argument is a count of the names after it; each name gives "1+version" if
        // installed or "0", joined by "_": a→1+V, b→0, a→1+V.
        assertEquals("OK 1+V_0_1+V", exec("checkAll", "[\"3\",\"a\",\"b\",\"a\"]"));
        // A count of 2 with only one name gives ERROR 2.
        assertEquals("ERROR 2", exec("checkAll", "[\"2\",\"a\"]"));
    }

    @Test
    public void open() {
        installApp("a");
        // No answer yet: the result waits until the started activity returns.
        assertNull(exec("open", "[{\"apk_package_name\":\"a\",\"apk_class_name\":\"a.Main\",\"userId\":\"7\",\"expId\":\"5\",\"homeworkId\":\"9\"}]"));
        Intent intent = startedForResult();
        assertEquals(Intent.ACTION_MAIN, intent.getAction());
        assertEquals("a/a.Main", intent.getComponent().flattenToString());
        assertEquals(7, intent.getIntExtra("userId", 0));
        assertEquals(5, intent.getIntExtra("expId", 0));
        assertEquals(9, intent.getIntExtra("homeworkId", 0));
        // Request code 200 is the one this action's result is delivered under; only then does the
        // plugin answer.
        cordova.onActivityResult(200, Activity.RESULT_OK, null);
        assertEquals("OK 3", answer());

        exec("open", "[{\"apk_package_name\":\"a\",\"apk_class_name\":\"a.Main\",\"userId\":\"7\",\"expId\":\"5\",\"homeworkId\":\"-1\"}]");
        // A homeworkId of -1 leaves that extra off the intent.
        assertFalse(startedForResult().hasExtra("homeworkId"));
        assertEquals("ERROR 1", exec("open", "[{\"apk_package_name\":\"b\",\"apk_class_name\":\"b.Main\",\"userId\":\"7\",\"expId\":\"5\",\"homeworkId\":\"9\"}]"));
        assertEquals("ERROR 2", exec("open", "[{\"apk_package_name\":\"a\"}]"));
    }

    @Test
    public void install() {
        assertNull(exec("install", "[{\"apkAddr\":\"/Download/sxb.apk\"}]"));
        Intent intent = startedForResult();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        // The path is resolved under external storage, with its leading slash dropped.
        assertEquals(Uri.fromFile(new File(Environment.getExternalStorageDirectory(), "Download/sxb.apk")), intent.getData());
        assertEquals("application/vnd.android.package-archive", intent.getType());
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        cordova.onActivityResult(200, Activity.RESULT_OK, null);
        assertEquals("OK 3", answer());

        // A path that climbs out through ".." is refused with ERROR 1, before any activity starts.
        assertEquals("ERROR 1", exec("install", "[{\"apkAddr\":\"/../../etc/x.apk\"}]"));
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        assertEquals("ERROR 2", exec("install", "[{}]"));
    }

    @Test
    public void unInstall() {
        installApp("a");
        assertNull(exec("unInstall", "[{\"apk_package_name\":\"a\"}]"));
        Intent intent = startedForResult();
        assertEquals(Intent.ACTION_DELETE, intent.getAction());
        assertEquals("package:a", intent.getDataString());
        cordova.onActivityResult(200, Activity.RESULT_OK, null);
        assertEquals("OK 3", answer());

        assertEquals("ERROR 1", exec("unInstall", "[{\"apk_package_name\":\"b\"}]"));
    }

    @Test
    public void startCountStop() throws Exception {
        Application application = activity.getApplication();
        assertEquals("OK pls start cntrServ first.", exec("count", "[]"));
        // Start gives no answer; it starts the CntrServ service.
        assertNull(exec("start", "[]"));
        Intent started = shadowOf(application).getNextStartedService();
        assertEquals(CntrServ.class.getName(), started.getComponent().getClassName());
        exec("start", "[]");
        // A second start leaves no further service start queued.
        assertNull(shadowOf(application).getNextStartedService());

        ServiceController<CntrServ> service = Robolectric.buildService(CntrServ.class, started).create().startCommand(0, 1);
        // Hands the built service's binder to any bindService for its component, so the plugin can
        // reach it.
        shadowOf(application).setComponentNameAndServiceForBindService(started.getComponent(), service.get().onBind(started));
        int before = service.get().count();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // Three seconds of looper time raise the count by three, and count is read from the bridge
        // thread as Cordova would call it.
        assertEquals("OK " + (before + 3), execFromBridge("count"));

        assertNull(exec("stop", "[]"));
        assertEquals(started.getComponent(), shadowOf(application).getNextStoppedService().getComponent());
        service.destroy();
        int stopped = service.get().count();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // After destroy the count stops moving, and count answers as if never started.
        assertEquals(stopped, service.get().count());
        assertEquals("OK pls start cntrServ first.", exec("count", "[]"));
    }
}
