/*
 * Adds group membership and an archive flag, both stored in the wrapped JSON, on top of
 * SmartyObject. It also offers a filter that combines group, creation time, archive state and a
 * subclass text match, plus a newest-updated-first comparison helper for Comparable subclasses.
 */
package com.draralio.api.smarty;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class SmartyElement extends SmartyObject implements Comparable {

	public SmartyElement(JSONObject jsonObject, String collectionName) {
		super(jsonObject, collectionName);

	}

	/**
	 * An absent or null group reads as "", which matches how setGroupId stores "" or null as JSON
	 * null.
	 */
	public String getGroupId() {
		String groupId = null;
		try {
			groupId = jsonObject.isNull("group") ? "" : jsonObject.getString("group");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return groupId;
	}

	public void setGroupId(String id) {
		try {
			if (id == null || id.equals("")) {
				jsonObject.put("group", JSONObject.NULL);
			} else {
				jsonObject.put("group", id);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public boolean isArchived() {
		boolean isArchive = false;
		try {
			isArchive = jsonObject.getBoolean("isArchive");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return isArchive;
	}

	public void archived(boolean archive) {
		try {
			jsonObject.put("isArchive", archive);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	protected boolean suitFor(String text, long timeSearch, String group, boolean stages[], boolean archived) {
		// An empty group matches any group, and a timeSearch of -1 turns off the date check;
		// otherwise only items created after timeSearch pass.
		return (group.equals("") || group.equals(getGroupId())) && (timeSearch == -1 || timeSearch < getCreatedOn()) && isArchived() == archived
				&& suitForText(text);
	}

	protected abstract boolean suitForText(String text);

	/**
	 * Orders by updatedOn, newest first: 200 against 100 gives -1, so the newer item sorts first.
	 * Equal times or a non-SmartyObject give 0.
	 */
	protected int smartyCompare(Object another) {
		if (another instanceof SmartyObject) {
			SmartyObject smartyObject = (SmartyObject) another;
			if (this.getUpdatedOn() > smartyObject.getUpdatedOn()) {
				return -1;
			} else if (this.getUpdatedOn() < smartyObject.getUpdatedOn()) {
				return 1;
			}
		}
		return 0;
	}

}
