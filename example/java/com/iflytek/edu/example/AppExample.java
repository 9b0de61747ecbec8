/*
 * Runs the SDK's Java entry points once under Robolectric against the server that StandInServers
 * opens on 127.0.0.1. It prints each answer the SDK gives, then the rows that server received. The
 * config is built first and passed to EDULogStatistics.init before the ids are set or anything is
 * logged. Its strategy map points both the APM host and the upload-config request at that server.
 * The test then idles through FlutterHost.settle so background uploads and main-looper posts can
 * finish before rows are printed and the SDK is shut down.
 */
package com.iflytek.edu.example;

import android.content.Context;

import com.iflytek.edu.apm.base.IEDUOut;
import com.iflytek.edu.apm.base.utils.NetworkUtils;
import com.iflytek.edu.apm.center.collect.logprinter.IEDULogPrinter;
import com.iflytek.edu.apm.center.collect.logprinter.PrinterConfig;
import com.iflytek.edu.log.bizbase.apm.EDUApmLogEvent;
import com.iflytek.edu.statistics.log.EDUAPMLogStatistics;
import com.iflytek.edu.statistics.log.EDULogStatistics;
import com.iflytek.edu.statistics.log.common.EDULogConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * An app using the SDK's Java API: init, user and school ids, an APM event, a custom exception, a
 * runtime log, a file upload with its log, and a log printer whose file is uploaded. Prints what
 * each call answers and the rows the log server stand-in received.
 * Run: mvn -B -q test -Dtest=AppExample
 */
@RunWith(RobolectricTestRunner.class)
public class AppExample {

    @Test
    public void run() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Opens the server and makes the RSA key pair first, because the config below takes its
        // URL, upload-config URL and public key from it.
        StandInServers servers = new StandInServers();
        NetworkUtils.setPingHost("127.0.0.1");

        EDULogConfig config = new EDULogConfig().setAppId("demoApp").setApmAppSecret("demoSecret")
                .setApmPublicKey(servers.publicKey).setChannel("demo").setStage("RELEASE");
        Map<String, String> strategy = new HashMap<>();
        // Both addresses lead to the same server; the upload-config request is served under its
        // /upload/config path.
        strategy.put("addr.apmHost", servers.url());
        strategy.put("addr.uploadConfigUrl", servers.uploadConfigUrl());
        config.setStrategyConfig(strategy);
        config.setEnableModuleFlag(EDULogConfig.MOD_CRASH_JAVA);
        EDULogStatistics.init(context, config);
        EDULogStatistics.setUserId("teacher-7");
        EDULogStatistics.setSchoolId("school-3");
        System.out.println("[app] local storage component: " + EDULogStatistics.isStorageComponentExist(context,
                EDULogStatistics.FLAG_CHECK_LOCAL_UPLOAD) + ", log service app: "
                + EDULogStatistics.isStorageComponentExist(context, EDULogStatistics.FLAG_CHECK_SERVICE_UPLOAD));

        EDUAPMLogStatistics.onEvent(new EDUApmLogEvent("lesson", "start").addExtItem("room", "A1"));
        EDULogStatistics.postException(new IllegalArgumentException("empty answer sheet"), "grading", "sheet 12", 4);
        EDULogStatistics.postRuntimeLog("grading finished", "", "grading", Collections.singletonMap("sheets", "30"));

        // Writes a one-line file under filesDir, so the first uploadFileAndSendLog has a real file
        // to send.
        File file = new File(context.getFilesDir(), "grading.log");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write("sheet 12: empty\n".getBytes(StandardCharsets.UTF_8));
        }
        // One callback instance serves both uploads below, so their printed answers are told apart
        // only by content.
        IEDUOut<String> answer = new IEDUOut<String>() {
            @Override
            public void onSuccess(String url) {
                System.out.println("[app] uploadFileAndSendLog -> " + url);
            }

            @Override
            public void onError(int code, String msg) {
                System.out.println("[app] uploadFileAndSendLog -> " + code + " " + msg);
            }
        };
        EDULogStatistics.uploadFileAndSendLog(file.getPath(), answer);
        // Names a file that was never written, so its answer shows the error path through the same
        // callback.
        EDULogStatistics.uploadFileAndSendLog(new File(context.getFilesDir(), "missing.log").getPath(), answer);

        IEDULogPrinter printer = EDULogStatistics.initLogPrinter(context, new PrinterConfig().setBizId("grading")
                .setLogPath(new File(context.getFilesDir(), "printer").getPath()).setSingleFileReportSize(1));
        printer.i("Grading", "sheet 12 graded");
        printer.triggerUpload();

        // Idles the main looper every 20 ms for 8 seconds, so callbacks posted to the main thread
        // run before the rows are read.
        FlutterHost.settle(8000);
        servers.printRows("[app]");
        // Shuts the SDK down before the server stops.
        EDULogStatistics.unInit();
        servers.stop();
    }
}
