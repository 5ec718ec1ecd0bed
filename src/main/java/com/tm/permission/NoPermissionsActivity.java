/*
 * Shows the screen for when required permissions are missing. Its two buttons open the app's
 * system settings page or close the app. Each time the screen becomes visible it checks the
 * permissions again and moves on once they are all granted.
 */
package com.tm.permission;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import butterknife.ButterKnife;
import butterknife.OnClick;

import com.evnedex.tmplus.R;
import com.tm.activities.UsageActivity;
import com.tm.util.ThemeManager;
import com.ixvoza.netperform.NetPerformContext;

/**
 * Activity controlling view showing missed permissions.
 */
public class NoPermissionsActivity extends AppCompatActivity
{

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // The theme is applied before super.onCreate so that the views inflated afterwards pick it
        // up.
        ThemeManager.applyTheme(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_nopermissions);
        ButterKnife.bind(this);
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        // onStart also runs when the user comes back from the settings page, so permissions
        // granted there are noticed at that point.
        if (NetPerformContext.Permissions.hasRequiredPermissionsGranted())
        {
            openNextScreen();
            finish();
        }
    }

    @OnClick(R.id.btn_permissions_continue)
    public void showSystemSettings(View view)
    {
        // NEW_TASK opens the settings page in its own task, separate from this activity's stack.
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", getPackageName(), null));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    @OnClick(R.id.btn_permissions_refuse)
    public void exitApp(View view)
    {
        // Finishes this activity and the activities below it in the task that share its affinity.
        ActivityCompat.finishAffinity(this);
    }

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
    }

}
