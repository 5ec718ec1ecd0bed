/*
 * Callback reporting a selected license by its title and a second string.
 */
package com.tm.fragments;

public interface LicenseSelectListener {
    void onLicenseSelected(String title, String fileName);
}
