/*
 * Checks how EDUDevice produces a device id and keeps it in shared preferences named edu_udid, in
 * a file on external storage and in at least one further copy. A new process is simulated by
 * clearing UdidManager's static instance through reflection while the stores stay. settle joins
 * threads with default names and runs what they posted on the main looper, so assertions made
 * after it see the background check of the shared file. The tests cover the id layout and its
 * checksum, recovery from each store, overrides, storage coming back, and reconciling a stored id
 * with the file's.
 */
package com.iflytek.elpmobile.apm.udid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Environment;
import android.os.Looper;

import com.iflytek.elpmobile.apm.udid.generate.TokenGenerator;
import com.iflytek.elpmobile.apm.udid.manager.UdidManager;
import com.iflytek.elpmobile.apm.udid.util.IntBytes;
import com.iflytek.elpmobile.apm.udid.util.Sha1Digest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class EDUDeviceTest {

    /**
     * Expected for a null context, and replaced when found stored in preferences.
     */
    private static final String FALLBACK = "fffffffffffffffffffffffffffffffffffffff";
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Each test starts with storage mounted and no manager instance.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        newManager();
    }

    /** A fresh process: the singleton (and its cached id) is gone, the stores stay. */
    private static void newManager() throws Exception {
        // After this, the next getUdid builds a new manager that has to read the id back from
        // storage.
        Field f = UdidManager.class.getDeclaredField("instance");
        f.setAccessible(true);
        f.set(null, null);
    }

    /** Waits for the background check of the shared file and runs what it posted. */
    private static void settle() throws InterruptedException {
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            // Only default-named threads are joined, for up to 5 seconds each; the background
            // check is taken to run on such a thread.
            if (t.getName().startsWith("Thread-")) {
                t.join(5000);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private File sharedFile() {
        return new File(Environment.getExternalStorageDirectory(), ".ExampleSystemConfig/SPUDID");
    }

    private String read(File f) throws Exception {
        // A missing file reads as an empty string, so "never written" and "written empty" look the
        // same to the tests.
        return f.isFile() ? new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8) : "";
    }

    private void write(File f, String s) throws Exception {
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), s.getBytes(StandardCharsets.UTF_8));
    }

    private void setSp(String udid) {
        app.getSharedPreferences("edu_udid", 0).edit().putString("udid", udid).commit();
    }

    @Test
    public void generatedIdHasTokenLayoutAndSurvives() throws Exception {
        String id = EDUDevice.getUdid(app);
        settle();
        // 52 hex digits make 26 bytes; chars 32 to 36 are trailer bytes 8 and 9, which must be 02
        // and 28.
        assertTrue(id, id.matches("[0-9a-f]{52}"));
        assertEquals("0228", id.substring(32, 36));
        // the last 4 bytes are the hash of the HMAC over the head and the first 14 trailer bytes
        byte[] trailer = new byte[18];
        for (int i = 0; i < 18; i++) {
            trailer[i] = (byte) Integer.parseInt(id.substring(16 + 2 * i, 18 + 2 * i), 16);
        }
        // ISO-8859-1 maps each byte to one char and back, so the 14 trailer bytes pass through the
        // String unchanged.
        byte[] data = (id.substring(0, 16) + new String(Arrays.copyOf(trailer, 14), StandardCharsets.ISO_8859_1))
                .getBytes(StandardCharsets.ISO_8859_1);
        byte[] mac = Sha1Digest.hmac(data, "HMAC_KEY_PLACEHOLDER".getBytes());
        // The last four trailer bytes must equal IntBytes.toBytes of the hash code of the MAC read
        // as a String.
        assertEquals(Arrays.toString(IntBytes.toBytes(new String(mac).hashCode())),
                Arrays.toString(Arrays.copyOfRange(trailer, 14, 18)));

        assertEquals(id, EDUDevice.getUdid(app));
        assertEquals(id, read(sharedFile()));

        // preferences cleared in a new process: the file store gives the same id back
        app.getSharedPreferences("edu_udid", 0).edit().clear().commit();
        // With preferences and the cached manager both gone, the id has to come from the shared
        // file.
        newManager();
        assertEquals(id, EDUDevice.getUdid(app));
        settle();
        // Next, both the shared file and preferences are removed, and the id must still come back
        // from the remaining copy.
        newManager();
        sharedFile().delete();
        app.getSharedPreferences("edu_udid", 0).edit().clear().commit();
        assertEquals("app dir copy", id, EDUDevice.getUdid(app));
    }

    @Test
    public void selfUdidWinsAndNullContextGivesFallback() throws Exception {
        EDUDevice.getUdid(app);
        settle();
        newManager();
        // Set after a new manager, it takes precedence over the generated id already stored.
        EDUDevice.setSelfUdid("my-own-id");
        assertEquals("my-own-id", EDUDevice.getUdid(app));
        // A null context gives the fallback, not the self id.
        assertEquals(FALLBACK, EDUDevice.getUdid(null));
    }

    @Test
    public void sharedFileIsRetriedOnceStorageIsMounted() throws Exception {
        // With storage removed, an id is still generated but the shared file is not written.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        String id = EDUDevice.getUdid(app);
        settle();
        assertEquals("", read(sharedFile()));

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Advances the main looper by six seconds of virtual time so a delayed retry posted there
        // gets to run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        settle();
        assertEquals(id, read(sharedFile()));
    }

    @Test
    public void sharedFileIsReconciledWithTheStoredId() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        String mine = new TokenGenerator().createToken();
        String shared = new TokenGenerator().createToken();

        // a current-version id in the shared file is adopted
        setSp(mine);
        write(sharedFile(), shared);
        // The first call answers from preferences while the shared file is checked in the
        // background.
        assertEquals(mine, EDUDevice.getUdid(app));
        settle();
        // The same manager, after settle, answers with the file's id and has written it to
        // preferences.
        assertEquals(shared, EDUDevice.getUdid(app));
        assertEquals(shared, app.getSharedPreferences("edu_udid", 0).getString("udid", null));

        // an older-version id in the shared file is overwritten
        newManager();
        // 36 hex digits, not the 52 of a current id; after settle the file must hold the stored
        // id.
        write(sharedFile(), "0123456789abcdef0123456789abcdef0100");
        assertEquals(shared, EDUDevice.getUdid(app));
        settle();
        assertEquals(shared, read(sharedFile()));

        // an empty shared file gets the id
        newManager();
        write(sharedFile(), "");
        EDUDevice.getUdid(app);
        settle();
        assertEquals(shared, read(sharedFile()));

        // a stored fallback id is cleared and a new one generated
        newManager();
        setSp(FALLBACK);
        // A fallback in preferences is returned once, then replaced after settle by a fresh
        // 52-digit id.
        assertEquals(FALLBACK, EDUDevice.getUdid(app));
        settle();
        String fresh = EDUDevice.getUdid(app);
        assertNotEquals(FALLBACK, fresh);
        assertTrue(fresh, fresh.matches("[0-9a-f]{52}"));
    }

    @Test
    public void turningCachingBackOnStoresTheId() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Idling after each toggle lets anything setCanCache posts run; turning caching back on
        // must store the id created while it was off.
        EDUDevice.setCanCache(false);
        shadowOf(Looper.getMainLooper()).idle();
        String id = EDUDevice.getUdid(app);
        EDUDevice.setCanCache(true);
        shadowOf(Looper.getMainLooper()).idle();
        settle();
        assertEquals(id, app.getSharedPreferences("edu_udid", 0).getString("udid", null));
    }
}
