/*
 * Shows a coverage map in a WebView, loading a remote page whose query carries the last known
 * location and the SIM operator's codes. onStart checks connectivity, turns on the loader and
 * JavaScript, and hands page events to MapWebViewClient, whose callbacks hide the loader or reveal
 * the error text. Views are looked up through a lazy per-activity cache, and a missing SIM only
 * adds an indefinite warning Snackbar while the map still loads.
 */
package com.tm.coverage

import android.annotation.SuppressLint
import android.content.res.Configuration
import android.os.Build
import android.os.Bundle
import android.util.Base64
import android.view.View
import android.webkit.WebView
import android.widget.TextView
import android.support.design.widget.Snackbar
import com.evnedex.tmplus.R
import com.tm.ViewIds
import com.tm.activities.BaseActivity
import com.tm.activities.ScreenTypeProvider.ScreenType
import com.tm.device.DeviceState
import com.tm.location.LocationProvider
import com.tm.view.MaterialProgressBar

class CoverageActivity : BaseActivity(), MapWebViewClient.Callback {
    private var viewCache: HashMap<Int, View>? = null

    /**
     * Creates the cache on first use and stores each view after its first findViewById, so later
     * calls return the same object without searching the layout again.
     */
    fun findCachedView(id: Int): View? =
        (viewCache ?: hashMapOf<Int, View>().also {
            viewCache = it
        }).getOrPut(id) {
            findViewById(id)
        }

    private fun showNoInternetError() {
        setLoading(false)
        (findCachedView(ViewIds.tv_error) as TextView).visibility = View.VISIBLE
        (findCachedView(ViewIds.tv_error) as TextView).text = resources.getString(R.string.coverage_no_internet_connection)
    }

    private fun showNoSimWarning() {
        val snack = Snackbar.make(findViewById(R.id.map_wrapper), getString(R.string.coverage_warn_no_sim), Snackbar.LENGTH_INDEFINITE)
        snack.setAction(android.R.string.ok, DismissClickListener)
        snack.show()
    }

    private fun setLoading(loading: Boolean) {
        (findCachedView(ViewIds.mpb_loader) as MaterialProgressBar).visibility =
            (if (loading) View.VISIBLE else View.GONE)
    }

    override fun screenType(): ScreenType {
        return ScreenType.QUALITY
    }

    override fun onPageStarted() {

    }

    override fun onPageFinished() {
        setLoading(false)
    }

    override fun onLoadError() {
        setLoading(false)
        (findCachedView(ViewIds.tv_error) as TextView).visibility = View.VISIBLE
    }

    public override fun applyOverrideConfiguration(overrideConfiguration: Configuration) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1)
            // OR-ing in UI_MODE_NIGHT_MASK and then subtracting it clears the night bits: a uiMode
            // of 0x21 becomes 0x31 and then 0x01, which forces day mode on API 21 and 22 only.
            overrideConfiguration.uiMode = (overrideConfiguration.uiMode or Configuration.UI_MODE_NIGHT_MASK) - Configuration.UI_MODE_NIGHT_MASK

        super.applyOverrideConfiguration(overrideConfiguration)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_coverage)
        (findCachedView(ViewIds.wv_map) as WebView).setLayerType(View.LAYER_TYPE_HARDWARE, null)
    }

    @SuppressLint("SetJavaScriptEnabled")
    override fun onStart() {
        super.onStart()
        if (DeviceState.isOnline()) {
            setLoading(true)

            (findCachedView(ViewIds.wv_map) as WebView).settings.javaScriptEnabled = true
            (findCachedView(ViewIds.wv_map) as WebView).webViewClient = MapWebViewClient(this)

            loadMap("https://maps.provider.example/v02/ui/index.html")
        } else {
            onLoadError()
        }
    }

    fun loadMap(hostUrl: String) {
        val loc = LocationProvider.lastLocation()
        var params = "legendoff=0"

        if (loc != null) {
            val lat = loc.latitude
            val lon = loc.longitude

            // A location with either coordinate exactly 0.0 is treated as unset and left out of
            // the query.
            if (lat != 0.0 && lon != 0.0) {
                params += "&lat=" + lat + "&lon=" + lon
            }
        }

        val mop = DeviceState.getOperator()
        // Without a valid operator no mcc or mnc is sent, but the map still loads.
        if (mop.isValid()) {
            params += "&mcc=" + mop.mcc() + "&mnc=" + mop.mnc()
        } else {
            showNoSimWarning()
        }

        // query parameters are passed to the map page as URL-safe Base64
        if (params.isNotEmpty()) {
            // The whole string, legendoff included, becomes one encoded token after '?', so the
            // page receives no plain name=value pairs.
            params = '?' + Base64.encodeToString(params.toByteArray(), Base64.URL_SAFE or Base64.NO_WRAP)
        }

        // Connectivity is checked again here because loadMap is public and may be called outside
        // onStart.
        if (DeviceState.isOnline()) {
            (findCachedView(ViewIds.wv_map) as WebView).loadUrl(hostUrl + params)
        } else {
            showNoInternetError()
        }
    }
}
