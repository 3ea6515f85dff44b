/*
 * Sends custom analytics events through the Crashlytics Answers singleton, each with zero, one or
 * two string attributes attached to the named event. Each method catches any Exception and drops
 * it, so an analytics failure does not propagate to the caller.
 */
package com.quarevik.businessontapp.fabric;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;

public class FAM {

	/**
	 * The event name is fixed as "ActivityViewed", and the given value goes into its single
	 * "Activity" attribute.
	 */
	public static void logActivityViewed(String activity) {
		try {

			Answers.getInstance().logCustom(
					new CustomEvent("ActivityViewed").putCustomAttribute(
							"Activity", activity));
		} catch (Exception e) {

		}
	}

	public static void logCustom(String tag) {
		try {
			Answers.getInstance().logCustom(new CustomEvent(tag));
		} catch (Exception e) {

		}
	}

	public static void logCustom(String tag, String action1key, String action1) {
		try {
			Answers.getInstance().logCustom(
					new CustomEvent(tag).putCustomAttribute(action1key,
							action1));
		} catch (Exception e) {

		}
	}

	public static void logCustom(String tag, String action1key,
			String action1value, String action2key, String action2) {
		try {
			Answers.getInstance().logCustom(
					new CustomEvent(tag)
							.putCustomAttribute(action1key, action1value)
							.putCustomAttribute(action2key, action2));
		} catch (Exception e) {

		}
	}

}
