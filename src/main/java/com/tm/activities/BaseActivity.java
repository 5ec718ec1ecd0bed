package com.tm.activities;

import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

/**
 * Base of the newer generation's screens: an AppCompat activity that names its section.
 */
public abstract class BaseActivity extends AppCompatActivity implements ScreenTypeProvider {

    /**
     * The screens look up the views of the layout they have set and take them as there, as the
     * SDK's android.jar lets them (it shows no nullability); Android 15's classes, which the build
     * compiles against, mark the lookup nullable.
     */
    @SuppressWarnings("TypeParameterUnusedInFormals")
    @NonNull
    @Override
    public <T extends View> T findViewById(int id) {
        return super.findViewById(id);
    }
}
