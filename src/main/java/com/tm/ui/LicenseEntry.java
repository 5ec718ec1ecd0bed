/*
 * Describes one license entry, built through the nested Builder, whose text defaults to an empty
 * string.
 */
package com.tm.ui;

public class LicenseEntry {

	private LicenseType licenseType;
	private String name;
	private String text;

	public LicenseEntry(LicenseType licenseType, String name, String text) {
		this.licenseType = licenseType;
		this.name = name;
		this.text = text;
	}

	public String getName() {
		return this.name;
	}

	public String getLicenseText() {
		// For APACHE2_0 the stored text is ignored and a fixed file name is returned instead;
		// OTHER returns the stored text.
		switch (licenseType) {
			case APACHE2_0:
				return "apache2_0.txt";
			case OTHER:
			default:
				return this.text;
		}
	}

	public static class Builder {
		private LicenseType licenseType;
		private String name;
		private String text = "";

		public Builder setLicenseType(LicenseType licenseType) {
			this.licenseType = licenseType;
			return this;
		}

		public Builder setName(String name) {
			this.name = name;
			return this;
		}

		public Builder setText(String text) {
			this.text = text;
			return this;
		}

		public LicenseEntry build() {
			return new LicenseEntry(licenseType, name, text);
		}
	}

	public enum LicenseType {
		APACHE2_0,
		OTHER
	}
}
