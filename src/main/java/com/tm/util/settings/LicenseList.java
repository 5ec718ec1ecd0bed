/*
 * Lists the third-party libraries shown as license entries, in the order they are added. Each
 * entry is built through one shared builder: libraries under Apache 2.0 get empty text, and
 * libraries under any other license carry the name of their license text file.
 */
package com.tm.util.settings;

import com.tm.ui.LicenseEntry;

import java.util.ArrayList;
import java.util.List;

public class LicenseList {
    /**
     * Shared by both create methods. Each call sets name, type and text before build, so no field
     * keeps a value from the previous entry.
     */
    private static final LicenseEntry.Builder licenseBuilder = new LicenseEntry.Builder();

    public static List<LicenseEntry> getLicenses() {
        List<LicenseEntry> licenseList = new ArrayList<>();
        licenseList.add(createLicense("Android v7 appcompat library"));
        licenseList.add(createLicense("Android v7 recyclerview library"));
        licenseList.add(createLicense("Android v4 support library"));
        licenseList.add(createLicense("Android v7 cardview library"));
        licenseList.add(createLicense("Android v7 gridlayout library"));
        licenseList.add(createLicense("Android v14 Preference Support Library"));
        licenseList.add(createLicense("Android Design Support Library"));
        licenseList.add(createLicense("Android v7 palette library"));
        licenseList.add(createLicense("Butter Knife"));
        // OTHER entries store the license file name in the text field.
        licenseList.add(createLicenseWithFile("recyclerview-multiselect", "mit_recyclerview-multiselect.txt"));
        licenseList.add(createLicenseWithFile("Flipboard Bottomsheet", "flipboard_bottomsheet.txt"));
        licenseList.add(createLicense("MPAndroidChart"));
        licenseList.add(createLicense("android-times-square"));
        licenseList.add(createLicenseWithFile("Glide", "glide_license.txt"));

        return licenseList;
    }

    /**
     * Apache 2.0 entries carry no text of their own.
     */
    private static LicenseEntry createLicense(String name) {
        return licenseBuilder.setName(name)
                .setLicenseType(LicenseEntry.LicenseType.APACHE2_0)
                .setText("")
                .build();
    }

    private static LicenseEntry createLicenseWithFile(String name, String fileName) {
        return licenseBuilder.setName(name)
                .setLicenseType(LicenseEntry.LicenseType.OTHER)
                .setText(fileName)
                .build();
    }

}
