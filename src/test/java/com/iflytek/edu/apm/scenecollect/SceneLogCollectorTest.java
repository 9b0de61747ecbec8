/*
 * Drives SceneLogCollector through the main looper. setUp makes and initialises a fresh collector
 * whose callback checks that the type is "scene" and queues each row. setConfig supplies the
 * switches and a scene list, and startScene, stopScene and stop decide which scenes tick. Time
 * passes only when the test advances the Robolectric main looper, so rowsAfter turns an interval
 * into an expected row count. The "charging" scene instead follows the ACTION_BATTERY_CHANGED
 * broadcasts that battery() sends.
 */
package com.iflytek.edu.apm.scenecollect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Looper;

import com.iflytek.edu.apm.base.core.APMCore;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Scene collection as the core joins it: init, callback, config, then start/stop by scene id.
 */
@RunWith(RobolectricTestRunner.class)
public class SceneLogCollectorTest {
    private final LinkedBlockingQueue<JSONObject> rows = new LinkedBlockingQueue<>();
    private Context context;
    private SceneLogCollector collector;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        APMCore.init(context);
        collector = new SceneLogCollector();
        collector.init(context);
        collector.registerCollectionCallback((type, json) -> {
            assertEquals("scene", type);
            rows.add(json);
        });
    }

    @After
    public void tearDown() {
        // Each test's collector is uninitialised so no scene or receiver outlives it.
        collector.unInit();
    }

    private static Map<String, Object> config(String sceneId, long intervalMs) {
        Map<String, Object> map = new HashMap<>();
        map.put("allCollect.allSwitch", "1");
        map.put("allCollect.scene.logSwitch", "1");
        // The interval goes in acquisition as a string of milliseconds, with one memory service
        // and sceneExpireTime "-1".
        map.put("allCollect.scene.sceneList", "[{\"sceneId\":\"" + sceneId + "\",\"sceneName\":\"study\",\"acquisition\":\""
                + intervalMs + "\",\"serviceList\":[{\"serviceId\":\"memory\"}],\"sceneExpireTime\":\"-1\"}]");
        return map;
    }

    /** Runs the main looper for the given time, then waits for the rows the ticks produced. */
    private int rowsAfter(long ms) throws InterruptedException {
        // Advances the main looper's clock by ms and runs every task that falls due; draining then
        // stops after a second with no row. Example: a 1000 ms interval over 3000 ms gives 3 rows.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        int count = 0;
        while (rows.poll(1, TimeUnit.SECONDS) != null) {
            count++;
        }
        return count;
    }

    @Test
    public void sceneProducesRowsAtItsIntervalUntilStopped() throws Exception {
        // A second collector, initialised with no context, only checks that this call returns.
        new SceneLogCollector().init(null); // no context: stays uninitialised, does not throw
        collector.setConfig(config("study", 1000));
        assertEquals("a plain scene waits for startScene", 0, rowsAfter(3000));

        collector.startScene("study");
        // Running the tasks due now yields the first row right after start, without waiting an
        // interval.
        shadowOf(Looper.getMainLooper()).idle();
        JSONObject row = rows.poll(10, TimeUnit.SECONDS);
        assertEquals("scene", row.getString("LOG_TYPE"));
        JSONObject content = new JSONObject(row.getString("LOG_CONTENT"));
        assertTrue(content.toString(), content.toString().contains("study"));
        assertTrue(content.toString(), content.toString().contains("memory"));

        // 3000 ms at a 1000 ms interval gives exactly 3 rows.
        assertEquals(3, rowsAfter(3000));

        collector.stopScene("study");
        assertEquals(0, rowsAfter(3000));

        collector.startScene("study");
        // A scene can be started again after stopScene.
        assertTrue(rowsAfter(2000) > 0);
        collector.stop();
        assertEquals("stop ends every scene", 0, rowsAfter(3000));
    }

    @Test
    public void sceneDroppedWhileSwitchedOffIsGoneAndSceneWithoutServicesRuns() throws Exception {
        // The first config lists "study".
        collector.setConfig(config("study", 1000));
        Map<String, Object> bare = config("study", 1000);
        bare.put("allCollect.scene.sceneList", "[{\"sceneId\":\"bare\",\"sceneName\":\"bare\",\"acquisition\":\"1000\",\"sceneExpireTime\":\"-1\"}]");
        bare.put("allCollect.scene.logSwitch", "0");
        // A switched-off update whose list holds only "bare" replaces the earlier list.
        collector.setConfig(bare);
        bare.put("allCollect.scene.logSwitch", "1");
        // Switched back on with the same list, so "bare" is the only configured scene.
        collector.setConfig(bare);

        // "study" is no longer configured, so starting it is expected to produce nothing.
        collector.startScene("study");
        collector.startScene("bare");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        JSONObject row;
        int count = 0;
        // Drains until no row arrives for 10 seconds; every row must belong to "bare", which has
        // no serviceList.
        while ((row = rows.poll(10, TimeUnit.SECONDS)) != null) {
            assertTrue("only the scene still in the config runs: " + row, row.getString("LOG_CONTENT").contains("bare"));
            count++;
        }
        assertTrue(count > 0);
    }

    private void battery(int status) {
        Intent intent = new Intent(Intent.ACTION_BATTERY_CHANGED);
        intent.putExtra(BatteryManager.EXTRA_STATUS, status);
        // Sent sticky so the current charger state can be read later; idle delivers it to
        // registered receivers.
        context.sendStickyBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void chargingSceneFollowsTheChargerAndStopsWithTheCollector() throws Exception {
        battery(BatteryManager.BATTERY_STATUS_DISCHARGING);
        // Under sceneId "charging", rows depend on the charger instead of startScene.
        collector.setConfig(config("charging", 1000));
        // a second config update must not leave a second battery receiver behind
        collector.setConfig(config("charging", 1000));
        assertEquals("not charging, no rows", 0, rowsAfter(3000));

        battery(BatteryManager.BATTERY_STATUS_CHARGING);
        // Plugging in starts rows without any startScene call.
        assertTrue(rowsAfter(2000) > 0);

        battery(BatteryManager.BATTERY_STATUS_DISCHARGING);
        // Unplugging stops the rows again.
        assertEquals(0, rowsAfter(3000));

        collector.stop();
        // After stop, a charging broadcast must not restart the scene.
        battery(BatteryManager.BATTERY_STATUS_CHARGING);
        assertEquals("a stopped collector ignores the charger", 0, rowsAfter(3000));
    }
}
