/*
 * Shows the user's past tests, and on request other users' results, as clustered markers on a
 * Google map, with a details panel for the tapped test. onCreate creates the presenter, asks it to
 * load trips and requests the map asynchronously. onMapReady then builds two cluster managers, one
 * per result set, wires them to the map through two dispatchers and tells the presenter the view
 * is ready. The presenter calls back through showTrips, showCachedTrips, showTrip, showLocation
 * and setTripListener. Tapping a cluster zooms to it, tapping a marker asks the presenter for that
 * trip, and tapping the map hides both panels.
 */
package com.tm.activities;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.view.Menu;
import android.view.MenuItem;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterItem;
import com.google.maps.android.clustering.ClusterManager;
import com.evnedex.tmplus.R;
import com.tm.speedtest.HistoryMapContract;
import com.tm.speedtest.HistoryMapPresenter;
import com.tm.speedtest2.model.NetworkType;
import com.tm.util.NetworkFeedback;
import com.tm.util.TimeFormat;
import com.tm.util.TrafficFormat;
import com.tm.util.cluster.ColoredClusterRenderer;
import com.tm.util.cluster.MapClusterItem;
import com.tm.util.speedtest.SpeedTestServer;
import com.tm.util.speedtest.SpeedTestServerFetcher;
import com.tm.view.SpeedTestMapsInfoView;
import com.tm.view.VideoTestMapsInfoView;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Shows speed test results on a google maps view
 */
public class SpeedTestHistoryMapActivity extends TMActivity implements GoogleMap.OnMapClickListener,
        OnMapReadyCallback,
        HistoryMapContract.View {

    /**
     * GoogleMap accepts one marker click listener, so this forwards each click to every registered
     * listener in insertion order; the LinkedHashSet keeps that order and drops a listener passed
     * twice.
     */
    private static class MarkerClickDispatcher implements GoogleMap.OnMarkerClickListener {
        private Set<GoogleMap.OnMarkerClickListener> listeners = new LinkedHashSet<>();

        MarkerClickDispatcher(GoogleMap.OnMarkerClickListener... listeners) {
            Collections.addAll(this.listeners, listeners);
        }

        @Override
        public boolean onMarkerClick(Marker marker) {
            boolean result = false;
            for (GoogleMap.OnMarkerClickListener listener : listeners) {
                // The non-short-circuit |= calls every listener even after one returns true, and
                // the result is true if any of them handled the click.
                result |= listener.onMarkerClick(marker);
            }
            return result;
        }

    }

    /**
     * Forwards each camera change to both cluster managers, which use it to regroup markers when
     * the zoom changes.
     */
    private static class CameraChangeDispatcher implements GoogleMap.OnCameraChangeListener {
        final Set<GoogleMap.OnCameraChangeListener> listeners = new LinkedHashSet<>();

        CameraChangeDispatcher(GoogleMap.OnCameraChangeListener... listeners) {
            Collections.addAll(this.listeners, listeners);
        }

        @Override
        public void onCameraChange(@NonNull final CameraPosition cameraPosition) {
            for (GoogleMap.OnCameraChangeListener listener : listeners) {
                listener.onCameraChange(cameraPosition);
            }
        }
    }

    @BindView(R.id.miv_speed_test_details)
    SpeedTestMapsInfoView speedTestDetails;

    @BindView(R.id.miv_video_test_details)
    VideoTestMapsInfoView videoTestDetails;

    private HistoryMapContract.Presenter historyPresenter;
    /**
     * clusterManager holds the user's own results and otherClusterManager the others; both draw on
     * the same map with differently configured renderers.
     */
    private ClusterManager<MapClusterItem> clusterManager, otherClusterManager;
    /**
     * Own results are kept so onMapReady can add them when they arrive before the map.
     */
    private List<NetworkType> tests;
    /**
     * Decides which of the two menu toggles is visible.
     */
    private boolean showingOthers = false;
    private GoogleMap map;

    private final ClusterManager.OnClusterClickListener<MapClusterItem> clusterClickListener =
            new ClusterManager.OnClusterClickListener<MapClusterItem>() {
        @Override
        public boolean onClusterClick(@Nullable final Cluster<MapClusterItem> cluster) {
            // A null cluster is reported as not handled.
            if (cluster == null) {
                return false;
            }
            zoomToCluster(cluster.getItems());
            return true;
        }
    };

    /**
     * Declared with a raw listener type, so the item arrives as ClusterItem and is cast to
     * MapClusterItem.
     */
    private ClusterManager.OnClusterItemClickListener<MapClusterItem> clusterItemClickListener = new ClusterManager.OnClusterItemClickListener() {
        @Override
        public boolean onClusterItemClick(final ClusterItem clusterItem) {
            return handleItemClick((MapClusterItem) clusterItem);
        }

        public boolean handleItemClick(@Nullable final MapClusterItem clusterItem) {
            if (clusterItem == null) {
                return false;
            }
            // Returning true tells the cluster manager the tap was consumed.
            SpeedTestHistoryMapActivity.this.historyPresenter.onTripSelected(clusterItem.getStation());
            return true;
        }
    };

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_speed_test_history_map);
        ButterKnife.bind(this);
        // The presenter is created and asked to load before the map exists, so results can arrive
        // before onMapReady.
        historyPresenter = new HistoryMapPresenter(this);
        historyPresenter.onLoadTrips(true);
        showPlaybackStarted();
    }

    @Override
    protected void onResume() {
        super.onResume();
        refreshOnResume();
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.menu_speed_test_history_map, menu);
        menu.findItem(R.id.menu_map_my).setVisible(showingOthers); // 'my results' visible if 'others' are showing
        menu.findItem(R.id.menu_map_others).setVisible(!showingOthers); // 'others' visible if 'my results' are showing
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        if (item.getItemId() == R.id.menu_map_others) {
            // Others are requested from the presenter while own markers stay on the map, so both
            // sets show together.
            historyPresenter.onRefresh(false);
            showingOthers = true;
        } else if (item.getItemId() == R.id.menu_map_my) {
            // Going back to own results removes every marker and both managers' items before
            // reloading, so the other set disappears.
            map.clear();
            clusterManager.clearItems();
            otherClusterManager.clearItems();
            historyPresenter.onLoadTrips(false);
            showingOthers = false;
        } else {
            return super.onOptionsItemSelected(item);
        }
        // invalidateOptionsMenu rebuilds the menu, so onCreateOptionsMenu swaps the two toggles to
        // match showingOthers.
        speedTestDetails.hide();
        invalidateOptionsMenu();
        return true;
    }

    private void showPlaybackStarted() {
        // getMapAsync calls onMapReady once the map is available, and all setup that needs the map
        // runs there.
        final SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
        mapFragment.getMapAsync(this);
    }

    @Override
    public SectionHost.Section getSection() {
        return SectionHost.Section.SPEED;
    }

    @Override
    public void onMapReady(@Nullable final GoogleMap googleMap) {
        if (googleMap == null) {
            return;
        }
        map = googleMap;
        // Both managers share the map, but each has its own renderer, built with false for own and
        // true for other results.
        clusterManager = new ClusterManager<>(this, map);
        otherClusterManager = new ClusterManager<>(this, map);
        clusterManager.setRenderer(new ColoredClusterRenderer(this, map, clusterManager, false));
        otherClusterManager.setRenderer(new ColoredClusterRenderer(this, map, otherClusterManager, true));
        clusterManager.setOnClusterClickListener(clusterClickListener);
        otherClusterManager.setOnClusterClickListener(clusterClickListener);
        clusterManager.setOnClusterItemClickListener(clusterItemClickListener);
        otherClusterManager.setOnClusterItemClickListener(clusterItemClickListener);
        // The map takes one camera listener and one marker listener, so the dispatchers let both
        // managers receive these events.
        map.setOnCameraChangeListener(new CameraChangeDispatcher(clusterManager, otherClusterManager));
        map.setOnMarkerClickListener(new MarkerClickDispatcher(clusterManager, otherClusterManager));
        map.setOnMapClickListener(this);

        // The my-location layer is enabled only when fine location is already granted; no
        // permission is requested here.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            map.setMyLocationEnabled(true);
        }
        // Adds own results that arrived before the map was ready.
        if (tests != null) {
            addTests(tests, false);
        }
        // The presenter is told the view is ready only after the managers and listeners exist.
        historyPresenter.onViewReady();
    }

    private void addTests(@NonNull final List<NetworkType> tests, final boolean others) {
        // Without a map nothing is added; own results are added later from tests, but results
        // passed for the others set are not kept.
        if (map != null) {
            ClusterManager<MapClusterItem> clusterManager = others ? this.otherClusterManager : this.clusterManager;
            for (NetworkType test : tests) {
                clusterManager.addItem(new MapClusterItem(test, others));
            }
            // cluster() regroups the items just added so their markers appear.
            clusterManager.cluster();
        }
    }

    @Override
    public void showLocation(final double lat, final double lng) {
        // The camera zooms to at least 15 and never zooms out: at zoom 12 it goes to 15, at 17 it
        // stays at 17.
        final float currentZoom = map.getCameraPosition().zoom;
        map.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(lat, lng), Math.max(15, currentZoom)));
    }

    private void zoomToCluster(Collection<MapClusterItem> items) {
        final LatLngBounds.Builder builder = new LatLngBounds.Builder();
        for (MapClusterItem item : items) {
            builder.include(item.getPosition());
        }

        final LatLngBounds bounds = builder.build();
        // The bounds fit every item of the cluster, with 100 pixels of padding.
        map.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, 100));
    }

    @Override
    public void setTripListener(final SpeedTestServerFetcher.FetchError error) {
        String scanMessage = "";
        // Both listed errors map to the same message; any other value leaves the message empty,
        // and a snackbar is shown either way.
        switch (error) {
            case EXTRACTION_FAILED:
                scanMessage = getString(R.string.st_map_error);
                break;
            case CONNECTION_FAILED:
                scanMessage = getString(R.string.st_map_error);
                break;
            default:
                break;
        }
        showSnackbar(scanMessage);
    }

    private void showSnackbar(final String message) {
        speedTestDetails.hide();
        // The message is shown against the root view, after the speed panel is hidden.
        Snackbar.make(findViewById(R.id.root), message, Snackbar.LENGTH_LONG).show();
    }

    @Override
    public void showTrips(final List<NetworkType> tests) {
        this.tests = tests;
        addTests(this.tests, false);
    }

    @Override
    public void showCachedTrips(final List<NetworkType> tests) {
        // Others' results go to the second manager and are not stored.
        addTests(tests, true);
    }

    @Override
    public void showTrip(final NetworkType path) {
        // Only one panel shows at a time, because the panel of the other test type is hidden
        // first.
        if (path.isVideoTest()) {
            speedTestDetails.hide();
            showVideoDetails(path);
        } else {
            videoTestDetails.hide();
            showSpeedDetails(path);
        }
    }

    private void showVideoDetails(final NetworkType path) {
        videoTestDetails.setNetwork(NetworkFeedback.getNetworkLabel(path));
        videoTestDetails.setNetworkType(path);
        videoTestDetails.setTimestamp(TimeFormat.formatDateAndTime(path.getTimestamp()));
        videoTestDetails.setExperienceDrawable(NetworkFeedback.getExperienceIcon(this, path));
        videoTestDetails.setExperience(NetworkFeedback.getExperienceSummary(this, path));
        // Load time is cast to int, so fractions are dropped for both the icon lookup and the
        // one-decimal duration text.
        videoTestDetails.setLoadTimeDrawable(NetworkFeedback.getPingIcon(this, (int) path.getLoadTime(), path.getLoadTimeThreshold()));
        videoTestDetails.setLoadTime(TrafficFormat.formatDurationFixed(this, (int) path.getLoadTime(), 1));
        // Throughput is divided by 1000 before formatSpeed, so 2500 is passed as 2.5, while the
        // icon compares the undivided value with its threshold.
        final double throughput = path.getThroughput() / 1000.;
        videoTestDetails.setThroughput(TrafficFormat.formatSpeed(
                this, Double.valueOf(throughput), 2));
        videoTestDetails.setThroughputDrawable(NetworkFeedback.getThroughputIcon(this, path.getThroughput(), path.getThroughputThreshold()));
        videoTestDetails.show();
    }

    private void showSpeedDetails(final NetworkType path) {
        speedTestDetails.setNetwork(NetworkFeedback.getNetworkLabel(path));
        speedTestDetails.setNetworkType(path);
        // Results that are SpeedTestServer instances get a blue network circle, all others a
        // purple one.
        if (path instanceof SpeedTestServer) {
            speedTestDetails.setNetworkBackgroundDrawable(
                    getResources().getDrawable(R.drawable.circle_blue));
        } else {
            speedTestDetails.setNetworkBackgroundDrawable(
                    getResources().getDrawable(R.drawable.circle_purple));
        }
        speedTestDetails.setTimestamp(TimeFormat.formatDateAndTime(path.getTimestamp()));
        speedTestDetails.setDownloadSpeed(TrafficFormat.formatBytes(this, path.getDownloadSpeed(), 2));
        speedTestDetails.setDownloadSpeedDrawable(NetworkFeedback.getDownloadIcon(this, path.getDownloadSpeed(), path.getDownloadThreshold()));
        speedTestDetails.setUploadSpeed(TrafficFormat.formatBytes(this, path.getUploadSpeed(), 2));
        speedTestDetails.setUploadSpeedDrawable(NetworkFeedback.getDownloadIcon(this, path.getUploadSpeed(), path.getUploadThreshold()));
        speedTestDetails.setPing(TrafficFormat.formatMillis(this, path.getPing()));
        speedTestDetails.setPingDrawable(NetworkFeedback.getPingIcon(this, (int) path.getPing(), path.getPingThreshold()));
        speedTestDetails.show();
    }

    @Override
    public void onMapClick(final LatLng latLng) {
        // Both panels are null-checked because unbinding sets these fields to null.
        if (speedTestDetails != null) {
            speedTestDetails.hide();
        }
        if (videoTestDetails != null) {
            videoTestDetails.hide();
        }
    }
}
