package com.draralio.api;

import org.json.JSONObject;

/**
 * One pending local change, stored by DBActionsHelper until the next history upload.
 */
public class Action {

    // A new action has no order yet; no row has -1, so DBActionsHelper inserts it.
    private long order = -1;
    private String objectId;
    private String actionType;
    private JSONObject json;
    private String collectionName;

    /**
     * The constructor leaves order at -1. It is never set in this class.
     */
    public Action(String objectId, String actionType, JSONObject json, String collectionName) {
        this.objectId = objectId;
        this.actionType = actionType;
        this.json = json;
        this.collectionName = collectionName;
    }

    public long getOrder() {
        return order;
    }

    public String getObjectId() {
        return objectId;
    }

    public String getActionType() {
        return actionType;
    }

    public JSONObject getJson() {
        return json;
    }

    /**
     * Returns the collectionName given to the constructor, such as "notes".
     */
    public String getCollectionType() {
        return collectionName;
    }
}
