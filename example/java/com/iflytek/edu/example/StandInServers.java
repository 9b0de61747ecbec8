package com.iflytek.edu.example;

import android.util.Base64;

import com.iflytek.edu.log.storage.bean.EDULogSQLBean;
import com.iflytek.edu.log.storage.dao.imp.EDULogSQLImpDao;
import com.iflytek.edu.stub.server.LogServerStub;
import com.iflytek.edu.stub.server.UploadEndpoints;

import org.robolectric.RuntimeEnvironment;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.ArrayList;
import java.util.List;

/**
 * The log server and upload stand-ins on one server on 127.0.0.1 (free port), with the RSA key pair
 * whose public key the app configures and whose private key the server decrypts with.
 */
public class StandInServers {

    public final LogServerStub logServer;
    public final String publicKey;

    public StandInServers() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair keyPair = generator.generateKeyPair();
        publicKey = Base64.encodeToString(keyPair.getPublic().getEncoded(), Base64.NO_WRAP);
        logServer = new LogServerStub(keyPair.getPrivate()).start();
        new UploadEndpoints().mount(logServer::addHandler);
    }

    public String url() {
        return logServer.url();
    }

    /** The upload library's token/config request, on the same server. */
    public String uploadConfigUrl() {
        return url() + "/upload/config";
    }

    /** Prints the rows the log server received, then those still stored for the next upload. */
    public void printRows(String tag) {
        System.out.println(tag + " rows received by the log server stand-in: " + logServer.receivedRows().size());
        for (String row : logServer.receivedRows()) {
            System.out.println(tag + "   " + row);
        }
        for (String row : storedRows()) {
            System.out.println(tag + "   still stored, for the next upload: " + row);
        }
    }

    /** The rows still stored for the next upload (APM, then statistics). */
    public List<String> storedRows() {
        List<String> rows = new ArrayList<>();
        for (String source : new String[]{"EDULOGAPM", "EDULOGSTAS"}) {
            for (EDULogSQLBean bean : EDULogSQLImpDao.getInstance(RuntimeEnvironment.getApplication()).queryAllDataByType(source)) {
                rows.add(bean.getLogContent());
            }
        }
        return rows;
    }

    public void stop() {
        logServer.stop();
    }
}
