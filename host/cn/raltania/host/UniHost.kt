package cn.raltania.host

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.hardware.biometrics.BiometricPrompt
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import android.telephony.TelephonyManager
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ProcessLifecycleOwner
import cn.raltania.biometric.BiometricModule
import cn.raltania.host.device.DeviceMediaStore
import com.alibaba.fastjson.JSON
import io.dcloud.feature.uniapp.UniSDKInstance
import io.dcloud.feature.uniapp.annotation.UniJSMethod
import io.dcloud.feature.uniapp.bridge.UniJSCallback
import io.dcloud.feature.uniapp.common.UniModule
import io.dcloud.feature.uniapp.ui.action.AbsComponentData
import io.dcloud.feature.uniapp.ui.component.AbsVContainer
import io.dcloud.feature.uniapp.ui.component.UniComponent
import io.dcloud.feature.uniapp.ui.component.UniComponentProp
import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowBiometricPrompt
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.io.FileOutputStream
import java.lang.reflect.Method
import java.lang.reflect.Modifier
import java.lang.reflect.Proxy
import java.time.Duration

/** The page activity of the host app: the context that the plugins' instance hands out. */
class HostActivity : AppCompatActivity() {
    lateinit var page: FrameLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        page = FrameLayout(this)
        setContentView(page)
    }
}

/**
 * The host app's part, on Robolectric: reads assets/dcloud_uniplugins.json, calls module methods
 * with JSON arguments (a UniJSCallback parameter is filled by the host), places components, clicks
 * views of the top screen, and launches started activities and hands their results back as
 * Android does. Each callback and global event is recorded and, with [print], printed.
 */
class UniHost(private val print: Boolean = false, private val screens: File? = null) {
    val app = RuntimeEnvironment.getApplication()
    val callbacks = mutableListOf<Pair<String, Any?>>()
    val events = mutableListOf<Pair<String, JSONObject>>()

    /** Uris that the device's system picker answers with, for the next implicit intent it gets. */
    val systemPicks = ArrayDeque<List<Uri>>()

    private class Screen(val controller: ActivityController<out Activity>, val intent: Intent?, val starter: Screen?) {
        var stopped = false
    }

    /** The device's media store, there from the start (the camera and the editor write into it). */
    private val mediaStore: DeviceMediaStore = Robolectric.setupContentProvider(DeviceMediaStore::class.java, "media")
    private val plugins = HashMap<String, Pair<String, String>>()
    private val modules = HashMap<String, Any?>()
    private val stack = ArrayList<Screen>()
    private var lastShown: Any? = null
    private var shotCount = 0

    val instance: UniSDKInstance
    val page: HostActivity

    init {
        // The device has been up since the JVM started, not for Robolectric's first 100 ms (the
        // gallery ignores an open within 600 ms of the one before, by this clock).
        org.robolectric.shadows.ShadowSystemClock.advanceBy(Duration.ofMillis(java.lang.management.ManagementFactory.getRuntimeMXBean().uptime))
        // A host app records its process start for the biometric plugin's start-up metrics.
        BiometricModule.recordAppLaunchStartedAt(System.currentTimeMillis())
        // The device: its own identifier, and a fingerprint sensor with a finger enrolled.
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "%016x".format(java.util.Random().nextLong()))
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_FINGERPRINT, true)
        val list = JSONObject(app.assets.open("dcloud_uniplugins.json").bufferedReader().readText())
            .getJSONArray("nativePlugins")
        for (i in 0 until list.length()) {
            val group = list.getJSONObject(i).getJSONArray("plugins")
            for (j in 0 until group.length()) {
                val p = group.getJSONObject(j)
                plugins[p.getString("name")] = p.getString("type") to p.getString("class")
            }
        }
        // Each host is a new app process: lifecycle-process's static owner counts its screens from none.
        ProcessLifecycleOwner.get().let { owner ->
            listOf("mStartedCounter" to 0, "mResumedCounter" to 0, "mPauseSent" to true, "mStopSent" to true).forEach { (name, value) ->
                ProcessLifecycleOwner::class.java.getDeclaredField(name).apply { isAccessible = true }.set(owner, value)
            }
        }
        // and androidx FileProvider's static cache of path roots starts empty (the app's directories differ per run).
        (androidx.core.content.FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        // The process starts the app's content providers first (lifecycle-process among them).
        app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_PROVIDERS).providers?.forEach {
            @Suppress("UNCHECKED_CAST")
            Robolectric.buildContentProvider(Class.forName(it.name) as Class<android.content.ContentProvider>).create(it)
        }
        val controller = Robolectric.buildActivity(HostActivity::class.java).setup()
        stack.add(Screen(controller, null, null))
        page = controller.get()
        instance = object : UniSDKInstance(page) {
            override fun fireGlobalEventCallback(eventName: String, params: MutableMap<String, Any>?) {
                val json = JSONObject(JSON.toJSONString(params ?: emptyMap<String, Any>()))
                events.add(eventName to json)
                say("event $eventName: $json")
            }
        }
        pump()
    }

    fun topActivity(): Activity = stack.last().controller.get()

    /** Calls `name.method` (or `full.ClassName.method`) with [args]; the callbacks it answers land in [callbacks]. */
    fun call(target: String, args: JSONArray = JSONArray()): Any? {
        val name = target.substringBeforeLast('.')
        val methodName = target.substringAfterLast('.')
        // A plain class of public calls, which the page calls directly, goes by its full class name.
        val className = plugins[name]?.second ?: name.takeIf { '.' in it } ?: error("no plugin named $name in dcloud_uniplugins.json")
        val cls = Class.forName(className)
        val module = modules.getOrPut(name) {
            if (UniModule::class.java.isAssignableFrom(cls)) {
                (cls.getDeclaredConstructor().newInstance() as UniModule).also {
                    it.mUniSDKInstance = instance
                    it.onActivityCreate()
                }
            } else {
                // A plain class of public calls: its static methods, or those of one instance.
                cls.constructors.firstOrNull { it.parameterCount == 0 }?.newInstance()
            }
        }
        val method = cls.methods.filter {
            it.name == methodName && (it.isAnnotationPresent(UniJSMethod::class.java) ||
                (module !is UniModule && (module != null || Modifier.isStatic(it.modifiers)))) &&
                it.parameterTypes.count { p -> !isHostFilled(p) } >= args.length()
        }.minByOrNull { it.parameterTypes.count { p -> !isHostFilled(p) } } ?: error("no method $methodName on $className")
        var next = 0
        val values = method.parameterTypes.mapIndexed { i, type ->
            when {
                type == UniJSCallback::class.java -> callback("$target${if (i > 0 && countCallbacks(method) > 1) "#$i" else ""}")
                Context::class.java.isAssignableFrom(type) -> topActivity()
                isHostFilled(type) -> listenerProxy(type, target)
                else -> convert(if (next < args.length()) args.opt(next++) else null, type)
            }
        }
        val result = method.invoke(module, *values.toTypedArray())
        if (method.returnType != Void.TYPE) say("result $target: ${toJson(result)}")
        pump()
        return result
    }

    /** Creates component [name] on the page and sets its props, as the runtime does. */
    fun component(name: String, props: JSONObject): View {
        val cls = Class.forName(plugins[name]?.second ?: error("no component named $name"))
        val component = cls.constructors.first().newInstance(instance, AbsVContainer<ViewGroup>(), AbsComponentData<Any>()) as UniComponent<*>
        val view = component.createView()
        for (key in props.keys()) {
            val setter = cls.methods.firstOrNull { it.getAnnotation(UniComponentProp::class.java)?.name == key }
                ?: error("component $name has no prop $key")
            setter.invoke(component, convert(props.get(key), setter.parameterTypes[0]))
        }
        page.page.addView(view)
        lastShown = null // the page changed: save it again
        pump()
        return view
    }

    /** Clicks the [index]th view with id [idName] on the top screen; [holdMs] > 0 holds it pressed. */
    fun click(idName: String, index: Int = 0, holdMs: Long = 0) {
        val root = topDialog()?.window?.decorView ?: topActivity().window.decorView
        val id = app.resources.getIdentifier(idName, "id", app.packageName)
            .takeIf { it != 0 } ?: app.resources.getIdentifier(idName, "id", "android")
        val found = ArrayList<View>()
        collect(root, id, found)
        val view = found.getOrNull(index) ?: error("no view $idName[$index] on ${root.context.javaClass.simpleName}")
        if (holdMs == 0L && view.hasOnClickListeners()) {
            view.performClick()
        } else {
            val down = SystemClock.uptimeMillis()
            view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 1f, 1f, 0))
            waitFor(holdMs)
            view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 1f, 1f, 0))
        }
        pump()
    }

    fun back() {
        val dialog = topDialog()
        if (dialog != null) {
            dialog.onBackPressed()
        } else {
            // the back key, as the device sends it: a focused view's key listener sees it first
            val activity = topActivity()
            activity.dispatchKeyEvent(android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_BACK))
            activity.dispatchKeyEvent(android.view.KeyEvent(android.view.KeyEvent.ACTION_UP, android.view.KeyEvent.KEYCODE_BACK))
        }
        pump()
    }

    /** The user leaves the app to the home screen and comes back. */
    fun home() {
        stack.last().controller.pause().stop()
        // the app counts as in the background once its last screen has been stopped for 700 ms
        waitFor(1000)
        stack.last().controller.restart().resume()
        pump()
    }

    /** Lets main-thread and background work go on for [ms] of real time, the clock moving with it. */
    fun waitFor(ms: Long) {
        val end = System.currentTimeMillis() + ms
        do {
            Thread.sleep(10)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            pump()
        } while (System.currentTimeMillis() < end)
    }

    /**
     * The device's media store serves the pictures and videos under [folder]; the user has let the
     * app read them.
     */
    fun mediaFolder(folder: File) {
        mediaStore.addFolder(folder)
        shadowOf(app).grantPermissions(
            android.Manifest.permission.READ_MEDIA_IMAGES,
            android.Manifest.permission.READ_MEDIA_VIDEO,
            android.Manifest.permission.READ_EXTERNAL_STORAGE,
        )
    }

    /** The fingerprint sensor answers the open prompt: "match", "nomatch", "cancel" or "lockout". */
    fun fingerprint(answer: String) {
        when (answer) {
            "match" -> ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
            "nomatch" -> ShadowBiometricPrompt.failCurrentSessionOnce()
            "cancel" -> ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED, "用户取消")
            "lockout" -> ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.BIOMETRIC_ERROR_LOCKOUT, "尝试次数过多")
            else -> error("unknown fingerprint answer $answer")
        }
        pump()
    }

    /** Runs a script: a JSON array of steps, in order. */
    fun run(script: JSONArray) {
        for (i in 0 until script.length()) {
            val step = script.getJSONObject(i)
            when {
                step.has("call") -> call(step.getString("call"), step.optJSONArray("args") ?: JSONArray())
                step.has("component") -> component(step.getString("component"), step.optJSONObject("props") ?: JSONObject())
                step.has("click") -> click(step.getString("click"), step.optInt("index"), step.optLong("hold"))
                step.has("back") -> back()
                step.has("home") -> home()
                step.has("wait") -> waitFor(step.getLong("wait"))
                step.has("fingerprint") -> fingerprint(step.getString("fingerprint"))
                step.has("mediaFolder") -> mediaFolder(File(step.getString("mediaFolder")))
                step.has("grant") -> step.getJSONArray("grant").let { a ->
                    shadowOf(app).grantPermissions(*Array(a.length()) { a.getString(it) })
                }
                step.has("sim") -> step.getJSONObject("sim").let { sim ->
                    val phone = shadowOf(app.getSystemService(TelephonyManager::class.java))
                    phone.setSimState(TelephonyManager.SIM_STATE_READY)
                    phone.setSimOperator(sim.getString("operator"))
                    phone.setLine1Number(sim.optString("number"))
                }
                step.has("systemPick") -> step.getJSONArray("systemPick").let { a ->
                    systemPicks.add((0 until a.length()).map { Uri.parse(a.getString(it)) })
                }
                else -> error("unknown step $step")
            }
        }
    }

    /** Runs the main looper, launches started activities and hands finished ones' results back. */
    fun pump() {
        val looper = shadowOf(Looper.getMainLooper())
        do {
            looper.idle()
            var changed = false
            val started = shadowOf(app).nextStartedActivity
            if (started != null) {
                launch(started)
                changed = true
            }
            val finished = stack.drop(1).lastOrNull { it.controller.get().isFinishing }
            if (finished != null) {
                close(finished)
                changed = true
            }
        } while (changed)
        shot()
    }

    private fun launch(intent: Intent) {
        val starter = stack.last()
        val component = intent.component ?: app.packageManager.resolveActivity(intent, 0)?.activityInfo?.let {
            android.content.ComponentName(it.packageName, it.name)
        }
        if (component == null) {
            // No activity of the app answers: the device's own picker does, with the uris the script gave.
            val uris = systemPicks.removeFirstOrNull()
            val data = uris?.takeIf { it.isNotEmpty() }?.let { picked ->
                Intent().setData(picked[0]).apply {
                    clipData = android.content.ClipData.newRawUri(null, picked[0]).also { clip ->
                        picked.drop(1).forEach { clip.addItem(android.content.ClipData.Item(it)) }
                    }
                }
            }
            say("system ${intent.action}: ${uris ?: "cancelled"}")
            deliver(starter, intent, if (data != null) Activity.RESULT_OK else Activity.RESULT_CANCELED, data)
            return
        }
        starter.controller.pause()
        @Suppress("UNCHECKED_CAST")
        val cls = Class.forName(component.className) as Class<Activity>
        val controller = Robolectric.buildActivity(cls, Intent(intent).setComponent(component))
        stack.add(Screen(controller, intent, starter))
        controller.setup()
        if (!controller.get().isFinishing) {
            starter.controller.stop()
            starter.stopped = true
        }
    }

    private fun close(screen: Screen) {
        val activity = screen.controller.get()
        val shadow = shadowOf(activity)
        val top = stack.last() === screen
        stack.remove(screen)
        screen.controller.pause().stop().destroy()
        val starter = screen.starter ?: return
        if (stack.contains(starter)) {
            deliver(starter, screen.intent, shadow.resultCode, shadow.resultIntent)
            if (top && stack.last() === starter) {
                if (starter.stopped) starter.controller.restart()
                starter.stopped = false
                starter.controller.resume()
            }
        }
    }

    private fun deliver(starter: Screen, intent: Intent?, code: Int, data: Intent?) {
        try {
            shadowOf(starter.controller.get()).receiveResult(intent, code, data)
        } catch (e: RuntimeException) {
            // Started without a request for a result: nothing to hand back.
        }
    }

    private fun topDialog(): Dialog? = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }

    /** Saves the top screen as a PNG when it changed since the last one saved. */
    private fun shot() {
        val dir = screens ?: return
        val dialog = topDialog()
        val top: Any = dialog ?: topActivity()
        if (top === lastShown) return
        lastShown = top
        val view = dialog?.window?.decorView ?: topActivity().window.decorView
        if (view.width == 0 || view.height == 0) return
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        dir.mkdirs()
        val file = File(dir, "%02d-%s.png".format(++shotCount, top.javaClass.simpleName))
        FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        say("screen ${top.javaClass.simpleName}: ${file.path}")
    }

    private fun say(line: String) {
        if (print) println(line)
    }

    private fun callback(target: String) = object : UniJSCallback {
        override fun invoke(data: Any?) = record(data)
        override fun invokeAndKeepAlive(data: Any?) = record(data)
        private fun record(data: Any?) {
            callbacks.add(target to data)
            say("callback $target: ${toJson(data)}")
        }
    }

    private fun listenerProxy(type: Class<*>, target: String): Any =
        Proxy.newProxyInstance(type.classLoader, arrayOf(type)) { proxy, m: Method, a: Array<Any?>? ->
            when (m.name) {
                "toString" -> "host listener of $target"
                "hashCode" -> System.identityHashCode(proxy)
                "equals" -> proxy === a?.get(0)
                else -> {
                    val data = a?.toList() ?: emptyList<Any?>()
                    callbacks.add("$target.${m.name}" to data)
                    say("callback $target.${m.name}: ${toJson(data.map { if (it is ByteArray) String(it) else it })}") // bytes of text, as text
                    defaultValue(m.returnType)
                }
            }
        }

    private fun countCallbacks(m: Method) = m.parameterTypes.count { it == UniJSCallback::class.java }

    private fun isHostFilled(type: Class<*>) =
        type == UniJSCallback::class.java || Context::class.java.isAssignableFrom(type) ||
            (type.isInterface && !type.name.startsWith("java.") && !type.name.startsWith("kotlin."))

    private fun toJson(data: Any?): String = when (data) {
        is String -> data
        is JSONObject, is JSONArray -> data.toString()
        else -> JSON.toJSONString(data)
    }

    private fun defaultValue(type: Class<*>): Any? = when (type) {
        java.lang.Boolean.TYPE -> false
        Integer.TYPE -> 0
        java.lang.Long.TYPE -> 0L
        java.lang.Float.TYPE -> 0f
        java.lang.Double.TYPE -> 0.0
        else -> null
    }

    private fun convert(value: Any?, type: Class<*>): Any? {
        if (value == null || value == JSONObject.NULL) return defaultValue(type)
        return when (type) {
            String::class.java -> if (value is String) value else value.toString()
            Integer.TYPE, Integer::class.java -> (value as Number).toInt()
            java.lang.Long.TYPE, java.lang.Long::class.java -> (value as Number).toLong()
            java.lang.Double.TYPE, java.lang.Double::class.java -> (value as Number).toDouble()
            java.lang.Float.TYPE, java.lang.Float::class.java -> (value as Number).toFloat()
            java.lang.Boolean.TYPE, java.lang.Boolean::class.java -> value as Boolean
            com.alibaba.fastjson.JSONObject::class.java -> JSON.parseObject(value.toString())
            com.alibaba.fastjson.JSONArray::class.java -> JSON.parseArray(value.toString())
            JSONObject::class.java -> JSONObject(value.toString())
            JSONArray::class.java -> JSONArray(value.toString())
            else -> value
        }
    }

    private fun collect(view: View, id: Int, into: MutableList<View>) {
        if (view.id == id && view.isShown) into.add(view)
        if (view is ViewGroup) for (i in 0 until view.childCount) collect(view.getChildAt(i), id, into)
    }
}
