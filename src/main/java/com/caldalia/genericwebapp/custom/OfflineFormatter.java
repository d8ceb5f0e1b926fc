/*
 * Hook that refreshCache applies to each server reply; it returns the object unchanged.
 */
package com.caldalia.genericwebapp.custom;

import org.json.JSONObject;

public class OfflineFormatter {
    public static JSONObject offlineJson(JSONObject json){
        return json;
    }
}
