package com.tm.permission;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;

import com.tm.PreferenceStore;
import com.tm.TMApp;

import java.util.List;

/**
 * Abstract class for activity that reads state of permissions and routes user
 * to the permission screens when required permissions are missing.
 */
public abstract class PermissionHandlingActivity extends AppCompatActivity
{
    /**
     * Created in onCreate; hasPermissions and checkAndRoute must not run before it.
     */
    private PermissionCheck permissionManager;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        permissionManager = ((TMApp) getApplication()).createPermissionManager();
    }

    /**
     * @return true in case application permissions group
     * contains all platform specific permissions
     * required for opening next screen
     */
    protected boolean hasPermissions()
    {
        return permissionManager.hasRequiredPermissions(this);
    }

    /**
     * Method routes user to the next permission screen.
     * Routing occurs only if required permissions are missing.
     * <p>
     * 1. In case it's first start or a rationale can be shown for a missing permission,
     * it routes to the runtime permissions activity.
     * 2. Otherwise route to no-permissions screen, which points the user
     * to the system settings.
     */
    protected void checkAndRoute()
    {
        if (hasPermissions())
        {
            return;
        }

        // On the first start, the runtime permissions screen is always chosen.
        boolean showInitialPermissionScreen = true;

        // check permissions and - if missing - transfer to permissions handling activities
        List<String> permissions = permissionManager.listMissingPermissions(this);
        boolean firstStart = PreferenceStore.getFirstAppStart();

        // After the first start, a missing permission with no rationale to show leads to the
        // settings route. With no rationale for any missing permission, including an empty list,
        // NoPermissionsActivity opens.
        if (!firstStart)
        {
            // runtime screen only if a rationale can still be shown for one of the permissions
            showInitialPermissionScreen = false;
            for (String permission : permissions)
            {
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission))
                {
                    showInitialPermissionScreen = true;
                    break;
                }
            }
        }

        // Both routes finish this activity, so it does not stay behind the permission screens.
        if (showInitialPermissionScreen)
        {
            showPlaybackStarted();
            finish();
        }
        else
        {
            showTransferDone();
            finish();
        }
    }

    /**
     * Open activity for runtime permissions
     */
    private void showPlaybackStarted()
    {
        startActivity(new Intent(this, RuntimePermissionsActivity.class));
    }

    /**
     * Open no-permissions activity
     */
    private void showTransferDone()
    {
        startActivity(new Intent(this, NoPermissionsActivity.class));
    }
}
