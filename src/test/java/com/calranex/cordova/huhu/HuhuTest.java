package com.calranex.cordova.huhu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.util.Xml;

import java.io.FileReader;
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
import org.xmlpull.v1.XmlPullParser;

// Huhu in Cordova's own host, with plugin entries from plugin.xml, as a Cordova app loads it.
@RunWith(RobolectricTestRunner.class)
public class HuhuTest {
    private final Map<String, PluginResult> results = new ConcurrentHashMap<>();
    private Activity activity;
    private CordovaInterfaceImpl cordova;
    private PluginManager pluginManager;
    private volatile String callbackId;

    @Before
    public void setUp() throws Exception {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        cordova = new CordovaInterfaceImpl(activity);
        ConfigXmlParser parser = new ConfigXmlParser();
        XmlPullParser xml = Xml.newPullParser();
        xml.setInput(new FileReader("plugin.xml"));
        parser.parse(xml);
        CordovaWebViewImpl webView = new CordovaWebViewImpl(CordovaWebViewImpl.createEngine(activity, parser.getPreferences())) {
            @Override
            public void sendPluginResult(PluginResult result, String id) {
                results.put(id, result);
            }
        };
        webView.init(cordova, parser.getPluginEntries(), parser.getPreferences());
        pluginManager = webView.getPluginManager();
    }

    // Sends an action as the JS bridge does; gives its answer so far as "STATUS message", or null.
    private String exec(String action, String args) {
        callbackId = "Huhu" + System.nanoTime();
        pluginManager.exec("Huhu", action, callbackId, args);
        return answer();
    }

    private String answer() {
        PluginResult result = results.get(callbackId);
        return result == null ? null : PluginResult.Status.values()[result.getStatus()] + " " + result.getStrMessage();
    }

    @Test
    public void calAndUnknownAction() {
        Calendar now = Calendar.getInstance();
        String prefix = now.get(Calendar.YEAR) + " year" + (now.get(Calendar.MONTH) + 1) + " mounth "
                + now.get(Calendar.DAY_OF_MONTH) + " data ";
        String cal = exec("cal", "[]");
        assertTrue(cal, cal.matches("OK " + prefix + "\\d+ hour \\d+ minute \\d+ second"));
        assertEquals("INVALID_ACTION Invalid action", exec("fly", "[]"));
        activity.finish();
        assertNull(exec("fly", "[]"));
    }
}
