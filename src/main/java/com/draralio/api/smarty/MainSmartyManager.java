/*
 * A registry keyed by collection name that maps each collection to a SmartyObject subclass and to
 * the SmartyObjectManager holding its objects. A collection needs both register and addManager
 * before add, addArray, update or delete can use it. Objects are built by reflection through the
 * class's public constructor that takes one JSONObject, then handed to the manager.
 */
package com.draralio.api.smarty;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainSmartyManager {

	/**
	 * Holds raw Class values; create casts each new instance to SmartyObject.
	 */
	private static final HashMap<String, Class> smartyClasses = new HashMap<String, Class>();
	private static final Hashtable<String, SmartyObjectManager> managers = new Hashtable<String, SmartyObjectManager>();

	public static void register(String collectionName, Class cl) {
		smartyClasses.put(collectionName, cl);
	}

	public static void addManager(String collectionName, SmartyObjectManager manager) {
		managers.put(collectionName, manager);
	}

	public static void add(JSONObject jsonObject, String collectionName) {
		SmartyObjectManager manager = getManager(collectionName);
		manager.addOrUpdate(create(collectionName, jsonObject));
	}

	/**
	 * Returns null if the class has no public JSONObject constructor or construction fails. The
	 * collection must be registered first, or c is null.
	 */
	public static SmartyObject create(String collectionName, JSONObject jsonObject) {
		Class<?> c = smartyClasses.get(collectionName);
		SmartyObject smObj = null;
		try {
			Constructor<?> cons = c.getConstructor(JSONObject.class);
			smObj = (SmartyObject) cons.newInstance(jsonObject);
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		} catch (InstantiationException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}
		return smObj;
	}

	/**
	 * All objects are built before the manager sees any of them, so an element that isn't a JSON
	 * object throws before anything is added; the batch then goes through one addArray call.
	 */
	public static void addArray(JSONArray jsonArray, String collectionName) throws JSONException {
		SmartyObjectManager manager = getManager(collectionName);
		ArrayList<SmartyObject> objects = new ArrayList<SmartyObject>();
		for (int i = 0; i < jsonArray.length(); i++) {
			objects.add(create(collectionName, jsonArray.getJSONObject(i)));
		}
		manager.addArray(objects);
	}

	/**
	 * Needs an _id. The manager's existing object is changed in place through updateJson and then
	 * passed back to manager.update.
	 */
	public static void update(JSONObject jsonObject, String collectionName) throws JSONException {
		SmartyObjectManager manager = getManager(collectionName);
		String id = jsonObject.getString("_id");
		SmartyObject newSmarty = manager.get(id);
		newSmarty.updateJson(jsonObject);
		manager.update(newSmarty);
	}

	public static void delete(String id, String collectionName) {
		SmartyObjectManager manager = getManager(collectionName);
		manager.delete(id);
	}

	public static SmartyObjectManager getManager(String collectionName) {
		return managers.get(collectionName);
	}

	/**
	 * The registered class must extend SmartyElement, or the cast throws ClassCastException.
	 */
	public static SmartyElement getNewSmartyElement(JSONObject jsonObject, String collectionName) {
		return (SmartyElement) create(collectionName, jsonObject);
	}

	public static SmartyObject getNewSmartyObject(JSONObject jsonObject, String collectionName) {
		return create(collectionName, jsonObject);
	}

}
