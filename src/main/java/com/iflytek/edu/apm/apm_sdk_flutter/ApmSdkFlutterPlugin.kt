/*
 * Bridges a Flutter method channel to the native APM and statistics logging SDK. Dart calls arrive
 * in onMethodCall, are routed by method name to one handler each, and those handlers turn channel
 * arguments into SDK config objects or events. Most handlers reply through result.success with a
 * Gson-serialized FlutterResultBean, so even failures reach Dart as a successful reply whose bean
 * carries -1 and a message. The application context exists only after an activity attaches, so
 * init and preInit must come after that. The traceId field links the trace-begin, trace and
 * trace-end calls, and registerCrashCallback uses the channel in the other direction to tell Dart
 * about crashes.
 */
package com.iflytek.edu.apm.apm_sdk_flutter

import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Build
import android.text.TextUtils
import android.util.Log
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.iflytek.edu.apm.apm_sdk_flutter.test.BroadcastANR
import com.iflytek.edu.apm.apm_sdk_flutter.test.MyService
import com.iflytek.edu.apm.apm_sdk_flutter.test.ProviderANRTest
import com.iflytek.edu.apm.apm_sdk_flutter.test.XCrashDemo
import com.iflytek.edu.apm.base.utils.EDULog
import com.iflytek.edu.apm.base.utils.EDULogBaseUtils
import com.iflytek.edu.log.bizbase.apm.EDUApmLogEvent
import com.iflytek.edu.statistics.log.EDUAPMLogStatistics
import com.iflytek.edu.statistics.log.EDULogStatistics
import com.iflytek.edu.statistics.log.EDUUserLogStatistics
import com.iflytek.edu.statistics.log.common.EDULogConfig
import com.iflytek.edu.statistics.log.config.EDULogConfigManager
import com.iflytek.edu.statistics.log.user.EDUUserLogEvent
import com.iflytek.edu.thread.EDUThreadManager
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result
import org.json.JSONObject

/**
 * Acts as plugin, call handler and activity listener at once, so one instance holds the channel,
 * the context and the trace id for all calls.
 */
class ApmSdkFlutterPlugin : FlutterPlugin, MethodCallHandler, ActivityAware {
    /**
     * Assigned in onAttachedToEngine; any use before that, including from the crash callback,
     * would throw because the property is lateinit.
     */
    private lateinit var channel: MethodChannel
    /**
     * Application context taken from the attached activity; it stays null until
     * onAttachedToActivity runs and none of the detach callbacks clears it.
     */
    private var context: Context? = null
    /**
     * Set by onEventTrackBegin from the SDK's begin call and read by onEventTrack and
     * onEventTrackEnd. Only the latest begin is kept, so a second begin before the first end
     * replaces the id the first one was using.
     */
    var traceId = ""
    override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
        // The channel name must match the one used on the Dart side, or calls never reach this
        // handler.
        channel = MethodChannel(
            flutterPluginBinding.binaryMessenger,
            "com.iflytek.edu.apm.apm_sdk_flutter"
        )
        channel.setMethodCallHandler(this)

        // Logging is on from the moment the engine attaches; setLogcatEnable can turn it off, but
        // a later init turns it back on.
        EDULog.setEnableLog(true)

    }

    override fun onMethodCall(
        call: MethodCall, result: Result
    ) {
        // Logs the thread name so it is visible which thread each channel call runs on; the
        // blocking test below stalls exactly that thread.
        EDULog.d(
            TAG,
            "thread: [" + Thread.currentThread().name + "] call.method=" + call.method + ", call.arguments=" + call.arguments
        )
        // Each name maps to exactly one handler, but the Dart names and the SDK calls are crossed
        // in places: "onEventBegin" ends in the SDK's onEventTrackBegin, while "onEventTrackBegin"
        // ends in the SDK's onEventBegin. Unknown names get notImplemented.
        when (call.method) {
            "init" -> init(call, result)

            "unInit" -> unInit(call, result)

            "setUserId" -> setUserId(call, result)

            "onEventBegin" -> onEventBegin(call, result)

            "onEventEnd" -> onEventEnd(call, result)

            "onEvent" -> onEvent(call, result)

            "onEventTrackBegin" -> onEventTrackBegin(call, result)
            "trackEvent" -> trackEvent(call, result)

            "onEventTrackEnd" -> onEventTrackEnd(call, result)
            "onEventTrack" -> onEventTrack(call, result)

            "onActiveLog" -> onActiveLog(call, result)

            "loadJsTrackBridge" -> loadJsTrackBridge(call, result)

            "setLogcatEnable" -> setLogcatEnable(call, result)

            "postFlutterException" -> postFlutterException(call, result)

            "extendLogInfo" -> extendLogInfo(call, result)

            "preInit" -> preInit(call, result)

            "registerCrashCallback" -> registerCrashCallback(call, result)

            "onPageStart" -> onPageStart(call, result)
            "onPageEnd" -> onPageEnd(call, result)

            // test case
            "ChildThreadCrashTest" -> ChildThreadCrashTest(call, result)
            "MainThreadCrashTest" -> MainThreadCrashTest(call, result)
            "NativeCrashTest" -> NativeCrashTest(call, result)
            "InterfaceANRTest" -> InterfaceANRTest(call, result)
            "BroadcastANRTest" -> BroadcastANRTest(call, result)
            "ServiceANRTest" -> ServiceANRTest(call, result)
            "ProviderANRTest" -> ProvideANRTest(call, result)

            else -> result.notImplemented()
        }
    }

    /**
     * Blocks the thread running the channel call for 100 seconds so the app stops responding; no
     * reply is sent to Dart.
     */
    private fun InterfaceANRTest(call: MethodCall, result: Result) {
        Thread.sleep(100000)
    }

    private fun ServiceANRTest(call: MethodCall, result: Result) {
        val intent = Intent(context, MyService::class.java)
        // From Android O on, the service is started with startForegroundService; older versions
        // use startService.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context?.startForegroundService(intent)
        } else {
            context?.startService(intent)
        }
    }

    private fun BroadcastANRTest(call: MethodCall, result: Result) {
        val filter = IntentFilter()
        // The receiver and the broadcast share BroadcastANR.action, so the broadcast sent below is
        // delivered to this receiver.
        filter.addAction(BroadcastANR.action)
        val receiver = BroadcastANR()
        context?.registerReceiver(receiver, filter)
        val intent = Intent(BroadcastANR.action)
        // Limiting the intent to this app's package keeps the broadcast from reaching other apps'
        // receivers.
        intent.setPackage(context?.packageName)
        context?.sendBroadcast(intent)
    }

    private fun ProvideANRTest(call: MethodCall, result: Result) {
        // The provider is created directly and insert is called on it, so insert runs on this
        // thread and no ContentResolver is involved.
        val provider = ProviderANRTest()
        val uri = Uri.parse("content://com.iflytek.edu.apm.demo.TestProvider")
        val values = ContentValues()
        provider.insert(uri, values)
    }

    private fun MainThreadCrashTest(call: MethodCall, result: Result) {
        // Integer division by zero throws ArithmeticException on the thread handling the call, and
        // nothing here catches it.
        val i = 1 / 0
    }

    private fun ChildThreadCrashTest(call: MethodCall, result: Result) {
        // The crash happens on a new thread, so it surfaces as an uncaught exception of that
        // thread rather than of the caller.
        Thread {
            val num = intArrayOf(1, 2, 3)
            // Index 3 is one past the end of a three-element array, so this throws
            // ArrayIndexOutOfBoundsException.
            val i = num[3]
        }.start()
    }

    private fun NativeCrashTest(call: MethodCall, result: Result) {
        // Passes the application context to XCrashDemo; it is still null if no activity has
        // attached.
        XCrashDemo.getXCrash(context)
    }

    /**
     * Lighter entry point than init that needs only the context. It is not wrapped in
     * wrapTryCatch, so an exception from preInit is not turned into a -1 bean here.
     */
    private fun preInit(call: MethodCall, result: Result) {
        if (null != context) {
            EDULogStatistics.preInit(context)
            // Only data is given and the other bean fields keep their defaults; this is the
            // success reply shape used throughout the class.
            val resultBean = FlutterResultBean<String>(data = "")
            val json = Gson().toJson(
                resultBean,
                object : TypeToken<FlutterResultBean<String>>() {}.type
            )
            result.success(json)
        } else {
            // Reply when no activity has attached yet: a bean with -1, an error text and empty
            // data. It is still sent via success, so Dart must check the bean.
            val resultBean = FlutterResultBean<String>(-1, "context is null", "")
            val json = Gson().toJson(
                resultBean,
                object : TypeToken<FlutterResultBean<String>>() {}.type
            )
            result.success(json)
        }
    }


    /**
     * Builds an EDULogConfig from the call's named arguments and starts the SDK with it. The whole
     * body runs inside wrapTryCatch, so an exception while reading arguments or in the SDK becomes
     * a -1 reply.
     */
    private fun init(call: MethodCall, result: Result) {
        wrapTryCatch(result) {
            if (null != context) {
                val config = EDULogConfig()
                // call.argument returns null for keys Dart did not send, so each of these config
                // fields may be null.
                config.appId = call.argument("appId")
                config.apmAppId = call.argument("apmAppId")
                config.apmAppSecret = call.argument("apmAppSecret")
                config.apmPublicKey = call.argument("apmPublicKey")
                config.statisticsAppId = call.argument("statisticsAppId")
                config.statisticsPublicKey = call.argument("statisticsPublicKey")
                config.statisticsAppSecret = call.argument("statisticsAppSecret")
                // Only the exact string "true" sets the flag; null, "TRUE" or any other value
                // gives false.
                config.setIsApp(TextUtils.equals("true", call.argument("isApp")))
                config.channel = call.argument("channel")
                config.stage = call.argument("stage")
                // 7678: all modules enabled
                var flag = call.argument<Int>("enableModuleFlag") ?: 7678
                val isInitBigData = call.argument<Boolean>("isInitBigData") ?: false
                // The statistics module is kept only when Dart asked for it and all three
                // statistics credentials are non-empty; if any check fails that bit is cleared.
                // Example: with the default 7678 and isInitBigData missing, 7678 and 2.inv() gives
                // 7676.
                if (!isInitBigData || TextUtils.isEmpty(config.statisticsAppId)
                    || TextUtils.isEmpty(config.statisticsPublicKey)
                    || TextUtils.isEmpty(config.statisticsAppSecret)
                ) {
                    // switch off the statistics module (bit 2)
                    flag = flag and 2.inv()
                }
                config.enableModuleFlag = flag
                // strategyConfig arrives as a JSON string and is converted to a map; a missing
                // value is parsed as "{}".
                config.strategyConfig =
                    JsonUtil.jsonToMap(call.argument("strategyConfig") ?: "{}")
                // Turns logging on again, overriding an earlier setLogcatEnable(false).
                EDULog.setEnableLog(true)
                // The SDK is started only after every config field, including the adjusted module
                // flag, has been set.
                EDULogStatistics.init(context, config)

                val resultBean = FlutterResultBean<String>(data = "")
                val json = Gson().toJson(
                    resultBean,
                    object : TypeToken<FlutterResultBean<String>>() {}.type
                )
                result.success(json)
            } else {
                val resultBean = FlutterResultBean<String>(-1, "context is null", "")
                val json = Gson().toJson(
                    resultBean,
                    object : TypeToken<FlutterResultBean<String>>() {}.type
                )
                result.success(json)
            }
        }

    }

    /**
     * Forwards a crash reported by Dart to the SDK's log callback as a Flutter crash record; it
     * expects data to hold a String userId and a map env.
     */
    private fun postFlutterException(call: MethodCall, result: Result) {
        wrapTryCatch(result) {
            val data: Map<String, Any> = call.argument<HashMap<String, Any>>("data") ?: mapOf()
            // A missing userId or env, or the empty default map, makes these casts throw;
            // wrapTryCatch turns that into a -1 reply carrying the stack trace.
            val userId = data["userId"] as String
            val env = data["env"] as MutableMap<String, Any>
            val bizHelper = LogContentPackHelper(userId, env)

            // If the SDK has not been initialized, the crash is never packed and Dart gets a -1
            // reply with a message.
            if (EDULogConfigManager.getInstance().isInit) {
                // packFlutterCrash may return null, which is answered with -1 instead of being
                // passed to the callback.
                val crashInfo: JSONObject? = bizHelper.packFlutterCrash(data)
                if (null != crashInfo) {
                    // The crash JSON is handed over under the store log type of CRASH_FLUTTER.
                    EDULogConfigManager.getInstance().onLogCallback(
                        EDULogApmLogEnum.CRASH_FLUTTER.logTypeForStore, crashInfo
                    )
                    val resultBean = FlutterResultBean<String>(data = "")
                    val json = Gson().toJson(
                        resultBean,
                        object : TypeToken<FlutterResultBean<String>>() {}.type
                    )
                    result.success(json)
                } else {
                    val resultBean = FlutterResultBean<String>(-1, "packFlutterCrash返回了null", "")
                    val json = Gson().toJson(
                        resultBean,
                        object : TypeToken<FlutterResultBean<String>>() {}.type
                    )
                    result.success(json)
                }
            } else {
                val resultBean =
                    FlutterResultBean<String>(-1, "EDULogConfigManager没有被初始化", "")
                val json = Gson().toJson(
                    resultBean,
                    object : TypeToken<FlutterResultBean<String>>() {}.type
                )
                result.success(json)
            }
        }
    }

    private fun registerCrashCallback(call: MethodCall, result: Result) {
        // On a Java or native crash the Dart side is told through onAppCrash (channels are used on
        // the main thread); the app text added to the crash log is "".
        EDULogConfigManager.getInstance().setIEDUCrashCallback {
            // The post is asynchronous, so the callback returns before Dart has handled
            // onAppCrash.
            EDUThreadManager.getInstance().runOnUiThread { channel.invokeMethod("onAppCrash", null) }
            ""
        }
        val resultBean = FlutterResultBean<String>(data = "")
        val json = Gson().toJson(
            resultBean,
            object : TypeToken<FlutterResultBean<String>>() {}.type
        )
        result.success(json)
    }


    private fun setLogcatEnable(call: MethodCall, result: Result) {
        // A missing enable argument turns logging off.
        EDULog.setEnableLog(call.argument<Boolean>("enable") ?: false)
        val resultBean = FlutterResultBean<String>(data = "")
        val json = Gson().toJson(
            resultBean,
            object : TypeToken<FlutterResultBean<String>>() {}.type
        )
        result.success(json)
    }

    private fun setUserId(call: MethodCall, result: Result) {
        // A missing userId is passed on as an empty string rather than null.
        EDULogStatistics.setUserId(call.argument<String>("userId") ?: "")
        val resultBean = FlutterResultBean<String>(data = "")
        val json = Gson().toJson(
            resultBean,
            object : TypeToken<FlutterResultBean<String>>() {}.type
        )
        result.success(json)
    }

    private fun extendLogInfo(call: MethodCall, result: Result) {
        wrapTryCatch(result) {
            // extendInfo is a JSON string converted to a map, with "{}" used when it is missing;
            // any exception from the conversion or the SDK becomes a -1 reply through
            // wrapTryCatch.
            EDULogStatistics.extendLogInfo(JsonUtil.jsonToMap(call.argument("extendInfo") ?: "{}"))
            val resultBean = FlutterResultBean<String>(data = "")
            val json = Gson().toJson(
                resultBean,
                object : TypeToken<FlutterResultBean<String>>() {}.type
            )
            result.success(json)
        }
    }

    private fun unInit(call: MethodCall, result: Result) {
        // Not wrapped in wrapTryCatch, so an exception here escapes to the channel instead of
        // becoming a -1 bean.
        EDULogStatistics.unInit()
        val resultBean = FlutterResultBean<String>(data = "")
        val json = Gson().toJson(
            resultBean,
            object : TypeToken<FlutterResultBean<String>>() {}.type
        )
        result.success(json)
    }

    /**
     * Reads event as a map; an eventId or moduleId that is missing or not a String becomes "", a
     * missing extDic becomes "{}", and the extDic JSON string becomes the event's ext map. The
     * five handlers that follow repeat the same mapping.
     */
    private fun onEventBegin(call: MethodCall, result: Result) {
        wrapTryCatch(result) {
            val parData = call.argument<Map<String, Any>>("event") ?: mapOf()
            val flutterEvent = EDUApmLogEvent()
            flutterEvent.eventId = parData["eventId"] as? String ?: ""
            flutterEvent.moduleId = parData["moduleId"] as? String ?: ""
            flutterEvent.ext = JsonUtil.jsonToMap(parData["extDic"] as? String ?: "{}")
            // This channel method starts a tracked event through onEventTrackBegin; its
            // counterpart is onEventEnd, which calls onEventTrackEnd.
            EDUAPMLogStatistics.onEventTrackBegin(flutterEvent)
            val resultBean = FlutterResultBean<String>(data = "")
            val json = Gson().toJson(
                resultBean,
                object : TypeToken<FlutterResultBean<String>>() {}.type
            )
            result.success(json)
        }

    }

    private fun onEvent(call: MethodCall, result: Result) {
        wrapTryCatch(result) {
            val parData = call.argument<Map<String, Any>>("event") ?: mapOf()
            val flutterEvent = EDUApmLogEvent()
            flutterEvent.eventId = parData["eventId"] as? String ?: ""
            flutterEvent.moduleId = parData["moduleId"] as? String ?: ""
            flutterEvent.ext = JsonUtil.jsonToMap(parData["extDic"] as? String ?: "{}")
            // A single event with no begin or end and no trace id.
            EDUAPMLogStatistics.onEvent(flutterEvent)
            val resultBean = FlutterResultBean<String>(data = "")
            val json = Gson().toJson(
                resultBean,
                object : TypeToken<FlutterResultBean<String>>() {}.type
            )
            result.success(json)
        }
    }

    private fun onEventEnd(call: MethodCall, result: Result) {
        wrapTryCatch(result) {
            val parData = call.argument<Map<String, Any>>("event") ?: mapOf()
            val flutterEvent = EDUApmLogEvent()
            flutterEvent.eventId = parData["eventId"] as? String ?: ""
            flutterEvent.moduleId = parData["moduleId"] as? String ?: ""
            flutterEvent.ext = JsonUtil.jsonToMap(parData["extDic"] as? String ?: "{}")
            EDUAPMLogStatistics.onEventTrackEnd(flutterEvent)
            val resultBean = FlutterResultBean<String>(data = "")
            val json = Gson().toJson(
                resultBean,
                object : TypeToken<FlutterResultBean<String>>() {}.type
            )
            result.success(json)
        }
    }

    private fun onEventTrackBegin(call: MethodCall, result: Result) {
        wrapTryCatch(result) {
            val parData = call.argument<Map<String, Any>>("event") ?: mapOf()
            val flutterEvent = EDUApmLogEvent()
            flutterEvent.eventId = parData["eventId"] as? String ?: ""
            flutterEvent.moduleId = parData["moduleId"] as? String ?: ""
            flutterEvent.ext = JsonUtil.jsonToMap(parData["extDic"] as? String ?: "{}")
            // The returned id is the only state carried between calls; traceId keeps it for
            // onEventTrack and onEventTrackEnd.
            traceId = EDUAPMLogStatistics.onEventBegin(flutterEvent);
            val resultBean = FlutterResultBean<String>(data = "")
            val json = Gson().toJson(
                resultBean,
                object : TypeToken<FlutterResultBean<String>>() {}.type
            )
            result.success(json)
        }

    }

    private fun onEventTrack(call: MethodCall, result: Result) {
        wrapTryCatch(result) {
            val parData = call.argument<Map<String, Any>>("event") ?: mapOf()
            val flutterEvent = EDUApmLogEvent()
            flutterEvent.eventId = parData["eventId"] as? String ?: ""
            flutterEvent.moduleId = parData["moduleId"] as? String ?: ""
            flutterEvent.ext = JsonUtil.jsonToMap(parData["extDic"] as? String ?: "{}")
            // traceId goes through getString before use; if no begin has run, traceId still holds
            // its initial empty value.
            EDUAPMLogStatistics.onEvent(flutterEvent, EDULogBaseUtils.getString(traceId))
            val resultBean = FlutterResultBean<String>(data = "")
            val json = Gson().toJson(
                resultBean,
                object : TypeToken<FlutterResultBean<String>>() {}.type
            )
            result.success(json)
        }

    }

    private fun onEventTrackEnd(call: MethodCall, result: Result) {
        wrapTryCatch(result) {
            val parData = call.argument<Map<String, Any>>("event") ?: mapOf()
            val flutterEvent = EDUApmLogEvent()
            flutterEvent.eventId = parData["eventId"] as? String ?: ""
            flutterEvent.moduleId = parData["moduleId"] as? String ?: ""
            flutterEvent.ext = JsonUtil.jsonToMap(parData["extDic"] as? String ?: "{}")
            // Ends with the stored trace id; traceId is not reset, so later trace calls reuse it
            // until the next begin.
            EDUAPMLogStatistics.onEventEnd(flutterEvent, EDULogBaseUtils.getString(traceId));
            val resultBean = FlutterResultBean<String>(data = "")
            val json = Gson().toJson(
                resultBean,
                object : TypeToken<FlutterResultBean<String>>() {}.type
            )
            result.success(json)
        }
    }

    /**
     * Not wrapped in wrapTryCatch; a moduleId or productId that is missing or not a String is sent
     * as "".
     */
    private fun onActiveLog(call: MethodCall, result: Result) {
        val parData = call.argument<Map<String, Any>>("event") ?: mapOf()
        val moduleId = parData["moduleId"] as? String ?: ""
        val productId = parData["productId"] as? String
        EDUUserLogStatistics.onActiveLog(moduleId, productId ?: "")
        val resultBean = FlutterResultBean<String>(data = "")
        val json = Gson().toJson(
            resultBean,
            object : TypeToken<FlutterResultBean<String>>() {}.type
        )
        result.success(json)
    }

    /**
     * Pairs with onPageEnd through the same viewName value; a name that is missing or not a String
     * is sent as "".
     */
    private fun onPageStart(call: MethodCall, result: Result) {
        val parData = call.argument<Map<String, Any>>("event") ?: mapOf()
        val viewName = parData["viewName"] as? String
        EDUUserLogStatistics.onPageStart(viewName ?: "")
        val resultBean = FlutterResultBean<String>(data = "")
        val json = Gson().toJson(
            resultBean,
            object : TypeToken<FlutterResultBean<String>>() {}.type
        )
        result.success(json)
    }

    private fun onPageEnd(call: MethodCall, result: Result) {
        val parData = call.argument<Map<String, Any>>("event") ?: mapOf()
        val viewName = parData["viewName"] as? String
        EDUUserLogStatistics.onPageEnd(viewName ?: "")
        val resultBean = FlutterResultBean<String>(data = "")
        val json = Gson().toJson(
            resultBean,
            object : TypeToken<FlutterResultBean<String>>() {}.type
        )
        result.success(json)
    }

    /**
     * Builds a user-log event rather than an APM event: moduleId goes into childModuleId and the
     * parsed extDic map is added to the event. The event is sent through EDUUserLogStatistics, the
     * same path as onActiveLog and the page calls.
     */
    private fun trackEvent(call: MethodCall, result: Result) {
        wrapTryCatch(result) {
            val parData = call.argument<Map<String, Any>>("event") ?: mapOf()
            val moduleId = parData["moduleId"] as? String ?: ""
            val eventId = parData["eventId"] as? String ?: ""
            val productId = parData["productId"] as? String ?: ""
            val ext = JsonUtil.jsonToMap(parData["extDic"] as? String ?: "{}")

            val event = EDUUserLogEvent()
            event.childModuleId = moduleId
            event.eventId = eventId
            event.productId = productId
            event.addExtMap(ext)

            EDUUserLogStatistics.trackEvent(event)

            val resultBean = FlutterResultBean<String>(data = "")
            val json = Gson().toJson(
                resultBean,
                object : TypeToken<FlutterResultBean<String>>() {}.type
            )
            result.success(json)
        }
    }

    private fun loadJsTrackBridge(call: MethodCall, result: Result) {
        // Replies notImplemented, the same answer as an unknown method name.
        result.notImplemented()
    }

    /**
     * Runs a handler body and, on any Exception, logs the stack trace and replies through success
     * with a -1 bean whose data is that stack trace; Errors are not caught. When the block
     * finishes normally nothing is sent here, so the block must send its own reply.
     */
    private fun wrapTryCatch(result: Result, block: () -> Unit) {
        try {
            block.invoke()
        } catch (t: Exception) {
            EDULog.e(TAG, Log.getStackTraceString(t))
            val resultBean =
                FlutterResultBean<String>(-1, "异常", Log.getStackTraceString(t))
            val json = Gson().toJson(
                resultBean,
                object : TypeToken<FlutterResultBean<String>>() {}.type
            )
            result.success(json)
        }
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        // Stops routing calls to this instance; the channel object stays, and a crash callback
        // that was already registered still uses it.
        channel.setMethodCallHandler(null)
    }

    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        // Stores the application context rather than the activity, so it outlives the activity;
        // each attach replaces it.
        context = binding.activity.applicationContext
    }

    /**
     * The config-change and detach callbacks do nothing, so context keeps the last application
     * context.
     */
    override fun onDetachedFromActivityForConfigChanges() {}

    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {}

    override fun onDetachedFromActivity() {}


    companion object {
        /**
         * Tag for all of this class's EDULog output.
         */
        const val TAG = "ApmSdkFlutterPlugin"
    }

}
