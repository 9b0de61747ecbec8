/*
 * Exercises EDULogPrinter with its collaborators replaced. Console lines, uploaded file names and
 * back-flow text logs are captured in lists, FileWriterStub writes the log files, and the file
 * reporter answers success at once with a fixed URL. printer(config) wires all of these before
 * init, which must return true, so each test sees what the printer sends without a device log or a
 * network. File-mode configs point at a TemporaryFolder with prefix "app" and bizId "7", so file
 * names take the form app_7_….
 */
package com.iflytek.edu.apm.base.logprinter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import com.iflytek.edu.apm.base.logprinter.printer.ConsolePrinter;
import com.iflytek.edu.apm.center.collect.logprinter.IEDULogPrinter;
import com.iflytek.edu.apm.center.collect.logprinter.LogDataBean;
import com.iflytek.edu.apm.center.collect.logprinter.PrinterConfig;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The business log printer: console lines, log files, their upload and the back-flow text logs.
 */
@RunWith(RobolectricTestRunner.class)
public class EDULogPrinterTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * These are CopyOnWriteArrayLists because the upload callbacks can run on the printer's own
     * threads while the test reads the lists.
     */
    private final List<String> console = new CopyOnWriteArrayList<>();
    private final List<String> uploaded = new CopyOnWriteArrayList<>();
    private final List<String> textLogs = new CopyOnWriteArrayList<>();

    private final Context context = RuntimeEnvironment.getApplication();

    /** Writes each line to "<prefix>.xlog" in the log folder. */
    private static class FileWriterStub implements IEDULogPrinter.ILogFileWriter {
        File file;

        @Override
        public boolean init(String path, String prefix, long size, String pubKey, int level) {
            // size, pubKey and level are ignored, and init always reports success.
            file = new File(path, prefix + ".xlog");
            return true;
        }

        @Override
        public void writeFile(LogDataBean bean) {
            // Appends the tag and message with no separator or newline, so successive lines run
            // together in the file.
            try (FileWriter w = new FileWriter(file, true)) {
                w.write(bean.getTag() + bean.getMsg());
            } catch (IOException e) {
                // The IOException is rethrown unchecked because writeFile cannot declare checked
                // exceptions.
                throw new RuntimeException(e);
            }
        }

        @Override
        public void flush(boolean sync) {
        }

        @Override
        public void release() {
        }
    }

    private EDULogPrinter printer(PrinterConfig config) {
        EDULogPrinter printer = new EDULogPrinter();
        printer.setConsolePrinter(new IEDULogPrinter.IConsolePrinter() {
            public void v(String tag, String msg) { console.add("v/" + tag + "/" + msg); }
            public void d(String tag, String msg) { console.add("d/" + tag + "/" + msg); }
            public void i(String tag, String msg) { console.add("i/" + tag + "/" + msg); }
            public void w(String tag, String msg) { console.add("w/" + tag + "/" + msg); }
            public void e(String tag, String msg) { console.add("e/" + tag + "/" + msg); }
        });
        printer.setLogFileWriter(new FileWriterStub());
        // Records the file name and answers success at once with a local URL, so no upload reaches
        // a network.
        printer.setLogFileReporter((path, name, cb) -> {
            uploaded.add(name);
            cb.onSuccess(path, "http://127.0.0.1/files/" + name);
        });
        printer.setLogTextReporter((content, url, bizId, now, ext) -> textLogs.add(content));
        // Supplies "dev1", which shows up as userId in the back-flow log's userCategory.
        printer.setLogPrintSupporter(() -> "dev1");
        assertTrue(printer.init(context, config));
        return printer;
    }

    private PrinterConfig fileConfig() throws IOException {
        // MODE_LOG_FILE with report size and trigger interval both 0. The test that must not
        // upload raises these values.
        return new PrinterConfig().setBizId("7").setPrinterMode(PrinterConfig.MODE_LOG_FILE)
                .setLogPath(tmp.getRoot().getAbsolutePath()).setLogFileNamePrefix("app")
                .setSingleFileReportSize(0).setTriggerReportInterval(0);
    }

    @Test
    public void consoleLineCarriesCallerAndLevel() {
        EDULogPrinter printer = printer(new PrinterConfig().setBizId("b1").setPrinterMode(PrinterConfig.MODE_CONSOLE));
        printer.w("Net", "hello");
        assertEquals(1, console.size());
        // The line holds the level, tag and message, with the caller's file, source line and
        // method in brackets before the message.
        assertTrue(console.get(0), console.get(0).matches(
                "w/Net/\\[\\(EDULogPrinterTest\\.java:\\d+\\)#consoleLineCarriesCallerAndLevel\\]hello"));
    }

    @Test
    public void longMessagesAreSplitIntoWholeChunks() {
        // "APM.Net" leaves 3993 chars per chunk.
        for (int len : new int[]{3990, 3993, 8000}) {
            StringBuilder msg = new StringBuilder();
            for (int i = 0; i < len; i++) {
                // Cycling a to z means a lost or reordered chunk would change the joined text.
                msg.append((char) ('a' + i % 26));
            }
            // The expected count is the ceiling of len/3993: 3990 gives 1, 3993 gives 1, and 8000
            // gives 3 (3993 + 3993 + 14). Joining the chunks must give back the whole message.
            List<String> chunks = ConsolePrinter.splitMsg("Net", msg.toString());
            assertEquals(String.join("", chunks), msg.toString());
            assertEquals((len + 3992) / 3993, chunks.size());
        }
    }

    @Test
    public void logFilesAreUploadedWithBackFlowLog() throws Exception {
        // Left over from an earlier pass whose upload failed.
        File leftover = tmp.newFile("app_7_old_report.xlog");
        try (FileWriter w = new FileWriter(leftover)) {
            w.write("old line");
        }
        // The loop below triggers an upload every 100 ms, up to 100 times (about 10 seconds),
        // until both files are reported and the leftover is gone.
        EDULogPrinter printer = printer(fileConfig());
        printer.i("Biz", "first line");
        // An uploaded file is deleted on the upload thread just after the reporter returns.
        for (int i = 0; i < 100 && (uploaded.size() < 2 || leftover.exists()); i++) {
            printer.triggerUpload();
            Thread.sleep(100);
        }
        // The current file is reported as app_7_report.xlog, and the leftover keeps its own name.
        assertTrue(uploaded.toString(), uploaded.contains("app_7_report.xlog"));
        assertTrue(uploaded.toString(), uploaded.contains("app_7_old_report.xlog"));
        assertFalse(leftover.exists());

        // The first text log is the back-flow record tagged appPrintLog. Its userCategory is
        // itself a JSON string carrying the supporter's device id.
        JSONObject backFlow = new JSONObject(textLogs.get(0));
        assertEquals("appPrintLog", backFlow.getString("tag"));
        assertEquals("dev1", new JSONObject(backFlow.getString("userCategory")).getString("userId"));
    }

    @Test
    public void fullLogFolderDropsOldestFileAndReportsIt() throws Exception {
        File oldest = tmp.newFile("app_7_a.xlog");
        // Each file holds 40 characters, and the test expects the folder to count as over the
        // total-size threshold of 30.
        File cache = tmp.newFile("app_7.mmap3");
        for (File f : new File[]{oldest, cache}) {
            try (FileWriter w = new FileWriter(f)) {
                w.write("0123456789012345678901234567890123456789");
            }
        }
        // Backdated by one hour (3,600,000 ms) so that it is the oldest file.
        oldest.setLastModified(System.currentTimeMillis() - 3_600_000L);
        // The files are too small and too new to upload, so the upload that init starts on its
        // own thread can't take the oldest file (and report it as uploaded) before the check runs.
        EDULogPrinter printer = printer(fileConfig().setTotalFileSizeThreshold(30)
                .setSingleFileReportSize(1024).setSingleFileReportTimeDiff(24 * 3_600_000L));
        // After a single write, the oldest file must be gone, and the first text log must report
        // its name under the tag appPrintLogDeleteFile.
        printer.e("Biz", "line");

        assertFalse(oldest.exists());
        JSONObject report = new JSONObject(textLogs.get(0));
        assertEquals("appPrintLogDeleteFile", report.getString("tag"));
        assertEquals("app_7_a.xlog", report.getString("fileName"));
    }
}
