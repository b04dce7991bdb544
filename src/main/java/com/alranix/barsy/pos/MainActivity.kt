/*
 * Hosts the point-of-sale web app in a WebView and exposes native services to it through a
 * JavaScript bridge. The page address is stored in default shared preferences under "home_page"
 * and can come from a QR scan or an address dialog. WebView client callbacks record whether the
 * main page failed and then call setState, which shows exactly one of four screens: no connection,
 * progress, web content or provisioning. Lifecycle methods also drive a customer-facing
 * presentation display, a network callback that switches the cache mode, kiosk device policies and
 * a foreground service. The bridge must exist before the first load, because every page start
 * calls mBridge.init().
 */
package com.alranix.barsy.pos

import android.Manifest
import android.app.ActivityManager
import android.app.admin.DevicePolicyManager
import android.bluetooth.BluetoothManager
import android.content.ActivityNotFoundException
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.hardware.display.DisplayManager
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.Uri
import android.net.http.SslError
import android.os.BatteryManager
import android.os.Build
import android.os.Bundle
import android.os.Message
import android.os.UserManager
import android.provider.Settings
import android.telephony.TelephonyManager
import android.text.TextUtils
import android.util.Log
import android.util.Patterns
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.webkit.ConsoleMessage
import android.webkit.PermissionRequest
import android.webkit.ServiceWorkerController
import android.webkit.SslErrorHandler
import android.webkit.URLUtil
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast

import androidx.activity.result.ActivityResultLauncher
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.edit
import androidx.core.widget.doAfterTextChanged
import androidx.preference.PreferenceManager

import com.journeyapps.barcodescanner.ScanContract
import com.journeyapps.barcodescanner.ScanIntentResult
import com.journeyapps.barcodescanner.ScanOptions
import com.alranix.barsy.bridge.IWebViewNativeBridge
import com.alranix.barsy.bridge.WebViewNativeBridge
import com.alranix.barsy.softpos.SoftPos

import java.net.MalformedURLException
import java.net.URL

/**
 * Single activity owning the WebView, its clients, the bridge and all screens. onCreate wires
 * these up in dependency order, and onDestroy tears them down, one guarded step at a time.
 */
class MainActivity : BaseActivity() {

    /**
     * Bridge contract: three native API objects, each registered as a JavaScript interface by the
     * local PosBridgeImpl in onCreate.
     */
    interface POSBridge : IWebViewNativeBridge {
        val host: HostApiImpl
        val devices: DevicesApiImpl
        val nxp: NXPTapLinx
    }

    /**
     * Assigned in onCreate; every other member assumes it is set, so none may run before onCreate.
     */
    private lateinit var mWebView: WebView
    private lateinit var mProgressView: View
    private lateinit var mProvisionView: View
    private lateinit var mNoConnectionView: View
    private lateinit var mDevicePolicyManager: DevicePolicyManager
    private lateinit var mAdminComponentName: ComponentName
    /**
     * Read by BridgedWebViewClient.onPageStarted, so it is assigned before the first loadUrl in
     * onCreate.
     */
    private lateinit var mBridge: POSBridge

    /**
     * Registered in onCreate and unregistered in onDestroy; both use this same instance.
     */
    private lateinit var mNetworkCallback: ConnectivityManager.NetworkCallback

    // Last load error and the URL that caused it
    @Volatile
    internal var mLastError: String? = null

    /**
     * Written by the WebViewClient together with mLastError and read by setState for the failure
     * screen. When it is null, setState falls back to the stored home page.
     */
    @Volatile
    internal var mLastFailedUrl: String? = null

    /**
     * Receives scanner broadcasts with access to mWebView; registered at the end of onCreate and
     * unregistered in onDestroy.
     */
    private lateinit var barcodeReceiver: BarcodeReceiver

    // Customer-facing display
    internal var customerDisplay: CustomerDisplay? = null

    // Hide/show the customer display together with the activity
    internal var mCustomerDisplayAutoHide = true

    // Foreground service manager
    private var foregroundServiceManager: ForegroundServiceManager? = null

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        mWebView = findViewById(R.id.webview)
        // Navigates back through WebView history first. At the root it sends the task to the
        // background instead of finishing, so the page and its state survive.
        if (mWebView.canGoBack()) {
            mWebView.goBack()
        } else {
            moveTaskToBack(true)
        }
    }

    /**
     * Tracks the URL of the current top-level load and whether that load failed, so onPageFinished
     * can choose between the ready and failed screens.
     */
    private class BridgedWebViewClient(
        private val mainActivity: MainActivity,
    ) : WebViewClient() {

        @Volatile
        private var mUrl: String? = null

        @Volatile
        private var mHasError: Boolean = false

        override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
            super.onPageStarted(view, url, favicon)
            Log.d(TAG, "onPageStarted() - url=$url")
            mUrl = url
            mHasError = false // always reset
            mainActivity.mLastError = null
            mainActivity.mLastFailedUrl = null
            // Re-initialises the native bridge for each new page before its scripts can call into
            // it.
            mainActivity.mBridge.init()
        }

        override fun onPageFinished(view: WebView, url: String) {
            super.onPageFinished(view, url)
            Log.d(TAG, "onPageFinished() - url=$url")
            // about:blank always counts as a failure. For example, loading about:blank, or loading
            // the home page after a main-frame DNS error, both end on the no-connection screen.
            if (url != "about:blank" && !mHasError) {
                mainActivity.setState(STATE_READY)

                // Inject focus override script for BarsyWebView
                (view as? BarsyWebView)?.injectFocusOverride()
            } else {
                mainActivity.setState(STATE_FAILED)
            }
            // The flag is set by loadHomePage. Clearing history once the new page has finished
            // leaves that page as the only entry, so Back cannot return to pages from a previous
            // address. The flag is then reset, so later navigations keep their history.
            if (clearHistory) {
                view.clearHistory()
                clearHistory = false
            }
        }

        /**
         * The comparison with mUrl limits the failed state to the main page, while the handler
         * cancels every SSL error, including those from subresources.
         */
        override fun onReceivedSslError(view: WebView, handler: SslErrorHandler, error: SslError) {
            // The load is cancelled and, for the page being loaded, recorded as failed, so the
            // failure screen shows once it finishes.
            if (error.url == mUrl) {
                mHasError = true
                mainActivity.mLastError = error.toString()
                mainActivity.mLastFailedUrl = error.url
            }
            handler.cancel()
        }

        /**
         * Records the error only when it concerns the page currently being loaded.
         */
        override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
            super.onReceivedError(view, request, error)
            Log.d(TAG, "onReceivedError() - request=${request.url}, error=${error.description}")
            // The comparison is an exact string match against the URL given to onPageStarted.
            val reqUrl = request.url.toString()
            if (reqUrl == mUrl) {
                mHasError = true
                mainActivity.mLastError = error.description.toString()
                mainActivity.mLastFailedUrl = reqUrl
            }
        }

        /**
         * Only tel: links, matched case-insensitively, leave the WebView. Returning true stops the
         * WebView from loading them, and every other scheme loads in place.
         */
        override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest) =
            if (request.url.scheme.equals("tel", ignoreCase = true)) {
                mainActivity.openDialer(request.url)
                true
            } else {
                false
            }

    }

    /**
     * Handles popups, console output and media permission requests coming from the page.
     */
    private class BridgedWebChromeClient(
        val mainActivity: MainActivity,
    ) : WebChromeClient() {

        override fun onCreateWindow(view: WebView, isDialog: Boolean, isUserGesture: Boolean, resultMsg: Message): Boolean {
            // Open the link target of the hit element in an external app
            val url = view.getHitTestResult().extra ?: return false
            try {
                mainActivity.startActivity(
                    Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                )
            } catch (ex: ActivityNotFoundException) {
                Log.w(TAG, "Cannot open $url", ex)
            }
            // Returning false means no new WebView window is created and resultMsg is never sent,
            // so the page stays where it is.
            return false
        }

        override fun onConsoleMessage(consoleMessage: ConsoleMessage): Boolean {
            // False leaves the messages to the default handling.
            return false
        }

        /**
         * Grants only camera capture, at most once per request, even when the page asks for more
         * resources. A request without video capture receives neither grant nor deny here.
         */
        override fun onPermissionRequest(request: PermissionRequest) {
            // just grant VIDEO_CAPTURE
            for (permission in request.resources) {
                when (permission) {
                    PermissionRequest.RESOURCE_VIDEO_CAPTURE -> {
                        request.grant(arrayOf(PermissionRequest.RESOURCE_VIDEO_CAPTURE))
                        break
                    }
                }
            }
        }

    }

    /**
     * Order matters: the bridge and clients are attached before loadHomePage starts the first
     * load, and the views that setState touches are looked up before setState is first called.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Initialize foreground service manager
        foregroundServiceManager = ForegroundServiceManager(this)

        // Initialize customer display
        initCustomerDisplay()

        SoftPos.initialize(this)

        setContentView(R.layout.activity_main)

        // Service worker fetches prefer the cache and still fall back to the network.
        val swController = ServiceWorkerController.getInstance()
        val swWebSettings = swController.serviceWorkerWebSettings
        swWebSettings.blockNetworkLoads = false
        swWebSettings.cacheMode = WebSettings.LOAD_CACHE_ELSE_NETWORK

        WebView.setWebContentsDebuggingEnabled(false)

        mWebView = findViewById(R.id.webview)
        // Appends an app marker with a version to the default user agent, so every request from
        // the page carries it.
        mWebView.settings.userAgentString += " BarsyPosVer:1.61"

        // Hide by default
        mWebView.visibility = View.INVISIBLE

        // Disable haptic feedback for all WebView touches (including text selection)
        mWebView.isHapticFeedbackEnabled = false

        // Disable long click context menu
        mWebView.isLongClickable = false
        // Consuming every long click, together with isLongClickable = false, stops the context
        // menu and selection popups.
        mWebView.setOnLongClickListener { true }

        mWebView.settings.let {
            it.javaScriptEnabled = true
            it.domStorageEnabled = true
            it.cacheMode = WebSettings.LOAD_DEFAULT
            it.mediaPlaybackRequiresUserGesture = false // allow video autoplay
            // Without this, target links would load in the same WebView instead of reaching
            // onCreateWindow.
            it.setSupportMultipleWindows(true) // allow <a target="_ANY_VALUE" >
            // Keeps inputs from grabbing focus, and so the soft keyboard from opening, as soon as
            // a page loads.
            it.setNeedInitialFocus(false) // prevent auto-focus input on page load
        }

        // Add callback to switch cache mode
        val connectivityManager = getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager
        // The cache mode follows connectivity: normal loading while an internet-capable network is
        // available, and cache first once a network is lost. Connectivity callbacks arrive off the
        // UI thread, so they post to it and skip the change once the activity is destroyed.
        mNetworkCallback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                runOnUiThread {
                    if (!isDestroyed) {
                        mWebView.settings.cacheMode = WebSettings.LOAD_DEFAULT
                    }
                }
            }

            // This fires for each network lost, so losing one of two connected networks also
            // switches to cache-first until another onAvailable arrives.
            override fun onLost(network: Network) {
                runOnUiThread {
                    if (!isDestroyed) {
                        mWebView.settings.cacheMode = WebSettings.LOAD_CACHE_ELSE_NETWORK
                    }
                }
            }
        }
        val builder = NetworkRequest.Builder()
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        connectivityManager.registerNetworkCallback(builder.build(), mNetworkCallback)

        // Declared locally, so only onCreate can build it. Each property holds the object returned
        // by addJSInterface, which lets native code call the same instances the page uses.
        class PosBridgeImpl(
            activity: MainActivity,
            api: CryptoApi,
            context: Context,
            webView: WebView
        ) : WebViewNativeBridge(context, webView), POSBridge {
            override val host = addJSInterface(HostApiImpl(activity, api))
            override val devices = addJSInterface(DevicesApiImpl(activity))
            override val nxp = addJSInterface(NXPTapLinx(activity, api))
        }
        mBridge = PosBridgeImpl(
            this,
            CryptoApi.getInstance(this),
            applicationContext,
            mWebView
        )

        mWebView.setWebViewClient(BridgedWebViewClient(this))
        mWebView.setWebChromeClient(BridgedWebChromeClient(this))
        // Collects only the permissions not yet granted and asks for them in a single request with
        // request code 100. Bluetooth permissions are included only when the device has a
        // Bluetooth adapter.
        var reqPermissions = arrayOf<String>()
        if (getSystemService(BluetoothManager::class.java).adapter != null) {
            for (permission in DevicesApiImpl.PLATFORM_BT_PERMISSIONS) {
                if (ActivityCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                    reqPermissions = reqPermissions.plus(permission)
                }
            }
        }
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            reqPermissions = reqPermissions.plus(Manifest.permission.CAMERA)
        }
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            reqPermissions = reqPermissions.plus(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        }

        // POST_NOTIFICATIONS permission
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            reqPermissions = reqPermissions.plus(Manifest.permission.POST_NOTIFICATIONS)
        }

        if (reqPermissions.isNotEmpty()) {
            requestPermissions(reqPermissions, 100)
        }

        // Set up the kiosk mode
        mDevicePolicyManager = getSystemService(DEVICE_POLICY_SERVICE) as DevicePolicyManager
        mAdminComponentName = AdminReceiver.getComponentName(this)

        // Runs on every creation. It resets the stored kiosk flag and gives up device owner or
        // admin status, so the kiosk check in onStart then finds the flag off.
        clearDeviceManagement()

        // Set views
        mProgressView = findViewById(R.id.progress)
        mProvisionView = findViewById(R.id.provision)

        mNoConnectionView = findViewById(R.id.no_connection)
        mNoConnectionView.visibility = View.INVISIBLE
        // The Reload and Home buttons on the failure screen share reloadPage and goHome with the
        // info dialog.
        mNoConnectionView.findViewById<View>(R.id.action_reload).setOnClickListener {
            reloadPage()
        }
        mNoConnectionView.findViewById<View>(R.id.action_home).setOnClickListener {
            goHome()
        }
        mNoConnectionView.findViewById<TextView>(R.id.error_url).underlineAsLink()
        findViewById<View>(R.id.action_scan_qr_code).setOnClickListener {
            scanBarcode()
        }
        findViewById<View>(R.id.action_enter_address).setOnClickListener {
            showEnterAddressDialog()
        }
        mProvisionView.findViewById<TextView>(R.id.action_privacy_policy).apply {
            underlineAsLink()
            setOnClickListener { showPrivacyPolicy() }
        }
        mProvisionView.findViewById<TextView>(R.id.app_version).text =
            "v1.61"

        // Both screens that can appear before a page loads get the language switch.
        setUpLanguageToggle(mProvisionView)
        setUpLanguageToggle(mNoConnectionView)

        // The progress screen shows first. loadHomePage switches to the provisioning screen
        // immediately when no address is stored.
        setState(STATE_PENDING)
        loadHomePage()

        // Initialize BarcodeReceiver
        barcodeReceiver = BarcodeReceiver()
        // The receiver gets the WebView reference before registration, so a broadcast never
        // arrives without it.
        barcodeReceiver.mWebView = mWebView

        // Register BarcodeReceiver, exported: the scanner service is another app
        val barcodeFilter = IntentFilter("com.xcheng.scanner.action.BARCODE_DECODING_BROADCAST")
        registerReceiver(barcodeReceiver, barcodeFilter, Context.RECEIVER_EXPORTED)
    }

    override fun onDestroy() {
        // The OrNull fields are used instead of the lazy getters, so teardown never creates a
        // detector or dialog just to discard it.
        holdDetectorOrNull?.let { d -> runCatching { d.cancel() } }
        posInfoDialogOrNull?.let { d -> runCatching { d.dismiss() } }
        // Each step is wrapped separately, so one failure is only logged and the remaining cleanup
        // still runs. The WebView is destroyed last, after the bridge that refers to it.
        runCatching { unregisterReceiver(barcodeReceiver) }.onFailure { e ->
            Log.w(TAG, "unregisterReceiver(barcodeReceiver) failed", e)
        }
        runCatching {
            val connectivityManager = getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager
            connectivityManager.unregisterNetworkCallback(mNetworkCallback)
        }.onFailure { e -> Log.w(TAG, "unregisterNetworkCallback failed", e) }
        runCatching { mBridge.dispose() }.onFailure { e -> Log.w(TAG, "mBridge.dispose() failed", e) }
        runCatching { foregroundServiceManager?.disconnectService() }.onFailure { e ->
            Log.w(TAG, "disconnectService() failed", e)
        }
        runCatching { customerDisplay?.destroy() }.onFailure { e ->
            Log.w(TAG, "customerDisplay.destroy() failed", e)
        }
        customerDisplay = null
        destroyWebView()
        super.onDestroy()
    }

    /**
     * Stops loading and swaps in plain clients first, so the about:blank load that follows cannot
     * trigger setState or mBridge.init on a closing activity. Only then is the view detached from
     * its parent and destroyed.
     */
    private fun destroyWebView() {
        runCatching {
            mWebView.stopLoading()
            mWebView.webViewClient = WebViewClient() // detach client
            mWebView.webChromeClient = null // detach chrome client
            mWebView.loadUrl("about:blank")
            (mWebView.parent as? ViewGroup)?.removeView(mWebView)
            mWebView.removeAllViews()
            mWebView.destroy()
        }.onFailure { e -> Log.e(TAG, "destroyWebView() failed", e) }
    }

    /**
     * Kiosk lock is reapplied on every start, but only when the stored flag is on and the app is
     * still an active admin; otherwise start continues without it.
     */
    override fun onStart() {
        super.onStart()
        val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this)
        if (sharedPreferences.getBoolean("kiosk_mode_enabled", false)) {
            if (mDevicePolicyManager.isAdminActive(mAdminComponentName)) {
                setKioskPolicies(true)
                startLockTask()
            }
        }

        // socket connect
        val homePageUrl = sharedPreferences.getString("home_page", null)
        // The service is started on every onStart with the stored home page, which may be null
        // when none is set.
        foregroundServiceManager?.startService(homePageUrl)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        val uri = intent.data
        if (uri != null &&
            uri.scheme == "barsypos" &&
            uri.host == "softpos" &&
            uri.query != null) {
            mBridge.devices.dataReceived("embedded:${uri.host!!}${uri.path!!}", uri.query!!.toByteArray())
        }
    }

    override fun onPause() {
        super.onPause()
        // When auto-hide is off, the customer display stays up while the activity is in the
        // background.
        if (mCustomerDisplayAutoHide) {
            customerDisplay?.hide()
        }
    }

    override fun onResume() {
        super.onResume()
        if (mCustomerDisplayAutoHide) {
            customerDisplay?.show()
        }
    }

    /**
     * Uses the first presentation display, if there is one, and shows it immediately. On any
     * exception customerDisplay stays null, and every later use is null-safe.
     */
    private fun initCustomerDisplay() {
        try {
            val displayManager = getSystemService(DISPLAY_SERVICE) as DisplayManager?
            val presentationDisplays =
                displayManager?.getDisplays(DisplayManager.DISPLAY_CATEGORY_PRESENTATION)
            presentationDisplays?.firstOrNull()?.let { display ->
                customerDisplay = CustomerDisplay(this, display)
                customerDisplay!!.show()
            }
        } catch (e: Exception) {
            Log.e(TAG, "Can't initialize customer display", e)
        }
    }

    /**
     * The label shows the active language code in upper case. A tap flips between the two
     * languages, so any language other than Bulgarian switches to Bulgarian; it saves the choice
     * and recreates the activity to apply it.
     */
    private fun setUpLanguageToggle(screen: View) {
        val actionLanguage = screen.findViewById<TextView>(R.id.action_language)
        val active = LocaleHelper.current(this)
        actionLanguage.text = active.uppercase()
        actionLanguage.setOnClickListener {
            val next = if (active == LocaleHelper.BULGARIAN) LocaleHelper.ENGLISH else LocaleHelper.BULGARIAN
            LocaleHelper.save(this, next)
            recreate()
        }
    }

    //region State management
    companion object {
        /**
         * Screen states for setState; each one shows exactly one of the four views.
         */
        private const val STATE_FAILED = 0
        private const val STATE_PENDING = 1
        private const val STATE_READY = 2
        private const val STATE_PROVISION = 3
        private val TAG = MainActivity::class.java.name

        // Clear history flag
        var clearHistory = false

        /**
         * A touch held this long, 5000 ms, opens the POS info dialog.
         */
        private const val HOLD_MS = 5000L

        const val ACTION_USB_PERMISSION = "com.alranix.barsy.pos.USB_PERMISSION"
    }

    /**
     * Posts to the UI thread, so WebView callbacks can call it. It hides all four views and then
     * shows one, so only one screen is ever visible.
     */
    private fun setState(state: Int) {
        runOnUiThread {
            mWebView.visibility = View.INVISIBLE
            mNoConnectionView.visibility = View.INVISIBLE
            mProgressView.visibility = View.INVISIBLE
            mProvisionView.visibility = View.INVISIBLE

            when (state) {
                STATE_FAILED -> {
                    val errorDetailsView = mNoConnectionView.findViewById<TextView>(R.id.error_details)
                    errorDetailsView.text = mLastError
                    errorDetailsView.visibility =
                        if (mLastError.isNullOrEmpty()) View.GONE else View.VISIBLE

                    // Example: a failed load of page A shows A. A failure with no recorded URL,
                    // such as a load that ended on about:blank, shows the stored home page, and
                    // when neither exists the URL and its hint are hidden.
                    val homeUrl = mLastFailedUrl
                        ?: PreferenceManager.getDefaultSharedPreferences(this).getString("home_page", null)
                    val urlVisibility = if (homeUrl.isNullOrEmpty()) View.GONE else View.VISIBLE
                    val noConnectionUrlView =
                        mNoConnectionView.findViewById<TextView>(R.id.error_url)
                    noConnectionUrlView.text = homeUrl
                    noConnectionUrlView.visibility = urlVisibility
                    mNoConnectionView.findViewById<View>(R.id.error_url_hint).visibility =
                        urlVisibility

                    mNoConnectionView.visibility = View.VISIBLE
                }

                STATE_PENDING -> {
                    mProgressView.visibility = View.VISIBLE
                }

                STATE_READY -> {
                    mWebView.visibility = View.VISIBLE
                }

                STATE_PROVISION -> {
                    mProvisionView.visibility = View.VISIBLE
                }
            }

            // The hold gesture works only over loaded web content, not over the progress, failure
            // or provisioning screens.
            mHoldDetector.enabled = state == STATE_READY
        }
    }
    //endregion

    //region Intents
    internal fun isDialAvailable(): Boolean {
        if (!packageManager.hasSystemFeature(PackageManager.FEATURE_TELEPHONY)) {
            return false
        }
        val tm = getSystemService(TELEPHONY_SERVICE) as TelephonyManager
        val canDial =
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.VANILLA_ICE_CREAM)
                tm.isDeviceVoiceCapable
            else
                tm.isVoiceCapable
        if (!canDial) return false
        val activeSims =
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R)
                tm.activeModemCount
            else
                tm.phoneCount
        // Example: a dual-slot phone with a ready SIM in slot 1 and an empty slot 0 passes this
        // check.
        val hasReadySim = (0 until activeSims).any { tm.getSimState(it) == TelephonyManager.SIM_STATE_READY }
        if (!hasReadySim) return false
        val am = getSystemService(ACTIVITY_SERVICE) as ActivityManager
        return am.lockTaskModeState == ActivityManager.LOCK_TASK_MODE_NONE
    }

    /**
     * ACTION_DIAL only opens the dialer with the number filled in; it does not place the call.
     * Both a missing dialer and a refused launch are just logged.
     */
    internal fun openDialer(uri: Uri) {
        try {
            val intent = Intent(Intent.ACTION_DIAL, uri)
            startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            Log.w(TAG, "openDialer() - няма приложение за набиране: $uri")
        } catch (e: SecurityException) {
            Log.w(TAG, "openDialer() - набирането не е разрешено: $uri", e)
        }
    }
    //endregion

    //region Barcode Reader
    private fun isValidUrl(urlString: String): Boolean {
        try {
            URL(urlString)
        } catch (e: MalformedURLException) {
        }
        // The result depends only on these two checks: the URL must have a recognised scheme and
        // fully match the web URL pattern. Plain text such as "hello" fails the first check.
        return URLUtil.isValidUrl(urlString) && Patterns.WEB_URL.matcher(urlString).matches()
    }

    /**
     * Registered as a property initialiser, because result launchers must be registered before the
     * activity starts. A null result means the scan was cancelled, which is ignored.
     */
    private val barcodeLauncher: ActivityResultLauncher<ScanOptions> =
        registerForActivityResult(ScanContract()) { result: ScanIntentResult ->
            if (result.contents != null) {
                val address = result.contents!!
                if (isValidUrl(address)) {
                    // The scanned address is loaded directly; this path does not write it to the
                    // home_page preference.
                    loadHomePage(address)
                } else {
                    Toast.makeText(this, R.string.invalid_barcode, Toast.LENGTH_LONG).show()
                }
            }
        }

    /**
     * Scans QR codes only, with camera 0 and no beep. Without camera permission it shows a message
     * instead of launching the scanner.
     */
    private fun scanBarcode() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            val options = ScanOptions()
            options.setDesiredBarcodeFormats(ScanOptions.QR_CODE)
            options.setPrompt(getString(R.string.scan_prompt))
            options.setCameraId(0)
            options.setBeepEnabled(false)
            options.setBarcodeImageEnabled(true)
            barcodeLauncher.launch(options)
        } else {
            Toast.makeText(this, R.string.no_permission_camera, Toast.LENGTH_LONG).show()
        }
    }
    //endregion

    //region Kiosk Mode
    private fun setUserRestriction(restriction: String, disallow: Boolean) {
        if (disallow) {
            mDevicePolicyManager.addUserRestriction(mAdminComponentName, restriction)
        } else {
            mDevicePolicyManager.clearUserRestriction(mAdminComponentName, restriction)
        }
    }

    /**
     * The three plug flags combine as 1 or 2 or 4 = "7", so the screen stays on with any charger;
     * "0" turns this off.
     */
    private fun enableStayOnWhilePluggedIn(enabled: Boolean) {
        if (enabled) {
            mDevicePolicyManager.setGlobalSetting(
                mAdminComponentName,
                Settings.Global.STAY_ON_WHILE_PLUGGED_IN,
                (BatteryManager.BATTERY_PLUGGED_AC
                        or BatteryManager.BATTERY_PLUGGED_USB
                        or BatteryManager.BATTERY_PLUGGED_WIRELESS).toString()
            )
        } else {
            mDevicePolicyManager.setGlobalSetting(
                mAdminComponentName,
                Settings.Global.STAY_ON_WHILE_PLUGGED_IN,
                "0"
            )
        }
    }

    /**
     * The whole body is guarded, so a device without owner or admin status, or a policy call that
     * throws, only logs. Lock task is left before the device owner or admin status is removed.
     */
    private fun clearDeviceManagement() {
        try {
            // bugfix #319631
            val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this)
            if (sharedPreferences.getBoolean("kiosk_mode_enabled", false)) {
                sharedPreferences.edit {
                    putBoolean("kiosk_mode_enabled", false)
                }
            }
            val isDeviceOwner = mDevicePolicyManager.isDeviceOwnerApp(packageName)
            val isAdminActive = mDevicePolicyManager.isAdminActive(mAdminComponentName)
            val am = getSystemService(ActivityManager::class.java)
            // Leave lock task mode unless it is known to be inactive
            if ((isDeviceOwner || isAdminActive)
                && (am == null || am.lockTaskModeState != ActivityManager.LOCK_TASK_MODE_NONE)) {
                try {
                    stopLockTask()
                } catch (_: Throwable) {
                    // ignore
                }
            }
            // A device owner is cleared as owner; only apps that are admin but not owner are
            // removed as admin.
            if (isDeviceOwner) {
                mDevicePolicyManager.clearDeviceOwnerApp(packageName)
                Log.i(TAG, "Cleared device owner (bugfix #319631)")
            } else if (isAdminActive) {
                mDevicePolicyManager.removeActiveAdmin(mAdminComponentName)
                Log.i(TAG, "Removed active device admin (bugfix #319631)")
            }
        } catch (e: Throwable) {
            Log.e(TAG, "clearDeviceManagement() failed", e)
        }
    }

    /**
     * Applies the kiosk restrictions for true and reverts them for false; apart from factory
     * reset, every setting follows the flag.
     */
    private fun setKioskPolicies(kioskModeActive: Boolean) {
        setUserRestriction(UserManager.DISALLOW_SAFE_BOOT, kioskModeActive)

        // Factory reset always stays allowed
        setUserRestriction(UserManager.DISALLOW_FACTORY_RESET, false)
        setUserRestriction(UserManager.DISALLOW_ADD_USER, kioskModeActive)
        setUserRestriction(UserManager.DISALLOW_MOUNT_PHYSICAL_MEDIA, kioskModeActive)
        setUserRestriction(UserManager.DISALLOW_ADJUST_VOLUME, kioskModeActive)

        // Disable keyguard and status bar
        mDevicePolicyManager.setKeyguardDisabled(mAdminComponentName, kioskModeActive)
        mDevicePolicyManager.setStatusBarDisabled(mAdminComponentName, kioskModeActive)

        // Enable STAY_ON_WHILE_PLUGGED_IN
        enableStayOnWhilePluggedIn(kioskModeActive)

        // Set lock task packages
        mDevicePolicyManager.setLockTaskPackages(
            mAdminComponentName,
            if (kioskModeActive) arrayOf(packageName) else emptyArray<String>()
        )
        // A feature set of 0 turns off all system UI features during lock task, such as home,
        // overview and notifications.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
            mDevicePolicyManager.setLockTaskFeatures(
                mAdminComponentName,
                0
            )
        }

        // Set the app as the default launcher
        val intentFilter = IntentFilter(Intent.ACTION_MAIN)
        intentFilter.addCategory(Intent.CATEGORY_HOME)
        intentFilter.addCategory(Intent.CATEGORY_DEFAULT)
        if (kioskModeActive) {
            mDevicePolicyManager.addPersistentPreferredActivity(
                mAdminComponentName,
                intentFilter,
                ComponentName(packageName, MainActivity::class.java.name)
            )
        } else {
            mDevicePolicyManager.clearPackagePersistentPreferredActivities(
                mAdminComponentName,
                packageName
            )
        }
    }

    /**
     * Without an active admin the throw skips both the preference write and the policies, and it
     * is only logged. The flag is stored before the policies are applied, so it stays set even if
     * applying them fails.
     */
    internal fun setKioskMode(enabled: Boolean) {
        // Run on the UI thread
        runOnUiThread {
            try {
                if (!mDevicePolicyManager.isAdminActive(mAdminComponentName)) {
                    throw RuntimeException("Operation not allowed")
                }

                // Store setting in shared preferences
                PreferenceManager.getDefaultSharedPreferences(this).edit {
                    putBoolean("kiosk_mode_enabled", enabled)
                }

                // Apply policies
                if (enabled) {
                    setKioskPolicies(true)
                    startLockTask()
                } else {
                    setKioskPolicies(false)
                    stopLockTask()
                }
            } catch (ex: Throwable) {
                Log.e(TAG, "setKioskMode() failed", ex)
            }
        }
    }
    //endregion

    //region POS Info Dialog
    private var holdDetectorOrNull: HoldDetector? = null

    private var posInfoDialogOrNull: PosInfoDialog? = null

    /**
     * Lazily creates the detector on first use and then returns the same instance.
     */
    private val mHoldDetector: HoldDetector
        get() = holdDetectorOrNull ?: run {
            val detector = HoldDetector(HOLD_MS) { showPosInfo() }
            holdDetectorOrNull = detector
            detector
        }

    private val mPosInfoDialog: PosInfoDialog
        get() = posInfoDialogOrNull ?: run {
            val dialog = PosInfoDialog(
                activity = this,
                onReload = { reloadPage() },
                onHome = { goHome() },
            )
            posInfoDialogOrNull = dialog
            dialog
        }

    /**
     * Every touch goes to the detector before normal dispatch, and the detector cannot consume it;
     * the detector acts only while setState has it enabled.
     */
    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        mHoldDetector.onTouchEvent(ev)
        return super.dispatchTouchEvent(ev)
    }

    private fun showPosInfo() {
        // Falls back to the stored home page, then to an empty string, when the WebView has no
        // current URL.
        val url = mWebView.url.orEmpty().ifEmpty {
            PreferenceManager.getDefaultSharedPreferences(this).getString("home_page", null).orEmpty()
        }
        mPosInfoDialog.show(url)
    }
    //endregion

    private fun reloadPage() {
        // The progress screen stays up until onPageFinished picks ready or failed.
        setState(STATE_PENDING)
        mWebView.reload()
    }

    /**
     * Copies the current home page into last_entered_address, so the address dialog offers it
     * again. Clearing home_page then makes loadHomePage show the provisioning screen.
     */
    private fun goHome() {
        // Save the current home page as the last entered address,
        // so it is offered first in the Enter address dialog
        val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this)
        val homePage = sharedPreferences.getString("home_page", null)?.let { page -> page.takeIf { it.isNotEmpty() } }
        homePage?.let { page ->
                sharedPreferences.edit {
                    putString("last_entered_address", page)
                }
            }

        // Reset the home page and reload
        setHomePage(null)
        loadHomePage()
    }

    private fun showEnterAddressDialog() {
        val dialog = createAppDialog(R.layout.dialog_enter_address)
        dialog.window?.setSoftInputMode(
            WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE
                    or WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN
        )

        val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this)
        val inputAddress = dialog.findViewById<EditText>(R.id.input_address)
        // The prefill order is the current home page, then the last entered address, then the
        // default string; empty values are skipped.
        val currentAddress = sharedPreferences.getString("home_page", null)
            ?.takeIf { it.isNotEmpty() }
            ?: sharedPreferences.getString("last_entered_address", null)
                ?.takeIf { it.isNotEmpty() }
            ?: getString(R.string.default_address)
        inputAddress.setText(currentAddress)
        inputAddress.setSelection(inputAddress.text.length)

        val actionClearAddress = dialog.findViewById<View>(R.id.action_clear_address)
        fun updateClearButtonVisibility() {
            actionClearAddress.visibility =
                if (inputAddress.text.isEmpty()) View.INVISIBLE else View.VISIBLE
        }

        inputAddress.doAfterTextChanged { updateClearButtonVisibility() }
        actionClearAddress.setOnClickListener {
            inputAddress.setText("")
            inputAddress.requestFocus()
        }
        updateClearButtonVisibility()

        // The text is saved exactly as typed, without validation. An empty entry stores an empty
        // home page, which loadHomePage treats as unset, so the provisioning screen appears again.
        val submit = {
            val address = inputAddress.text.toString()
            sharedPreferences.edit { putString("last_entered_address", address) }
            setHomePage(address)
            loadHomePage()
            dialog.dismiss()
        }
        // Only the IME Done action submits; any other editor action is left to the default
        // handling.
        inputAddress.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                submit()
                true
            } else {
                false
            }
        }

        dialog.findViewById<View>(R.id.action_cancel).setOnClickListener { dialog.dismiss() }
        dialog.findViewById<View>(R.id.action_set).setOnClickListener { submit() }

        // Focus is requested when the dialog appears. The keyboard request is posted so it runs
        // after the input view is attached and focused.
        dialog.setOnShowListener {
            inputAddress.requestFocus()
            inputAddress.post {
                val imm = getSystemService(InputMethodManager::class.java)
                imm?.showSoftInput(inputAddress, InputMethodManager.SHOW_IMPLICIT)
            }
        }
        dialog.show()
    }

    /**
     * Writing null removes the key, so later reads return their defaults.
     */
    internal fun setHomePage(url: String?) {
        PreferenceManager.getDefaultSharedPreferences(this).edit {
            putString("home_page", url)
        }
    }

    /**
     * Without the service manager the payload is dropped with only a warning.
     */
    internal fun sendToSocket(payloadJson: String) {
        val mgr = foregroundServiceManager
        if (mgr == null) {
            Log.w(TAG, "sendToSocket: foreground service manager not available")
            return
        }

        Log.d(TAG, "sendToSocket payload: $payloadJson")
        mgr.sendToSocket(payloadJson)
    }

    /**
     * Like sendToSocket, this does nothing but warn when there is no service manager.
     */
    internal fun setSocketIdent(payloadJson: String) {
        val mgr = foregroundServiceManager
        if (mgr == null) {
            Log.w(TAG, "setSocketIdent: foreground service manager not available")
            return
        }

        Log.d(TAG, "setSocketIdent payload: $payloadJson")
        mgr.setSocketIdent(payloadJson)
    }

    /**
     * Every call marks history for clearing and wipes the cache, including disk files, before
     * loading. An explicit url is loaded without being stored; otherwise the stored home page is
     * used, and an empty or missing one leads to the provisioning screen.
     */
    internal fun loadHomePage(url: String? = null) {
        clearHistory = true
        val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this)
        var target = url ?: sharedPreferences.getString("home_page", null)

        // Clear all caches, including disk files
        mWebView.clearCache(true)

        if (TextUtils.isEmpty(target)) {
            setState(STATE_PROVISION)
        } else {
            setState(STATE_PENDING)
            mWebView.loadUrl(target!!)
        }
    }

}
