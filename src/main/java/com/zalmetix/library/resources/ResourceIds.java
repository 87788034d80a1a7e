/*
 * Pins integer resource ids for shared strings and bools as literals instead of references to a
 * generated R class, so nothing here changes when the resources are renumbered. Most fields are
 * compile-time constants; the few assigned in static blocks are not.
 */
package com.zalmetix.library.resources;

/**
 * Holds resource ids of shared strings and bools.
 */
public final class ResourceIds
{
	public static final class StringIds
	{
		/**
		 * These are left blank here and assigned in the static block below, which makes them
		 * non-constant. Other classes read them at run time rather than having the number copied
		 * into their own code.
		 */
		public static final int oemName;
		public static final int productName;
		public static final int productVersion;
		
		/**
		 * Initialised at declaration, so this field and the ones below are compile-time constants.
		 * Code that uses them keeps the old number until it is recompiled.
		 */
		public static final int status_bar_notification_info_overflow = 2131493459;
		
		public static final int common_google_play_services_enable_button = 2131493106;
		public static final int common_google_play_services_enable_text = 2131493107;
		public static final int common_google_play_services_enable_title = 2131493108;
		public static final int common_google_play_services_install_button = 2131493109;
		public static final int common_google_play_services_install_text = 2131493110;
		public static final int common_google_play_services_install_title = 2131493111;
		public static final int common_google_play_services_notification_channel_name = 2131493112;
		public static final int common_google_play_services_notification_ticker = 2131493113;
		public static final int common_google_play_services_unknown_issue = 2131493114;
		public static final int common_google_play_services_unsupported_text = 2131493115;
		public static final int common_google_play_services_update_button = 2131493116;
		public static final int common_google_play_services_update_text = 2131493117;
		public static final int common_google_play_services_update_title = 2131493118;
		public static final int common_google_play_services_updating_text = 2131493119;
		public static final int common_google_play_services_wear_update_text = 2131493120;
		public static final int common_open_on_phone = 2131493121;
		public static final int common_signin_button_text = 2131493122;
		public static final int common_signin_button_text_long = 2131493123;
		public static final int internalName = 2131493180;

		static
		{
			oemName = 2131493386;
			productName = 2131493410;
			productVersion = 2131493411;
		}
	}

	public static final class BoolIds
	{
		public static final int isTablet;
		
		public static final int abc_action_bar_embed_tabs = 2130968576;

		static
		{
			isTablet = 2130968579;
		}
	}
}
