/*
 * Shows a coverage map in a WebView and four level indicators comparing this device's signal and
 * data connectivity with figures for others. When online, onStart asks MonitoringManager for
 * quality data and starts a ConfigFetcher that holds this fragment as its UrlCallback. The base
 * URL passed to onUrlReady gets an encoded query and is loaded, while LoadTimeoutClient reports
 * page progress through the LoadListener methods. Quality results set the image levels, errors
 * reset them to -1, and onStop cancels any pending fetch.
 */
package com.tm.fragments;

import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.evnedex.tmplus.R;
import com.tm.cell.CellLocation2;
import com.tm.system.ConnectivityUtil;
import com.tm.monitoring.CoreMediator;
import com.tm.monitoring.MonitoringManager;
import com.tm.monitoring.feedback.QualityRequester;
import com.tm.monitoring.feedback.QualityStore;
import com.tm.util.incident.ConfigFetcher;
import com.tm.util.incident.LoadTimeoutClient;
import com.tm.util.incident.UrlCallback;
import com.tm.view.MaterialProgressBar;
import com.ixvoza.netperform.data.NetPerformData;

import org.json.JSONObject;

public class CoverageFragment extends Fragment implements ModeChangeListener, Titled,
        QualityRequester.TypedResponseListener, UrlCallback, LoadTimeoutClient.LoadListener{
    private static final String TITLE_KEY = "CoverageFragment.TITLE_KEY";
    private MaterialProgressBar progressBar;
    private WebView webView;
    private ConfigFetcher coverageMonitor;

    @SuppressWarnings("SameParameterValue")
    public static CoverageFragment newInstance(String title) {
        CoverageFragment fragment = new CoverageFragment();
        Bundle args = new Bundle();
        args.putString(TITLE_KEY, title);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_coverage, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        progressBar = view.findViewById(R.id.mpb_loader);
        webView = view.findViewById(R.id.wv_map);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // enable hardware acceleration
            webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        } else {
            // disable hardware acceleration
            webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Offline, no quality request or fetch is started and only the error text is shown.
        if (ConnectivityUtil.isOnline()) {
            MonitoringManager.getInstance().requestQuality(this);
            coverageMonitor = new ConfigFetcher(this);
            coverageMonitor.startFetch();
            webView.getSettings().setJavaScriptEnabled(true);
            // The client holds this fragment as its LoadListener, so page start, success and
            // failure drive the progress bar and error text.
            webView.setWebViewClient(new LoadTimeoutClient(this));
        } else {
            onLoadFailed();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // coverageMonitor is only created while online, so it can still be null here.
        if (coverageMonitor != null) {
            coverageMonitor.cancelFetch();
        }
    }

    private String getTitleArgument() {
        if (getArguments() != null) {
            return getArguments().getString(TITLE_KEY);
        }
        return "";
    }

    /**
     * A missing signal, or the value -99, shows level 0; otherwise the raw value becomes the
     * level. The others level is the second coverage element scaled by 100, so 0.42 becomes 42.
     */
    private void updateSignalLevels(QualityStore store) {
        if (getView() == null) {
            return;
        }
        ImageView yourImageView = ButterKnife.findById(getView(), R.id.iv_signal_strength_you);
        ImageView othersImageView = ButterKnife.findById(getView(), R.id.iv_signal_strength_others);

        Double lastSignal = CoreMediator.getInstance().getLastSignal();
        if (lastSignal == null || lastSignal == -99d) {
            setLevel(yourImageView, 0f);
        } else {
            setLevel(yourImageView, lastSignal);
        }
        // When the array is present, it is expected to hold at least two elements.
        double[] coverage = store.getCoverage();

        if (coverage != null) {
            setLevel(othersImageView, coverage[1] * 100d);
        } else {
            setLevel(othersImageView, 0f);
        }
    }

    private void updateDataLevels(QualityStore store) {
        if (getView() == null) {
            return;
        }
        ImageView yourImageView = ButterKnife.findById(getView(), R.id.iv_data_connection_you);
        ImageView othersImageView = ButterKnife.findById(getView(), R.id.iv_data_connection_others);

        // Read from the NetPerformData singleton, not from the store passed in.
        Double dataCoverage = NetPerformData.getInstance().getDataCoverage();

        if (dataCoverage != null) {
            setLevel(yourImageView, dataCoverage);
        } else {
            setLevel(yourImageView, 0f);
        }
        double[] coverage = store.getData();

        if (coverage != null) {
            // Inverted compared with the signal case: a second element of 0.25 gives 100 - 25 =
            // 75.
            setLevel(othersImageView, 100d - coverage[1] * 100d);
        } else {
            setLevel(othersImageView, 0f);
        }
    }

    /**
     * The int cast truncates toward zero, so 42.9 becomes level 42.
     */
    private void setLevel(ImageView view, double level) {
        view.setImageLevel((int) level);
    }

    @Override
    public String getTitle() {
        return getTitleArgument();
    }

    /**
     * Builds the query from "legendoff=0". It adds lat and lon only when a location exists and
     * neither coordinate is exactly 0, and adds mcc and mnc when the cell location is valid. The
     * whole string is Base64-encoded, URL-safe and without line breaks, then appended after "?".
     * Because it always starts with legendoff, the "?" part is always added.
     */
    @Override
    public void onUrlReady(String baseUrl) {
        String language = "legendoff=" + "0";
        Location location = CoreMediator.getLastLocation();
        if (location != null) {
            double lat = location.getLatitude();
            double lon = location.getLongitude();
            if (lat != 0 && lon != 0) {
                language += "&lat=" + lat + "&lon=" + lon;
            }
        }

        CellLocation2 cellLocation = ConnectivityUtil.getCellLocation();
        if (cellLocation.isValid()) {
            language += "&mcc=" + cellLocation.getMcc() + "&mnc=" + cellLocation.getMnc();
        }

        String content = language;
        if (content.length() > 0) {
            content = "?" + Base64.encodeToString(content.getBytes(), Base64.URL_SAFE | Base64.NO_WRAP);
        }

        // Connectivity is checked again when the URL arrives. When offline, the progress bar is
        // hidden and a no-connection message is shown instead of loading.
        if (ConnectivityUtil.isOnline()) {
            if (webView != null) {
                webView.loadUrl(baseUrl + content);
            }
        } else {
            if (getView() != null) {
                progressBar.setVisibility(View.GONE);
                TextView errorTextView = ButterKnife.findById(getView(), R.id.tv_error);
                errorTextView.setVisibility(View.VISIBLE);
                errorTextView.setText(getResources().getString(R.string.coverage_no_internet_connection));
            }
        }
    }

    /**
     * Signal first, then data; each returns early once the view is gone.
     */
    private void updateAllLevels(QualityStore data) {
        updateSignalLevels(data);
        updateDataLevels(data);
    }

    /**
     * -1 marks a cleared level, distinct from the 0 shown for missing values.
     */
    private void clearLevels() {
        if (getView() != null) {
            ImageView signalYouImageView = ButterKnife.findById(getView(), R.id.iv_signal_strength_you);
            ImageView signalOthersImageView = ButterKnife.findById(getView(), R.id.iv_signal_strength_others);
            ImageView dataYouImageView = ButterKnife.findById(getView(), R.id.iv_data_connection_you);
            ImageView dataOthersImageView = ButterKnife.findById(getView(), R.id.iv_data_connection_others);
            setLevel(signalYouImageView, -1);
            setLevel(signalOthersImageView, -1);
            setLevel(dataYouImageView, -1);
            setLevel(dataOthersImageView, -1);
        }
    }

    /**
     * Pulls the current store rather than receiving it; a null store clears all four indicators.
     */
    public void onDataAvailable() {
        QualityStore qualityStore = MonitoringManager.getInstance().getQualityStore();
        if (qualityStore != null) {
            updateAllLevels(qualityStore);
        } else {
            clearLevels();
        }
    }

    /**
     * Mode changes do not affect this screen, so nothing happens here.
     */
    @Override
    public void onModeChanged(boolean extended) {
    }

    @Override
    public void onError() {
        clearLevels();
    }

    @Override
    public void onFailure() {
        clearLevels();
    }

    @Override
    public void onLoadStarted() {
        progressBar.setVisibility(View.VISIBLE);
    }

    @Override
    public void onLoadSucceeded() {
        progressBar.setVisibility(View.GONE);
    }

    /**
     * Also called directly by onStart when offline. It does nothing once the view is gone.
     */
    @Override
    public void onLoadFailed() {
        if (getView() != null) {
            getView().findViewById(R.id.tv_error).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Untyped responses are ignored; quality data is handled in onTypedResponse.
     */
    @Override
    public void onResponse(JSONObject response) {

    }

    @Override
    public void onTypedResponse(QualityStore response) {
        updateAllLevels(response);
    }
}
