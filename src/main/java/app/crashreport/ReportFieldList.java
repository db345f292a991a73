/*
 * Fixes, in one order, the ACRA report fields to collect, and derives a hyphen-prefixed flag
 * string from the IS_SILENT field.
 */
package app.crashreport;

import java.util.List;

import java.util.Arrays;

import org.acra.ReportField;

public abstract class ReportFieldList {
	/**
	 * Arrays.asList returns a fixed-size list backed by an array: set works, but add or remove
	 * throws UnsupportedOperationException.
	 */
	public static final List reportFields = Arrays.asList(ReportField.REPORT_ID, ReportField.APP_VERSION_CODE, ReportField.APP_VERSION_NAME, ReportField.PACKAGE_NAME, ReportField.FILE_PATH, ReportField.PHONE_MODEL, ReportField.BRAND, ReportField.PRODUCT, ReportField.ANDROID_VERSION, ReportField.BUILD, ReportField.TOTAL_MEM_SIZE, ReportField.AVAILABLE_MEM_SIZE, ReportField.BUILD_CONFIG, ReportField.CUSTOM_DATA, ReportField.IS_SILENT, ReportField.STACK_TRACE, ReportField.INITIAL_CONFIGURATION, ReportField.CRASH_CONFIGURATION, ReportField.DISPLAY, ReportField.USER_COMMENT, ReportField.USER_EMAIL, ReportField.USER_APP_START_DATE, ReportField.USER_CRASH_DATE, ReportField.DUMPSYS_MEMINFO, ReportField.LOGCAT, ReportField.INSTALLATION_ID, ReportField.DEVICE_FEATURES, ReportField.ENVIRONMENT, ReportField.SHARED_PREFERENCES);
	/**
	 * Built from the string form of the IS_SILENT constant with a leading hyphen.
	 */
	public static final String silentFlag = ("-" + ReportField.IS_SILENT);
}
