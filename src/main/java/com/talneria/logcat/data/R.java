package com.talneria.logcat.data;

import android.content.Context;

public class R {

	public static Context context;
	
	public static int getDrawableId(String resourceName) {
		if (context == null) {
		return -1;
		}
		
		return context.getResources().getIdentifier(resourceName, 
				"drawable", context.getPackageName());
	}

	public static int getColorId(String resourceName) {
		
		if (context == null) {
			return -1;
		}
		
		return context.getResources().getIdentifier(resourceName,
				"color", context.getPackageName());
			
	}
	
	public static int getStringId(String resourceName) {
		
		if (context == null) {
			return -1;
		}
		
		return context.getResources().getIdentifier(resourceName, 
				"string", context.getPackageName());
	}
	
	public static int getArrayId(String resourceName) {
		if (context == null) {
			return -1;
		}
		
		return context.getResources().getIdentifier(resourceName,
				"array", context.getPackageName());
	}
	
	public static int getDimenId(String resourceName) {
		if (context == null) {
			return -1;
		}
		
		return context.getResources().getIdentifier(resourceName,
				"dimen", context.getPackageName());
	}
	
	public static int getXmlId(String resourceName) {
		if (context == null) {
			return -1;
		}
		
		return context.getResources().getIdentifier(resourceName,
				"xml", context.getPackageName());
	}
	
	public static int getLayoutId(String resourceName) {
		if (context == null) {
			return -1;
		}
		
		return context.getResources().getIdentifier(resourceName,
				"layout", context.getPackageName());
	}

	public static int getId(String resourceName) {
		if (context == null) {
			return -1;
		}
		
		return context.getResources().getIdentifier(resourceName,
				"id", context.getPackageName());
	}
	
	public interface string {
		public static final String settings = "zlog_settings";
		public static final String send_as_attachment = "zlog_send_as_attachment";
		public static final String send_as_text = "zlog_send_as_text";
		public static final String copy_to_clipboard = "zlog_copy_to_clipboard";
		public static final String log_saved = "zlog_log_saved";
		public static final String save_as = "zlog_save_as";
		public static final String enter_filename = "zlog_enter_filename";
		public static final String enter_good_filename = "zlog_enter_good_filename";
		public static final String unable_to_save_log = "zlog_unable_to_save_log";
		public static final String dialog_compiling_log = "zlog_dialog_compiling_log";
		public static final String dialog_please_wait = "zlog_dialog_please_wait";
		public static final String save_log = "zlog_save_log";
		public static final String as_attachment = "zlog_as_attachment";
		public static final String as_text = "zlog_as_text";
		public static final String toast_log_truncated = "zlog_toast_log_truncated";
		public static final String copied_to_clipboard = "zlog_copied_to_clipboard";
		public static final String open_log = "zlog_open_log";
		public static final String sd_card_not_found = "zlog_sd_card_not_found";
		public static final String add_filter = "zlog_add_filter";
		public static final String filter_choice = "zlog_filter_choice";
		public static final String title_filters = "zlog_title_filters";
		public static final String log_cleared = "zlog_log_cleared";
		public static final String send_log_title = "zlog_send_log_title";
		public static final String subject_log_report = "zlog_subject_log_report";
		public static final String play_log = "zlog_play_log";
		public static final String delete_saved_log = "zlog_delete_saved_log";
		public static final String are_you_sure = "are_you_sure";
		public static final String text_size_small_value = "zlog_text_size_small_value";
		public static final String text_size_xsmall_value = "zlog_text_size_xsmall_value";
		public static final String text_size_medium_value = "zlog_text_size_medium_value";
		public static final String text_size_large_value = "zlog_text_size_large_value";
		public static final String log_level = "zlog_log_level";
		public static final String no_saved_logs = "zlog_no_saved_logs";
		public static final String text_filter_ellipsis = "zlog_text_filter_ellipsis";
		public static final String manage_saved_logs = "manage_saved_logs";
		public static final String delete_all = "delete_all";
		public static final String select_logs_to_delete = "select_logs_to_delete";
		public static final String files_deleted = "files_deleted";
	}
	
	public interface color {
		public static final String spinner = "spinner_dropdown_light";
		public static final String foreground = "main_foreground_light";
		public static final String selected_background = "main_bubble_background_light_2";
	}
	
	public interface array {
		public static final String filter_choices = "zlog_filter_choices";
		public static final String theme = "zlog_light_theme_colors";
		public static final String log_levels = "zlog_log_levels";
	}
	
	public interface dimen {
		public static final String text_size_small = "text_size_small";
		public static final String text_size_xsmall = "text_size_xsmall";
		public static final String text_size_medium = "text_size_medium";
		public static final String text_size_large = "text_size_large";
		public static final String text_size_xlarge = "text_size_xlarge";
	}
	
	public interface xml {
		public static final String settings = "settings";
	}
	
	public interface layout {
		public static final String filter_with_add = "filter_with_add";
		public static final String filter_with_delete = "filter_with_delete";
		public static final String new_filter_text_view = "new_filter_text_view";
		public static final String log_view = "catlog_log_view";
		public static final String chooser_row = "catlog_chooser_row";
		public static final String include_device_info = "include_device_info";
		public static final String spinner_dropdown_filename = "spinner_dropdown_filename";
		public static final String checkbox_dropdown_filename = "checkbox_dropdown_filename";
		public static final String spinner_dropdown_tag_pid = "spinner_dropdown_tag_pid";
	}
	
	public interface id {
		public static final String filename_linear_layout = "main_filename_linear_layout";
		public static final String filename_text_view = "main_filename_text_view";
		public static final String search_input = "main_edit_text";
		public static final String button_pause = "main_pause_button";
		public static final String button_clear = "main_clear_button";
		public static final String progress_bar = "main_light_progress_bar";
		public static final String button_expand = "main_expand_button";
	}
	
	
	public interface drawable {
		public static final String preferences = "ic_menu_preferences";
		public static final String play = "play";
		public static final String play_clip = "ic_menu_play_clip";
		public static final String save = "ic_menu_save";
		public static final String delete = "ic_menu_delete";
		public static final String search = "search";
		public static final String pause = "pause";
		public static final String more = "expander_more";
		public static final String less = "expander_less";
		public static final String archive = "ic_menu_archive";
		public static final String send = "ic_menu_send";
		public static final String sort_by_size = "ic_menu_sort_by_size"; 
	}
	
}
