/*
 * Builds one scene log. It creates a SceneBaseInfoBean, fills its common V3 fields and collects
 * each requested service synchronously into the data map. It then serializes the bean, packs it
 * for storage and hands the (type, JSON) pair to the callback. The cpu service is deferred: the
 * other services are gathered first, and delivery happens inside the CpuUsageMonitor callback so
 * that the rate is included. The user id and global fields for the common part come from
 * EDULogDeviceInfoConfig through the two overrides.
 */
package com.iflytek.edu.log.deviceinfo_collector.pack.content;

import android.content.Context;
import android.util.Pair;

import com.iflytek.edu.apm.base.utils.EDUJsonUtil;
import com.iflytek.edu.apm.base.utils.EDULog;
import com.iflytek.edu.apm.base.utils.EDULogBaseUtils;
import com.iflytek.edu.log.bizbase.pack.BasePacker;
import com.iflytek.edu.log.deviceinfo.EDULogBatteryIdentifierUtils;
import com.iflytek.edu.log.deviceinfo.EDULogNetworkIdentifierUtils;
import com.iflytek.edu.log.deviceinfo.EDULogStorageIdentifierUtils;
import com.iflytek.edu.log.deviceinfo.cpu.CpuUsageMonitor;
import com.iflytek.edu.log.deviceinfo_collector.EDULogDeviceInfoConfig;
import com.iflytek.edu.log.deviceinfo_collector.beans.SceneBaseInfoBean;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * 场景日志打包：按场景的服务 id 采集设备信息，打成存储格式后通过回调交出 (日志类型, 存储 JSON)。
 * 含 cpu 服务时，结果在 CPU 采样完成后（最多约 1 秒，主线程）回调。
 */
public class LogContentPackHelper extends BasePacker {
    private static final String TAG = "DeviceLogContentPackHelper";

    public static final String LOG_TYPE_SCENE = "scene";
    public static final int LOG_LEVEL_SCENE = 1;

    public static final String SERVICE_CPU = "cpu";
    public static final String SERVICE_MEMORY = "memory";
    public static final String SERVICE_DISK = "disk";
    public static final String SERVICE_BATTERY = "battery";
    public static final String SERVICE_NETWORK = "network";

    public interface IPackResultCallback {
        void onResult(Pair<String, JSONObject> result);
    }

    /**
     * A null serviceIds list yields a log with an empty data map, delivered at once. A null
     * callback still packs but drops the result. A duplicate id is collected again and overwrites
     * the earlier entry under the same key.
     */
    public void packSceneBaseInfoLogV3(String sceneId, String sceneName, List<String> serviceIds,
                                       IPackResultCallback callback) {
        Context context = EDULogBaseUtils.getAppContext();
        SceneBaseInfoBean bean = new SceneBaseInfoBean(sceneId, sceneName);
        packApmContentCommonV3(LOG_TYPE_SCENE, bean);
        boolean withCpu = false;
        if (serviceIds != null) {
            for (String serviceId : serviceIds) {
                // cpu is only flagged here, not sampled, so it always lands last in the data map
                // whatever its position; for example, [cpu, memory] gives memory first, then cpu.
                if (SERVICE_CPU.equals(serviceId)) {
                    withCpu = true;
                } else {
                    Map<String, Object> data = collect(context, serviceId);
                    // Null marks an unknown id, which is left out of the map rather than stored as
                    // a null value.
                    if (data != null) {
                        bean.getData().put(serviceId, data);
                    }
                }
            }
        }
        // Without cpu, the callback runs on the calling thread before this method returns.
        if (!withCpu) {
            deliver(bean, callback);
            return;
        }
        // The bean is captured and finished later, so this method returns before delivery and the
        // caller must not expect a synchronous result.
        CpuUsageMonitor.getCurrentCpuUsage(rate -> {
            bean.getData().put(SERVICE_CPU, rate);
            deliver(bean, callback);
        });
    }

    private Map<String, Object> collect(Context context, String serviceId) {
        Map<String, Object> data = new LinkedHashMap<>();
        // String.valueOf turns a null id into "null", which falls to default instead of throwing
        // in the string switch.
        switch (String.valueOf(serviceId)) {
            case SERVICE_MEMORY:
                data.put("used", EDULogStorageIdentifierUtils.getUsedMemory(context, -1));
                data.put("total", EDULogStorageIdentifierUtils.getTotalMemory(context, -1));
                break;
            case SERVICE_DISK:
                data.put("used", EDULogStorageIdentifierUtils.getUsedDiskStore(context, -1));
                data.put("free", EDULogStorageIdentifierUtils.getFreeDiskSpace(context));
                data.put("total", EDULogStorageIdentifierUtils.getDiskSpace(context, -1));
                break;
            case SERVICE_BATTERY:
                data.put("level", EDULogBatteryIdentifierUtils.getBatteryLevel(context, -1));
                data.put("temperature", EDULogBatteryIdentifierUtils.getTemperature(context, -1));
                data.put("status", EDULogBatteryIdentifierUtils.getBatteryStatus(context, -1));
                data.put("plugged", EDULogBatteryIdentifierUtils.getBatteryPlugged(context, -1));
                data.put("voltage", EDULogBatteryIdentifierUtils.getBatteryVoltage(context, -1));
                break;
            case SERVICE_NETWORK:
                data.put("type", EDULogNetworkIdentifierUtils.getNetType(context, -1));
                data.put("rssi", EDULogNetworkIdentifierUtils.getNetRSSI(context, -1));
                data.put("wifi", EDULogNetworkIdentifierUtils.getWifiEnable(context, -1));
                data.put("mobile", EDULogNetworkIdentifierUtils.getMobileNetEnable(context, -1));
                data.put("vpn", EDULogNetworkIdentifierUtils.isVpn(context));
                break;
            default:
                // Unknown ids are logged and reported as null so that the caller skips them.
                EDULog.w(TAG, "unknown serviceId: " + serviceId);
                return null;
        }
        return data;
    }

    private void deliver(SceneBaseInfoBean bean, IPackResultCallback callback) {
        // Serializes the whole bean, including the data map, to a JSON string, then wraps it with
        // the scene type and level for storage.
        JSONObject json = packForStorage(EDUJsonUtil.toJsonString(bean), LOG_TYPE_SCENE, LOG_LEVEL_SCENE);
        if (callback != null) {
            callback.onResult(new Pair<>(LOG_TYPE_SCENE, json));
        }
    }

    /**
     * Read from the shared config on each pack, so a later setUserId only affects logs packed
     * after it.
     */
    @Override
    protected String getUserId() {
        return EDULogDeviceInfoConfig.getInstance().getUserId();
    }

    /**
     * Receives a copy of the shared map, so packing cannot change the configured fields.
     */
    @Override
    protected Map<String, Object> getGlobalExt() {
        return EDULogDeviceInfoConfig.getInstance().getGlobalExtMap();
    }
}
