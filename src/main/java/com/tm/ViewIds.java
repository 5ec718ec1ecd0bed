package com.tm;

import com.evnedex.tmplus.R;

/**
 * View ids of the newer generation's coverage map screen (coverage/CoverageActivity), held under
 * the names it uses.
 */
public final class ViewIds {

    public static final int mpb_loader = R.id.mpb_loader;
    public static final int tv_error = R.id.tv_error;
    public static final int wv_map = R.id.wv_map;

    private ViewIds() {
    }
}
