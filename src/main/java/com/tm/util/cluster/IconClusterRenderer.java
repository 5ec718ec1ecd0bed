/*
 * Draws cluster markers as a colored circle with a translucent white ring and the cluster text
 * centered inside. The constructor builds one IconGenerator with a padded square text view and a
 * layered background. onBeforeClusterRendered recolors the shared circle through getColor and
 * renders a bitmap once per bucket, caching it so that later clusters in the same bucket reuse it.
 * Subclasses change the palette by overriding getColor.
 */
package com.tm.util.cluster;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.util.SparseArray;
import android.view.ViewGroup;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterItem;
import com.google.maps.android.clustering.ClusterManager;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;
import com.google.maps.android.ui.IconGenerator;
import com.google.maps.android.ui.SquareTextView;
import com.evnedex.tmplus.R;

public class IconClusterRenderer<T extends ClusterItem> extends DefaultClusterRenderer<T> {

    private final IconGenerator mIconGenerator;
    /**
     * Set by makeClusterBackground during construction; its paint is changed before each new icon
     * is generated.
     */
    private ShapeDrawable mColoredCircleBackground;
    private final float mDensity;
    /**
     * Bitmaps are keyed by bucket, so a change to getColor's result does not affect icons that are
     * already cached.
     */
    private SparseArray<Bitmap> mIcons = new SparseArray<>();

    public IconClusterRenderer(Context context, GoogleMap map, ClusterManager<T> clusterManager) {
        super(context, map, clusterManager);

        // Density must be read before the helper methods below, which scale sizes by it.
        mDensity = context.getResources().getDisplayMetrics().density;
        mIconGenerator = new IconGenerator(context);
        mIconGenerator.setContentView(makeSquareTextView(context));
        mIconGenerator.setTextAppearance(R.style.ClusterIcon_TextAppearance);
        mIconGenerator.setBackground(makeClusterBackground());
    }

    @Override
    protected void onBeforeClusterRendered(Cluster<T> cluster, MarkerOptions markerOptions) {
        // Icons are cached per bucket.
        int bucket = getBucket(cluster);
        Bitmap icon = mIcons.get(bucket);
        if (icon == null) {
            // The circle is part of the generator's background, so its color must be set before
            // makeIcon draws the bitmap.
            mColoredCircleBackground.getPaint().setColor(getColor(bucket));
            icon = mIconGenerator.makeIcon(getClusterText(bucket));
            mIcons.put(bucket, icon);
        }
        BitmapDescriptor descriptor = BitmapDescriptorFactory.fromBitmap(icon);
        markerOptions.icon(descriptor);
    }

    /**
     * Create the cluster background.
     * @return Layer drawable.
     */
    private LayerDrawable makeClusterBackground() {
        mColoredCircleBackground = new ShapeDrawable(new OvalShape());

        ShapeDrawable outline = new ShapeDrawable(new OvalShape());
        outline.getPaint().setColor(0x80ffffff); // Transparent white.

        LayerDrawable background = new LayerDrawable(new Drawable[]{outline, mColoredCircleBackground});

        // An inset of 3 dp per side, e.g. 6 px at density 2, lets the outline layer show as a ring
        // around the colored circle.
        int strokeWidth = (int) (mDensity * 3);
        background.setLayerInset(1, strokeWidth, strokeWidth, strokeWidth, strokeWidth); // Border.

        return background;
    }

    /**
     * Create the square text view.
     * @param context Current context.
     * @return Text view.
     */
    private SquareTextView makeSquareTextView(Context context) {

        SquareTextView squareTextView = new SquareTextView(context);

        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        squareTextView.setLayoutParams(layoutParams);

        squareTextView.setId(android.support.v4.R.id.text);

        // Padding of 12 dp on every side, e.g. 24 px at density 2, sets the space around the text.
        int padding = (int) (12 * mDensity);

        squareTextView.setPadding(padding, padding, padding, padding);

        return squareTextView;

    }



}
