package com.tm.vendor;

/**
 * Vendor apps on the device that affect background work (e.g. a manufacturer's battery manager).
 */
public final class Vendor {

    private Vendor() {
    }

    public enum VendorApp {
        SAMSUNG_SMART_MANAGER("com.samsung.android.sm");

        private final String packageName;

        VendorApp(String packageName) {
            this.packageName = packageName;
        }

        public String getPackageName() {
            return packageName;
        }
    }

    /**
     * One vendor app found installed on the device.
     */
    public static class VendorEntry {
        private final VendorApp vendorApp;

        public VendorEntry(VendorApp vendorApp) {
            this.vendorApp = vendorApp;
        }

        public VendorApp getVendorApp() {
            return vendorApp;
        }
    }
}
