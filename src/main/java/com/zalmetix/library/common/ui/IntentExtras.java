package com.zalmetix.library.common.ui;

import android.content.Intent;
import android.os.Bundle;

import com.zalmetix.library.common.adapter.MultiSelectAdapter;

/**
 * Every key is a fixed string shared by put and get pairs; two values of the same kind in one
 * bundle overwrite each other.
 */
public class IntentExtras {


	public static void putStringValue(Bundle bundle, String id) {
		bundle.putString("string", id);
	}

	public static String getStringValue(Bundle bundle) {
		return bundle.getString("string");
	}

	public static Bundle createStringBundle(String value) {
		Bundle bundle = new Bundle();
		putStringValue(bundle, value);
		return bundle;
	}


	public static void putIntValue(Bundle bundle, int value) {
		bundle.putInt("int", value);
	}
	
	/**
	 * Missing keys read as 0 or false, indistinguishable from stored zeros.
	 */
	public static int getIntValue(Bundle bundle) {
		return bundle.getInt("int");
	}


	public static Bundle createIntBundle(int value) {
		Bundle bundle = new Bundle();
		putIntValue(bundle, value);
		return bundle;
	}
	
	public static void putIntArrayValue(Bundle bundle, int[] value) {
		bundle.putIntArray("intArray", value);
	}
	
	public static int[] getIntArrayValue(Bundle bundle) {
		return bundle.getIntArray("intArray");
	}


	/**
	 * Returns the bundle, unlike the other setters, so calls can be chained.
	 */
	public static Bundle putBooleanValue(Bundle bundle, boolean b) {
		bundle.putBoolean("boolean", b);
		return bundle;
	}
	
	public static boolean getBooleanValue(Bundle bundle) {
		return bundle.getBoolean("boolean");
	}
	
	public static void putAction(Bundle bundle, String value){
		bundle.putString("action", value);
	}
	
	public static String getActionValue(Bundle bundle){
		return bundle.getString("action");
	}

	public static String getActivityValue(Bundle bundle){
		return bundle.getString("activity");
	}
	

	public static void putActivity(Bundle bundle, String value){
		bundle.putString("activity", value);
	}

	public static int getColumnInfo(Bundle bundle){
		return bundle.getInt("BUNDLE_COLUMN_INFORMATION");
	}
	
	public static void putColumnInfo(Bundle bundle, int value){
		bundle.putInt("BUNDLE_COLUMN_INFORMATION", value);
	}

	
	public static Bundle createActionBundle(String value){
		Bundle bundle = new Bundle();
		putAction(bundle, value);
		return bundle;
	}
	
	public static void putRestart(Bundle bundle, boolean b){
		bundle.putBoolean("restart", b);
	}
	
	public static boolean getRestartValue(Bundle bundle){
		return bundle.getBoolean("restart");
	}
	
	public static void putNewChatFlag(Bundle bundle, boolean b){
		bundle.putBoolean("newChatFlag", b);
	}
	
	public static boolean getNewChatFlag(Bundle bundle){
		return bundle.getBoolean("newChatFlag");
	}
	
	public static void putMultiSelectActive(Bundle bundle, MultiSelectAdapter adapter) {
		// A null adapter or bundle leaves the bundle untouched, so getMultiSelectActive reads
		// false.
		if (adapter != null && bundle != null) {
			bundle.putBoolean("MultiSelectActive", adapter.isMultiSelectEnabled());
		}
	}
	
	public static boolean getMultiSelectActive(Bundle bundle) {
		return bundle.getBoolean("MultiSelectActive");
	}

	public static String getStringValue(Intent intent) {
		// Throws if the intent has no extras, since getExtras then returns null.
		return getStringValue(intent.getExtras());
	}

	public static Intent createStringIntent(String value) {
		Intent intent = new Intent();
		intent.putExtras(createStringBundle(value));
		return intent;
	}

	public static int getIntValue(Intent intent) {
		return getIntValue(intent.getExtras());
	}

	public static Intent createIntIntent(int value) {
		Intent intent = new Intent();
		intent.putExtras(createIntBundle(value));
		return intent;
	}

	public static Bundle getSavedInstanceState(Bundle args) {
		return args.getBundle("savedInstanceState");
	}
	
}
