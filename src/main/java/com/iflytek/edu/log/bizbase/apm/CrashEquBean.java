/*
 * A HashMap whose setters each put one fixed key. A second call to the same setter overwrites the
 * earlier value, and keys never set are simply absent.
 */
package com.iflytek.edu.log.bizbase.apm;

import java.util.HashMap;

/**
 * 崩溃时的设备状态（equlog）。本身就是一个 Map，每个 setter 写入同名的键，序列化时按 Map 输出。
 */
public class CrashEquBean extends HashMap<String, Object> {

    /**
     * Keys are the exact upper-case names written here; readers must use them as spelled.
     */
    public void setWIFI(String wifi) {
        put("WIFI", wifi);
    }

    public void setMNET(String mnet) {
        put("MNET", mnet);
    }

    /**
     * Long values such as NSI, BL and USERT are stored boxed, so readers get a Long rather than a
     * String.
     */
    public void setNSI(long nsi) {
        put("NSI", nsi);
    }

    public void setBL(long bl) {
        put("BL", bl);
    }

    /**
     * Stored boxed as a Double, unlike the String-valued setters.
     */
    public void setCPUA(double cpua) {
        put("CPUA", cpua);
    }

    public void setMEMA(String mema) {
        put("MEMA", mema);
    }

    public void setSYSSPACEA(String sysSpaceA) {
        put("SYSSPACEA", sysSpaceA);
    }

    public void setSDSPACEA(String sdSpaceA) {
        put("SDSPACEA", sdSpaceA);
    }

    public void setNFC(String nfc) {
        put("NFC", nfc);
    }

    public void setSDC(String sdc) {
        put("SDC", sdc);
    }

    public void setGPS(String gps) {
        put("GPS", gps);
    }

    public void setCAM(String cam) {
        put("CAM", cam);
    }

    public void setUSB(String usb) {
        put("USB", usb);
    }

    public void setROOT(String root) {
        put("ROOT", root);
    }

    public void setTIMEZOON(String timeZone) {
        put("TIMEZOON", timeZone);
    }

    public void setUSERT(long userT) {
        put("USERT", userT);
    }

    public void setFRONTS(String fronts) {
        put("FRONTS", fronts);
    }

    public void setOPLIST(String opList) {
        put("OPLIST", opList);
    }

    public void setSIM(String sim) {
        put("SIM", sim);
    }
}
