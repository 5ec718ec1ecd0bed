/*
 * Holds a menu row's title, subtitle, summary, optional icon resource and the Intent to start,
 * built directly or through the nested Builder.
 */
package com.tm.ui;

import android.content.Intent;
import android.support.annotation.DrawableRes;

public class MenuItem2 {
    String title;
    String subtitle;
    String summary;
    /**
     * Boxed, so it can be null; the Builder leaves it null unless setIconRes is called.
     */
    Integer iconRes;
    Intent intent;

    public MenuItem2(String title, String subtitle, String summary, Integer iconRes, Intent intent) {
        this.title = title;
        this.subtitle = subtitle;
        this.summary = summary;
        this.iconRes = iconRes;
        this.intent = intent;
    }

    public String getTitle() {
        return title;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public Integer getIconRes() {
        return iconRes;
    }

    /**
     * The stored Intent itself is returned, so changes to it show in the item.
     */
    public Intent getIntent() {
        return intent;
    }

    public String getSummary() {
        return summary;
    }

    public static class Builder {
        private String title;
        private String subtitle;
        private String summary;
        private Integer iconRes;
        private Intent intent;

        public Builder setTitle(String stringId) {
            this.title = stringId;
            return this;
        }

        public Builder setSubtitle(String stringId) {
            this.subtitle = stringId;
            return this;
        }

        public Builder setIconRes(@DrawableRes Integer iconRes) {
            this.iconRes = iconRes;
            return this;
        }

        public Builder setIntent(Intent intent) {
            this.intent = intent;
            return this;
        }

        /**
         * Fields not set on the Builder reach the item as null.
         */
        public MenuItem2 build() {
            return new MenuItem2(title, subtitle, summary, iconRes, intent);
        }
    }
}
