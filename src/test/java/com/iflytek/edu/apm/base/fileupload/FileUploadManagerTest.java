/*
 * Checks FileUploadManager against upload endpoints started for each test. setUp initialises
 * APMCore and points EDUUploadMaster at the server's config URL, and each test sets the server's
 * provider field to choose a failing or working upload. Out is a one-shot IEDUOut that records the
 * URL or the error code, and lets a test block for up to 60 seconds waiting for the answer. An
 * upload is verified by fetching the returned URL and comparing the bytes, and the stored-file
 * test watches the EDULogFileUpload folder under the app files directory.
 */
package com.iflytek.edu.apm.base.fileupload;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.iflytek.edu.apm.base.IEDUOut;
import com.iflytek.edu.apm.base.core.APMCore;
import com.iflytek.edu.apm.base.fileupload.base.FileUploadResult;
import com.iflytek.edu.stub.server.UploadEndpoints;
import com.iflytek.edu.upload.EDUUploadMasterTest;
import com.iflytek.edu.upload.newer.bean.EDUUploadParams;
import com.iflytek.edu.upload.newer.bus.EDUUploadMaster;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class FileUploadManagerTest {

    private UploadEndpoints server;
    private File storeDir;

    /** Waits for one IEDUOut answer. */
    static class Out implements IEDUOut<FileUploadResult> {
        /**
         * The latch counts down on either callback, so await returns after the first answer,
         * whichever it is.
         */
        final CountDownLatch done = new CountDownLatch(1);
        String url;
        int code;

        @Override
        public void onSuccess(FileUploadResult data) {
            url = data.getFileStoreUrl();
            done.countDown();
        }

        @Override
        public void onError(int code, String msg) {
            this.code = code;
            done.countDown();
        }

        Out await() throws InterruptedException {
            // Fails with "no answer" if neither callback comes within 60 seconds, instead of
            // hanging.
            assertTrue("no answer", done.await(60, TimeUnit.SECONDS));
            return this;
        }
    }

    @Before
    public void setUp() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        APMCore.init(context);
        server = UploadEndpoints.start();
        EDUUploadParams params = new EDUUploadParams();
        params.setConfigUrl(server.baseUrl() + "/upload/config");
        EDUUploadMaster.getInstance().init(params);
        // The folder FileUploadManager moves stored files into. Its contents are checked, but this
        // test does not create it.
        storeDir = new File(context.getFilesDir(), "EDULogFileUpload");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void uploadFileAnswersTheStoreUrl() throws Exception {
        // uploadFile answers with the store URL. Fetching that URL must return the same 4096
        // bytes, and the source file must still exist.
        server.provider = "aliyun";
        byte[] data = EDUUploadMasterTest.randomBytes(4096);
        File file = EDUUploadMasterTest.writeFile("runtime.log", data);
        Out out = new Out();
        FileUploadManager.getInstance().uploadFile("EDULOGAPM", file, out);
        assertArrayEquals(data, EDUUploadMasterTest.fetch(out.await().url));
        assertTrue("uploadFile leaves the file alone", file.exists());
    }

    @Test
    public void storedFileIsKeptOnFailureAndRetriedByTrigger() throws Exception {
        byte[] data = EDUUploadMasterTest.randomBytes(3000);
        File crash = EDUUploadMasterTest.writeFile("1.java.kcrash", data);

        // With provider "unknown" the upload fails with code 10008. By then the file has already
        // been moved into the store folder with its bytes intact.
        server.provider = "unknown";
        Out failed = new Out();
        FileUploadManager.getInstance().storeAndUploadFileFasterAsync(crash.getAbsolutePath(), failed);
        assertEquals(10008, failed.await().code);
        assertFalse("the file is taken over by the store", crash.exists());
        File[] stored = storeDir.listFiles();
        assertEquals(1, stored.length);
        assertArrayEquals(data, java.nio.file.Files.readAllBytes(stored[0].toPath()));

        server.provider = "huawei";
        // After the switch to "huawei", triggerUpload retries the stored file. The loop polls
        // every 20 ms for up to 60 seconds until the folder is empty.
        FileUploadManager.getInstance().triggerUpload();
        long end = System.currentTimeMillis() + 60_000;
        while (storeDir.listFiles().length > 0 && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertEquals("an uploaded file leaves the store", 0, storeDir.listFiles().length);

        // A file stored while uploads work is uploaded straight away and leaves nothing in the
        // folder.
        File zip = EDUUploadMasterTest.writeFile("2.zip", data);
        Out ok = new Out();
        FileUploadManager.getInstance().storeAndUploadFileFasterAsync(zip.getAbsolutePath(), ok);
        assertArrayEquals(data, EDUUploadMasterTest.fetch(ok.await().url));
        assertEquals(0, storeDir.listFiles().length);
    }
}
