/*
 * Keeps the signed-in user's profile as a mutable JSONObject and offers typed getters and setters
 * over its fields, with most getters falling back to "", -1 or null when a field is null or
 * missing. The profile JSON and a pending-avatar-upload flag are stored in
 * Const.mSharedPreferences by saveProfile and read back by loadProfile, which also restores the
 * avatar bitmap from AvatarManager storage. clearData wipes these preferences, the login state,
 * the local element database and the stored avatar. updateCallback merges server JSON into the
 * profile, refreshes the avatar when the incoming JSON carries a non-null imageSrc, saves, and
 * then posts updateUI to the main thread. Subclasses supply the default drawable and the UI
 * refresh.
 */
package com.draralio.api.smarty;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;

import com.draralio.api.API;
import com.draralio.api.AvatarManager;
import com.draralio.api.Callback;
import com.draralio.api.Const;
import com.draralio.api.MyApplication;
import com.draralio.api.WebSockets;
import com.draralio.api.smarty.databases.SmartyElementDB;

import java.util.Iterator;

import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class ASmartyProfile {

	public static final String		COLLECTION_NAME				= "users";
	private static final String		PREF_KEY_UPLOAD_AVATAR		= "upload_avatar";
	public static final String		PREF_KEY_PROFILE			= "me_json";

	/**
	 * setProfile and loadProfile replace this reference, so callers that kept an earlier object
	 * from getProfile won't see later changes.
	 */
	public JSONObject				profile						= new JSONObject();
	public Bitmap					profileBitmap;
	/**
	 * Mirrors the upload_avatar preference: setNewAvatarUpload writes it immediately, and
	 * saveProfile writes it together with the profile JSON.
	 */
	private boolean					newAvatarUpload				= false;

	public void setProfile(JSONObject profile) {
		this.profile = profile;
	}

	public JSONObject getProfile() {
		return profile;
	}

	/**
	 * Works on a deep copy made by round-tripping through toString, so removing the server-managed
	 * fields leaves the stored profile intact; if parsing fails, the live profile is returned
	 * unchanged.
	 */
	public JSONObject getProfileWithoutProtectedFields() {
		JSONObject newJSON = profile;
		try {
			newJSON = new JSONObject(profile.toString());
			newJSON.remove("quotes");
			newJSON.remove("_createdOn");
			newJSON.remove("_updatedOn");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return newJSON;
	}

	/**
	 * Falls back to "me" when _id is missing.
	 */
	public String getID() {
		String id = "me";
		try {
			id = profile.getString("_id");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return id;
	}

	/**
	 * Computes the next versioned avatar path without storing it: the number after the last '#' is
	 * parsed and incremented, so "/users/42/avatar#7" becomes "/users/42/avatar#8". With no
	 * imageSrc, numbering starts at "#1" under the current ID.
	 */
	public String incrementImageSrc() {
		String imageSrc = null;
		if (profile.isNull("imageSrc")) {
			imageSrc = "/users/" + getID() + "/avatar#1";
		} else {
			try {
				imageSrc = profile.getString("imageSrc");
				String newId = imageSrc.substring(imageSrc.lastIndexOf('#') + 1);
				long id = Long.parseLong(newId);
				imageSrc = imageSrc.substring(0, imageSrc.lastIndexOf('#') + 1);
				id++;
				imageSrc = imageSrc + id;

			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return imageSrc;
	}

	public String getEmail() {
		// Unlike most getters there is no isNull check here; a missing key ends in the catch and
		// returns "".
		String email = "";
		try {
			email = profile.getString("email");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return email;
	}

	public String getFullName() {
		String fullName = "";
		try {
			if (profile.isNull("fullName")) {
				fullName = "";
			} else {
				fullName = profile.getString("fullName");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return fullName;
	}

	public String getPosition() {
		String position = "";
		try {
			if (profile.isNull("position")) {
				position = "";
			} else {
				position = profile.getString("position");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return position;
	}

	public String getCity() {
		String city = "";
		try {
			if (profile.isNull("city")) {
				city = "";
			} else {
				city = profile.getString("city");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return city;
	}

	public String getCountry() {
		String country = "";
		try {
			if (profile.isNull("country")) {
				country = "";
			} else {
				country = profile.getString("country");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return country;
	}

	/**
	 * Returns the live nested object, so edits to it change the profile; null when phone is absent
	 * or JSON null.
	 */
	public JSONObject getPhone() {
		JSONObject phone = null;
		try {
			if (!profile.isNull("phone")) {
				phone = profile.getJSONObject("phone");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return phone;
	}

	/**
	 * getPhone returns null when "phone" is null or missing; the number is then "".
	 */
	public String getPhoneNumber() {
		String number = "";
		JSONObject phone = getPhone();
		try {
			if (phone != null) number = phone.getString("number");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return number;
	}

	/**
	 * -1 means there is no phone object.
	 */
	public int getPhoneType() {
		int type = -1;
		JSONObject phone = getPhone();
		try {
			if (phone != null) type = phone.getInt("type");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return type;
	}

	/**
	 * -1 marks a missing or null birthday, while a value that can't be read as a long leaves the
	 * initial 0.
	 */
	public long getDateOfBirth() {
		long dob = 0;
		try {
			if (profile.isNull("additionalBirthday")) {
				dob = -1;
			} else {
				dob = profile.getLong("additionalBirthday");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return dob;
	}

	protected abstract int getDefaultImage();

	public String getImageSrc() {
		String imageSrc = "drawable://" + getDefaultImage();

		if (!profile.isNull("imageSrc")) {

			try {
				String src = profile.getString("imageSrc");
				imageSrc = Const.apiUrl + Const.myUsername + src;

			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return imageSrc;
	}

	/**
	 * Cuts the path at the first '#' and asks for the 307x307 variant, so "/users/42/avatar#3"
	 * becomes the base URL plus "/users/42/avatar/307x307".
	 */
	public String getImageSrcUrl() {
		String imageSrc = "drawable://" + getDefaultImage();

		if (!profile.isNull("imageSrc")) {

			try {
				String src = profile.getString("imageSrc");
				src = src.substring(0, src.indexOf('#')) + "/307x307";
				imageSrc = Const.apiUrl + Const.myUsername + src;

			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return imageSrc;
	}

	public void setFullName(String name) {
		try {
			profile.put("fullName", name);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public void setCountry(String country) {
		try {
			profile.put("country", country);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public void setPosition(String position) {
		try {
			profile.put("position", position);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public void setCity(String city) {
		try {
			profile.put("city", city);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public void setDateOfBirth(long dateOfBirth) {
		try {
			profile.put("additionalBirthday", dateOfBirth);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public void setPhone(JSONObject mobile) {
		try {
			profile.put("phone", mobile);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reads confStageColors[smartyObjectName][stageIndex]; a missing level or an out-of-range
	 * index ends in the catch and yields "".
	 */
	public String getStageColor(int stageIndex, String smartyObjectName) {
		String v = "";
		try {
			JSONArray confStageColors = profile.getJSONObject("confStageColors").getJSONArray(smartyObjectName);
			v = confStageColors.getString(stageIndex);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return v;
	}

	/**
	 * Both values go into one editor, so the profile and the upload flag are written together.
	 */
	public void saveProfile() {
		SharedPreferences.Editor editor = Const.mSharedPreferences.edit();
		editor.putString(PREF_KEY_PROFILE, profile.toString());
		editor.putBoolean(PREF_KEY_UPLOAD_AVATAR, newAvatarUpload);
		editor.apply();
	}

	public boolean isNewAvatarUpload() {
		return newAvatarUpload;
	}

	public void setNewAvatarUpload(boolean newAvatarUpload) {
		this.newAvatarUpload = newAvatarUpload;
		SharedPreferences.Editor editor = Const.mSharedPreferences.edit();
		editor.putBoolean(PREF_KEY_UPLOAD_AVATAR, newAvatarUpload);
		editor.apply();
	}

	/**
	 * If the stored JSON fails to parse, profile keeps its previous object. When no avatar is
	 * stored, the subclass's default drawable is decoded instead, so profileBitmap is set after
	 * this call.
	 */
	public void loadProfile() {
		String json = Const.mSharedPreferences.getString(PREF_KEY_PROFILE, "");
		if (!json.equals("")) {
			try {
				profile = new JSONObject(json);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else {
			try {
				profile = new JSONObject("{}");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		profileBitmap = AvatarManager.getInstance().loadImageFromStorage();

		if (profileBitmap == null) {
			profileBitmap = BitmapFactory.decodeResource(MyApplication.getContext().getResources(), getDefaultImage());
		}

		newAvatarUpload = Const.mSharedPreferences.getBoolean(PREF_KEY_UPLOAD_AVATAR, false);

	}

	public void setImageSrc(String imageSrc) {
		try {
			profile.put("imageSrc", imageSrc);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Shallow merge: each top-level key is overwritten, so a nested object such as phone is
	 * replaced whole, and keys absent from json stay as they were. If one put fails, the remaining
	 * keys are skipped.
	 */
	public void updateJson(JSONObject json) {
		Iterator<String> keys = json.keys();

		try {
			while (keys.hasNext()) {
				String key = keys.next();
				profile.put(key, json.get(key));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Clears the stored credentials and activity timestamps as well as the profile, but the
	 * in-memory profile and profileBitmap are left as they are.
	 */
	public void clearData() {
		SharedPreferences.Editor editor = Const.mSharedPreferences.edit();
		editor.putString(PREF_KEY_PROFILE, "");
		editor.putBoolean(PREF_KEY_UPLOAD_AVATAR, false);
		editor.putString("login", "");
		editor.putString("password", "");
		editor.putBoolean("isLogedIn", false);
		editor.putLong("last_activity_2", 0l);
		editor.putLong("last_activity", 0l);
		editor.apply();
		SmartyElementDB.getInstance().deleteAll();
		AvatarManager.getInstance().deleteAvatar();
	}

	/**
	 * Local data is cleared and the socket closed before the server call; cookies are removed only
	 * once the logout response arrives, and the call is made only if API.isOnline() is true at
	 * this moment.
	 */
	public void logout() {
		clearData();
		WebSockets.close();
		if(API.isOnline())
		API.logout(new Callback() {

			@Override
			public void onResponse(Response response) {
				API.printResponse(response);
				API.getCookieManager().getCookieStore().removeAll();
			}
		});

	}

	/**
	 * Merging comes first because getImageSrcUrl reads the merged imageSrc. updateUI is posted to
	 * the main looper and runs after the profile has been saved.
	 */
	public void updateCallback(final JSONObject jsonObject) {
		updateJson(jsonObject);
		if (!jsonObject.isNull("imageSrc")) {
			profileBitmap = AvatarManager.getInstance().getBitmapFromURL(getImageSrcUrl());
			AvatarManager.getInstance().saveToInternalStorage(profileBitmap);
		}
		saveProfile();
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				updateUI(jsonObject);
			}
		});

	}

	public abstract void updateUI(JSONObject jsonObject);

	public String getBusinessField() {
		String businessField = "";
		try {
			if (profile.isNull("businessField")) {
				businessField = "";
			} else {
				businessField = profile.getString("businessField");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return businessField;
	}

	public void setLocale(String locale) {
		try {
			profile.put("locale", locale);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public String getLocale() {
		String locale = "";
		try {
			locale = profile.getString("locale");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return locale;
	}

	public void setBusinessField(String businessField) {
		try {
			profile.put("businessField", businessField);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

}
