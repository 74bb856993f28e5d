/*
 * Element operations over the manager's in-memory smartyArray: archiving an element, archiving a
 * whole group, and counting active elements in a group. Archiving also clears the group and
 * records an "update" Action through DBActionsHelper, and batch adds are written to
 * SmartyElementDB.
 */
package com.draralio.api.smarty;

import com.draralio.api.Action;
import com.draralio.api.databases.DBActionsHelper;
import com.draralio.api.smarty.databases.SmartyDB;
import com.draralio.api.smarty.databases.SmartyElementDB;

import java.util.ArrayList;

public abstract class SmartyElementManager<SmartyType extends SmartyElement> extends SmartyObjectManager<SmartyType> {

	/**
	 * Archives instead of deleting, and skips elements that are already archived.
	 */
	public void deleteByGroup(String groupId) {
		for (int i = 0; i < smartyArray.size(); i++) {
			if (smartyArray.get(i).getGroupId().equals(groupId) && !smartyArray.get(i).isArchived()) {
				archived(smartyArray.get(i));
			}
		}
	}

	/**
	 * Applies the change locally first, then queues an Action carrying the element's full JSON.
	 */
	private void updateAbsolute(SmartyType element) {
		update(element);
		Action action = new Action(element.getId(), "update", element.getJsonObject(), element.getCollectionName());
		DBActionsHelper.getInstance().insertAction(action);
	}

	public void archived(SmartyType element) {
		element.archived(true);
		// An empty id is stored as JSON null, so the element no longer counts in
		// countOfObjectsInGroup for its old group.
		element.setGroupId("");
		updateAbsolute(element);
	}

	@Override
	public void addArrayToDatabase(ArrayList<SmartyType> objects) {
		SmartyDB db = SmartyElementDB.getInstance();
		db.addSmartyObjectArray(objects);
	}

	public int countOfObjectsInGroup(String groupId) {
		int count = 0;
		for (int i = 0; i < smartyArray.size(); i++) {
			if (smartyArray.get(i).getGroupId().equals(groupId) && !smartyArray.get(i).isArchived()) {
				count++;
			}
		}
		return count;
	}

}
