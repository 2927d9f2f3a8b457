/*
 * Holds app-wide constants: status names for file encryption and zip checks, ad and app identity
 * settings, ad keywords and feature flags, plus a helper that shows a toast for a status name.
 */
package com.dorvivia.g.applock2;

import android.content.Context;
import android.widget.Toast;

import java.util.HashSet;
import java.util.Set;

public class CommonData {

	public static final String FAIL = "FAIL";
	public static final String SUCCESS = "SUCCESS";
	public static final String CREATE_FILE_ERROR = "CREATE_FILE_ERROR";
	public static final String ENCRYPT_PROCESS_ERROR = "ENCRYPT_PROCESS_ERROR";
	public static final String NOT_ENCRYPT_FILE = "NOT_ENCRYPT_FILE";
	public static final String THE_ENCRYPT_FILE = "THE_ENCRYPT_FILE";
	public static final String NOT_ZIP_FILE = "NOT_ZIP_FILE";
	public static final String THE_ZIP_FILE = "THE_ZIP_FILE";
	
	public static final String ADMOB_PUBLIC_ID = "YOUR_ADMOB_PUBLIC_ID";
	
	public static final String CLIENT_ID = "YOUR_CLIENT_ID";
	public static final String CHANNEL_ID = "YOUR_CHANNEL_ID";
	
		public static final String APP_NAME = "App Lock";
		public static final String COMPANY_NAME = "Example Software Company";
		public static final String FEEDBACK_EMAIL = "feedback@mail.example";
		
		/**
		 * Filled by double-brace initialisation, an anonymous HashSet subclass that adds each
		 * keyword in its instance initializer.
		 */
		public static final Set<String> ADMOB_KEYWORDS = new HashSet<String>() {{
			add("购物");
			add("网游");
			add("壁纸");
			add("shopping");
		    add("communication");
		    add("love");
		    add("friends");
		    add("facebook");
		    add("twitter");
		    add("job");
		    add("music");
		    add("video");
		    add("movies");
		    add("android game");
		    add("privacy");
		    add("Utilities");
		    add("hide photo");
		    add("safe");
		    add("law");
		    add("medical");
		    add("encrypt");
		    add("sill");
		    add("android");
		  }};
		  
	/**
	 * Holds similar keywords as one string joined by plus signs, with commas inside multi-word
	 * terms; its entries differ in places from ADMOB_KEYWORDS.
	 */
	public static final String KEYWORDS = "购物+网游+壁纸+shopping+communication+love+friends+facebook+twitter+job+music+video+movies+android,game+privacy+Utilities+hide,photo+safe+lawyer+medical+encrypt+system,tool+sill";
															
	public final static Boolean AD_TURN_ON = true;
	
	public final static Boolean TEST_MODE = false;
	
	
	public void makeToast(Context context, String message, int toastTime){
		int messageResId = 0;
		try {
			// Finds the string resource by reflection on a field named message plus _MESSAGE, so
			// FAIL reads R.string.FAIL_MESSAGE; getInt ignores its argument for a static field.
			messageResId = R.string.class.getField(message+"_MESSAGE").getInt(message+"_MESSAGE");
		} catch (Exception e) {
			e.printStackTrace();
		}
		Toast.makeText(context, context.getString(messageResId), toastTime).show();
	}
	
}
