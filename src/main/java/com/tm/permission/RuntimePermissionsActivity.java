package com.tm.permission;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.LinearLayout;

import butterknife.ButterKnife;
import butterknife.OnClick;

import com.evnedex.tmplus.R;
import com.tm.AppContext;
import com.tm.PreferenceStore;
import com.tm.TMApp;
import com.tm.activities.UsageActivity;
import com.tm.util.ThemeManager;
import com.ixvoza.netperform.NetPerformContext;

import java.util.List;

/**
 * Application UI for runtime permissions.
 * After opening this activity, user is presented by overview of all required runtime permissions.
 * After user attempts to continue and triggers permission popup windows,
 * the next screen is chosen based on the permission callback.
 */
public class RuntimePermissionsActivity extends AppCompatActivity implements ActivityCompat.OnRequestPermissionsResultCallback
{

    private PermissionCheck permissionManager;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        ThemeManager.applyTheme(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_permissions_runtime);
        ButterKnife.bind(this);
        // Must be set before any click, since grantPermissions and the result callback use it.
        permissionManager = ((TMApp) getApplication()).createPermissionManager();

        if ("tmplus".equals("tmplus"))
        {
            LinearLayout layout = ButterKnife.findById(this, R.id.container_tmplus_sms);
            layout.setVisibility(View.VISIBLE);
        }

    }

    /**
     * OnClick method, triggered by internal Button
     * Used for asking runtime permissions
     *
     * @param view current view
     */
    @OnClick(R.id.btn_grant_permissions)
    public void grantPermissions(View view)
    {
        // Started before the permission request is made.
        NetPerformContext.start(AppContext.getInstance());

        List<String> permissions = permissionManager.listMissingPermissions(this);
        // With nothing missing there is no dialog, so the next screen opens at once.
        if (permissions.size() > 0)
        {
            // Request code 111 must match the check in onRequestPermissionsResult.
            ActivityCompat.requestPermissions(this, permissions.toArray(new String[permissions.size()]), 111);
        }
        else
        {
            openNextScreen();
        }
    }

    /**
     * Runtime permissions callback receiver.
     * After receiving Runtime permissions (callback arrived for requested permissions),
     * this method detects if all required permissions have been granted
     * and opens the next screen
     *
     * @param requestCode  provided callback identifier
     * @param permissions  which are checked
     * @param grantResults which were received by each permission in array
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults)
    {
        if (requestCode == 111)
        {
            // Rechecks the full required set instead of grantResults, so permissions granted
            // earlier also count.
            if (permissionManager.hasRequiredPermissions(this))
            {
                openNextScreen();
            }
            else
            {
                // Only the first missing permission is tested. No rationale for it leads to the
                // settings screen; otherwise a snackbar shows and the user stays here to retry.
                if (!ActivityCompat.shouldShowRequestPermissionRationale(this, permissionManager.listMissingPermissions(this).get(0)))
                {
                    openNoPermissions();
                }
                else
                {
                    String s = getString(R.string.runtime_permissions_denied_snackbar);
                    showSnackbar(s);
                }
            }
            // Set after any result for 111, so checkAndRoute then routes by rationale instead of
            // always opening this screen.
            PreferenceStore.setFirstAppStart(false);
        }
    }

    /**
     * After granting permissions, open the next screen based on Usage Access result
     *
     * @see UsageAccessPermissionActivity for more information on usage access permission screen
     * @see UsageAccessLauncher for helper class to check, whether app has usage access permission
     */
    private void openNextScreen()
    {
        if (!UsageAccessLauncher.isUsageAccessGranted())
        {
            startActivity(new Intent(this, UsageAccessPermissionActivity.class));
        }
        else
        {
            startActivity(new Intent(this, UsageActivity.class));
        }
        // Finishes whichever screen was opened, keeping this one out of the back stack.
        finish();
    }

    private void openNoPermissions()
    {
        startActivity(new Intent(this, NoPermissionsActivity.class));
        finish();
    }

    /**
     * Show Snackbar notification
     *
     * @param message - string to show in the snackbar
     */
    private void showSnackbar(String message)
    {
        Snackbar.make(findViewById(R.id.root), message, Snackbar.LENGTH_LONG).show();
    }

}
