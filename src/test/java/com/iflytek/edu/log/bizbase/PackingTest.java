/*
 * Checks how BasePacker builds stored rows. packApmContentCommon fills a bean's common fields from
 * EDULogCommonData and the packer's own user id and global ext, packEquLog adds the device status
 * map, and packForStorage wraps the serialised bean in an outer row with package, type, level,
 * source and crash flag. setUp initialises the base utils and the process sync manager with the
 * application before any packing or preference access. The second test round-trips one value of
 * each preference type through EDUProcessSyncManager and reads defaults for absent keys.
 */
package com.iflytek.edu.log.bizbase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.iflytek.edu.apm.base.utils.EDUJsonUtil;
import com.iflytek.edu.apm.base.utils.EDULogBaseUtils;
import com.iflytek.edu.log.bizbase.config.EDULogCommonData;
import com.iflytek.edu.log.bizbase.pack.ApmLogBase;
import com.iflytek.edu.log.bizbase.pack.BasePacker;
import com.iflytek.edu.log.bizbase.process.EDUProcessSyncManager;

import java.util.Collections;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PackingTest {
    private Application app;

    /** A crash-style bean as the crash packers build it: common fields plus the device status map. */
    static class CrashBean extends ApmLogBase {
        /**
         * The field name becomes the equlog key that is read back from the serialised content.
         */
        Map<String, Object> equlog;
    }

    /**
     * The fixed user id and global ext let the content checks match uId and extData.grade exactly.
     */
    static class Packer extends BasePacker {
        @Override
        protected String getUserId() {
            return "user-7";
        }

        @Override
        protected Map<String, Object> getGlobalExt() {
            return Collections.singletonMap("grade", (Object) "3");
        }
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        EDULogBaseUtils.init(app);
        EDUProcessSyncManager.getInstance().init(app);
    }

    @Test
    public void crashBeanPackedWithCommonFields() throws Exception {
        // Set before packing, because the asserts expect these values in appId and colDownCnl.
        EDULogCommonData.getInstance().setApmAppId("apm-app");
        EDULogCommonData.getInstance().setDf("channel-9");
        Packer packer = new Packer();
        CrashBean bean = new CrashBean();
        packer.packApmContentCommon("error", bean);
        // Passing true here shows up as FRONTS "true" in the map.
        bean.equlog = packer.packEquLog(true, app);

        // The trailing true is reflected as LOG_IS_CRASH in the row.
        JSONObject row = packer.packForStorage(EDUJsonUtil.toJsonString(bean), "error", 2, true);
        assertEquals("com.iflytek.wordcard", row.getString("PKG_NAME"));
        assertEquals("error", row.getString("LOG_TYPE"));
        assertEquals(2, row.getInt("LOG_LEVEL"));
        assertEquals("EDULOGAPM", row.getString("LOG_SOURCE"));
        assertTrue(row.getBoolean("LOG_IS_CRASH"));

        // LOG_CONTENT holds the bean as a JSON string, so it is parsed a second time.
        JSONObject content = new JSONObject(row.getString("LOG_CONTENT"));
        assertEquals("error", content.getString("type"));
        assertEquals("apm-app", content.getString("appId"));
        assertEquals("channel-9", content.getString("colDownCnl"));
        assertEquals("user-7", content.getString("uId"));
        assertEquals("com.iflytek.wordcard", content.getString("appPkg"));
        assertEquals("3", content.getJSONObject("extData").getString("grade"));
        assertFalse(content.getString("logId").isEmpty());
        assertTrue(content.getLong("crtTs") > 0);
        JSONObject equ = content.getJSONObject("equlog");
        assertEquals("true", equ.getString("FRONTS"));
        assertTrue(equ.has("MEMA") && equ.has("SYSSPACEA") && equ.has("SIM") && equ.has("ROOT"));

        // 消息序号逐条递增
        CrashBean next = new CrashBean();
        packer.packApmContentCommon("error", next);
        // idxId is a decimal string that grows by one per packApmContentCommon call on the same
        // packer, while logId is new each time.
        assertEquals(Long.parseLong(bean.getIdxId()) + 1, Long.parseLong(next.getIdxId()));
        assertNotEquals(bean.getLogId(), next.getLogId());
    }

    @Test
    public void preferencesGoThroughProvider() {
        EDUProcessSyncManager sync = EDUProcessSyncManager.getInstance();
        sync.putSpLong("session_start", 1234567890123L);
        sync.putSpString("session_id", "sid-1");
        sync.putSpBoolean("flag", true);
        sync.putSpInt("count", 3);
        sync.putSpFloat("ratio", 0.5f);

        // The value exceeds the int range, so this catches any truncation to 32 bits.
        assertEquals(1234567890123L, sync.getSpLong("session_start", -1));
        assertEquals("sid-1", sync.getSpString("session_id", ""));
        assertTrue(sync.getSpBoolean("flag", false));
        assertEquals(3, sync.getSpInt("count", 0));
        // A delta of zero works because 0.5 is exactly representable as a float.
        assertEquals(0.5f, sync.getSpFloat("ratio", 0f), 0f);
        // 不存在的键返回默认值
        assertEquals(-1L, sync.getSpLong("missing", -1));
        assertEquals("dflt", sync.getSpString("missing_s", "dflt"));
    }
}
