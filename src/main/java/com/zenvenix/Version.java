package com.zenvenix;

/**
 * <code>Version</code> records the build number of this incarnation of ODI.
 */

public final class Version {

	/**
	 * Major version number.
	 */
	static final short MAJOR_VERSION = 1;

	/**
	 * Minor version number.
	 */
	static final byte MINOR_VERSION = 0;

	/**
	 * Build number of this release.
	 */
	static final int BUILD_NUMBER = 110;

	/**
	 * String that describes the product.
	 */
	static final String PRODUCT_NAME = "PSE";

	/**
	 * String that describes the release.
	 */
	static String RELEASE_NAME = "1.0.5";

	/**
	 * Print the current version on the console.
	 */
	public static void main(String[] args) {
		// The short is widened to int and printed in decimal.
		System.out.println("MAJOR_VERSION=" + Integer.toString(MAJOR_VERSION));
		// ".5" is appended to the minor number, so this prints "MINOR_VERSION=0.5".
		System.out.println("MINOR_VERSION=" + Integer.toString(MINOR_VERSION) + ".5");
		System.out.println("BUILD_NUMBER=" + Integer.toString(BUILD_NUMBER));
	}

	/**
	 * Return a string describing the version of this version of ODI.
	 */
	public static String getVersionText() {
		// With the current values this returns "Release 1.0.5 Build Number 110". RELEASE_NAME is
		// not final, so a change made within the package shows here.
		return "Release " + RELEASE_NAME + " Build Number " + Version.BUILD_NUMBER;
	}

	/**
	 * Return the name of the product.
	 */
	public static String getProductName() {
		return Version.PRODUCT_NAME;
	}
}
