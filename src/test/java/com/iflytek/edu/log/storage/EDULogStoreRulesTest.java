/*
 * Checks which stored rows the DAO selects for upload and deletes by status, and that the cache
 * manager removes entries by log id while keeping order. setUp clears the DAO singleton's INSTANCE
 * by reflection, so getInstance builds one for this test's application.
 */
package com.iflytek.edu.log.storage;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.iflytek.edu.log.cache.EDULogCacheManager;
import com.iflytek.edu.log.storage.bean.EDULogSQLBean;
import com.iflytek.edu.log.storage.dao.imp.EDULogSQLImpDao;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Which stored rows are picked for upload, and the cache file's removal by log id.
 */
@RunWith(RobolectricTestRunner.class)
public class EDULogStoreRulesTest {

    private Context context;

    @Before
    public void setUp() throws Exception {
        Field field = EDULogSQLImpDao.class.getDeclaredField("INSTANCE");
        field.setAccessible(true);
        field.set(null, null);
        context = RuntimeEnvironment.getApplication();
    }

    private static EDULogSQLBean row(String id, int level, long time, int status) {
        // All rows share type, package and source, so only id, level, time and status vary between
        // them.
        EDULogSQLBean bean = new EDULogSQLBean();
        bean.setLogId(id);
        bean.setLogContent("{\"id\":\"" + id + "\"}");
        bean.setLogLevel(level);
        bean.setLogType("custom");
        bean.setPackageName("p");
        bean.setTime(time);
        bean.setLogStatus(status);
        bean.setLogSource("EDULOGAPM");
        return bean;
    }

    private static List<String> ids(List<EDULogSQLBean> beans) {
        List<String> ids = new ArrayList<>();
        for (EDULogSQLBean bean : beans) {
            ids.add(bean.getLogId());
        }
        return ids;
    }

    @Test
    public void uploadSelectionTakesStatusLevelTimeAndCount() {
        EDULogSQLImpDao dao = EDULogSQLImpDao.getInstance(context);
        // Six rows built to fall on each side of the filters: level 3, status 2, and time 100
        // against the window below.
        dao.addMulItems(Arrays.asList(row("late2", 2, 5000, 0), row("early2", 2, 1000, 0), row("urgent", 1, 4000, 0),
                row("tooLow", 3, 1000, 0), row("spam", 1, 1000, 2), row("old", 1, 100, 0)));

        // The expected ids show tooLow (level 3 above 2) and spam (status 2) excluded, the rest
        // ordered by level and then time, and a limit of 3 dropping late2: old(1,100),
        // urgent(1,4000), early2(2,1000).
        assertEquals(Arrays.asList("old", "urgent", "early2"), ids(dao.selectNeedUploadLogs(true, 0, 0, 0, 2, 3)));
        // Not at init: only rows written since lastUploadTime - maxTimeInterval
        assertEquals(Arrays.asList("urgent", "early2", "late2"), ids(dao.selectNeedUploadLogs(false, 1500, 500, 0, 2, 0)));

        // Removes spam, the only status-2 row, leaving five EDULOGAPM rows.
        dao.deleteMulLogs(dao.selectLogByStatus(null, 2));
        assertEquals(Collections.emptyList(), ids(dao.selectLogByStatus(null, 2)));
        assertEquals(5, dao.queryAllDataByType("EDULOGAPM").size());
    }

    @Test
    public void cacheRemovesByLogIdAndKeepsTheRestInOrder() {
        EDULogCacheManager cache = EDULogCacheManager.getInstance();
        cache.init(context);
        // Clears entries left by an earlier test, since the cache is a shared singleton.
        cache.cleanCache();
        cache.putCache(row("a", 1, 1, 0));
        cache.putCache(row("b", 1, 2, 0));
        cache.putCache(row("c", 1, 3, 0));

        // The probe differs from the stored b in level, time and status, so its removal shows that
        // matching is by log id alone.
        cache.removeTargetList(Collections.singletonList(row("b", 9, 9, 9)));

        List<EDULogSQLBean> left = cache.getCacheListSync();
        assertEquals(Arrays.asList("a", "c"), ids(left));
        // The remaining entries keep their content as well as their order.
        assertEquals("{\"id\":\"c\"}", left.get(1).getLogContent());
    }
}
