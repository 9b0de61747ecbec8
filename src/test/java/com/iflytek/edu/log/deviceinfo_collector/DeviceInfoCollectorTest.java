/*
 * Drives WarnRuleHelper with rules parsed by Gson and counts the broadcasts with the warn action
 * that Robolectric's shadow application records. The rules exercised compare each reading on its
 * own (calcType 0), evaluate a time window by average or hit count (calcType 1), and average over
 * a cycle (calcType 2). The last test packs scene base info with LogContentPackHelper and checks
 * the row handed to its callback, including the global ext set on EDULogDeviceInfoConfig.
 */
package com.iflytek.edu.log.deviceinfo_collector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.util.Pair;

import com.google.gson.Gson;
import com.iflytek.edu.apm.base.utils.EDULogBaseUtils;
import com.iflytek.edu.log.deviceinfo_collector.beans.WarnRule;
import com.iflytek.edu.log.deviceinfo_collector.pack.content.LogContentPackHelper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DeviceInfoCollectorTest {
    private static final String ACTION = "com.iflytek.edu.log.deviceinfo.warnevent";
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        EDULogBaseUtils.init(app);
    }

    private WarnRuleHelper helper(String strategyJson) {
        WarnRuleHelper helper = new WarnRuleHelper(app);
        // The strategy JSON is wrapped under a "strategy" key so Gson fills WarnRule's strategy
        // object.
        helper.setStrategy(new Gson().fromJson("{\"strategy\":" + strategyJson + "}", WarnRule.class));
        return helper;
    }

    /**
     * Recorded broadcasts are never cleared within a test, so every count below is cumulative
     * across the helpers a test creates.
     */
    private List<Intent> warnings() {
        List<Intent> list = new ArrayList<>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (ACTION.equals(intent.getAction())) {
                list.add(intent);
            }
        }
        return list;
    }

    @Test
    public void matchingRuleBroadcastsAndOtherStaysSilent() {
        WarnRuleHelper helper = helper("{\"calcType\":0,\"rel\":\"yes\",\"threshold\":\"Overheat\"}");
        // The reading differs from the threshold under "yes", so nothing is sent.
        helper.addNewData("Good");
        assertTrue(warnings().isEmpty());
        helper.addNewData("Overheat");
        assertEquals(1, warnings().size());
        // The broadcast carries the matched rule itself as the serializable "data" extra.
        WarnRule sent = (WarnRule) warnings().get(0).getSerializableExtra("data");
        assertEquals("Overheat", sent.getStrategy().getThreshold());

        // 读数为 JSON 数组时按集合判定是否包含阈值
        WarnRuleHelper contain = helper("{\"calcType\":0,\"rel\":\"contain\",\"threshold\":\"com.bad.app\"}");
        contain.addNewData("[\"com.good.app\"]");
        // Still 1, the first helper's warning: the list without the threshold package adds none.
        assertEquals(1, warnings().size());
        contain.addNewData("[\"com.good.app\",\"com.bad.app\"]");
        assertEquals(2, warnings().size());
    }

    @Test
    public void windowAverageAndCountRules() {
        // 一分钟内平均值大于 80
        WarnRuleHelper avg = helper("{\"calcType\":1,\"timeNum\":1,\"timeUnit\":2,\"numType\":1,\"rel\":\"gt\",\"threshold\":\"80\"}");
        // Averages so far: 70, then (70+85)/2 = 77.5, neither above 80; adding 95 gives
        // (70+85+95)/3 ≈ 83.3, which triggers.
        avg.addNewData("70");
        avg.addNewData("85");
        assertTrue(warnings().isEmpty());
        avg.addNewData("95");
        assertEquals(1, warnings().size());

        // 命中次数须超过 breakTimes；非数字读数不计
        WarnRuleHelper count = helper("{\"calcType\":1,\"timeNum\":1,\"timeUnit\":2,\"numType\":2,\"breakTimes\":1,\"rel\":\"lt\",\"threshold\":\"10\"}");
        // Counts start at 1 from the average rule. "5" is one hit below 10, which does not exceed
        // breakTimes 1, and "abc" is not counted, so still 1. "3" makes two hits, which exceeds 1,
        // so the count becomes 2.
        count.addNewData("5");
        count.addNewData("abc");
        assertEquals(1, warnings().size());
        count.addNewData("3");
        assertEquals(2, warnings().size());
    }

    @Test
    public void cycleAverageOfZeroReadingsStillCounts() {
        // 一个周期，平均值不大于 0：全为 0 的读数必须告警
        WarnRuleHelper helper = helper("{\"calcType\":2,\"cycleNum\":1,\"cycleUnit\":2,\"cycleTimes\":1,\"numType\":1,\"rel\":\"le\",\"threshold\":\"0\"}");
        // The single reading gives an average of 0, and 0 ≤ 0 satisfies "le".
        helper.addNewData("0");
        assertEquals(1, warnings().size());
    }

    @Test
    public void sceneWithServicesGivesRow() throws Exception {
        EDULogDeviceInfoConfig.getInstance().setGlobalExtMap(Collections.singletonMap("room", "A1"));
        List<Pair<String, JSONObject>> results = new ArrayList<>();
        // The callback collects (store type, row) pairs.
        new LogContentPackHelper().packSceneBaseInfoLogV3("scene-1", "课堂", Arrays.asList("memory", "cpu", "battery"),
                results::add);
        // Advances the main looper by two seconds of virtual time so any delayed packing work
        // posted there runs before the checks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

        assertEquals(1, results.size());
        assertEquals("scene", results.get(0).first);
        JSONObject row = results.get(0).second;
        assertEquals("scene", row.getString("LOG_TYPE"));
        JSONObject content = new JSONObject(row.getString("LOG_CONTENT"));
        assertEquals("scene-1", content.getString("sceneId"));
        assertEquals("scene", content.getString("logType"));
        assertEquals("A1", content.getJSONObject("extData").getString("room"));
        JSONObject data = content.getJSONObject("data");
        // Memory and battery must carry values; cpu is only required to be present.
        assertNotNull(data.getJSONObject("memory").get("total"));
        assertNotNull(data.getJSONObject("battery").get("level"));
        assertTrue(data.has("cpu"));
    }
}
