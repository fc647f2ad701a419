package org.un.mobile.news;

@SuppressWarnings("javadoc")
public final class BuildConfig {
	public static final boolean DEBUG = false;
	public static final String APPLICATION_ID = "org.un.mobile.news";
	public static final String BUILD_TYPE = "release";
	public static final int VERSION_CODE = 231;
	public static final String VERSION_NAME = "6.3.17";
}
