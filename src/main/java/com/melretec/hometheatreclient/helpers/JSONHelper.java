/*
 * Static helpers for reading server JSON, sharing no state and needing no call order. One turns an
 * error field, or a status field other than OK, into a message. Another copies the fileNames array
 * into a string array. The third parses flat JSON text into a string-to-string map with Jackson.
 */
package com.melretec.hometheatreclient.helpers;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONHelper {
    /**
     * Returns null when json has neither key, or when its status is exactly OK. The error key is
     * checked before status. If either value cannot be read as a string, a fixed fallback message
     * is returned instead.
     */
    public static String getErrorIfExsists(JSONObject json) {
        String errorMessage = null;
        if (json == null) {
            errorMessage = "Ответ сервера не содержит данных";
        } else if (json.has("error")) {
            errorMessage = "Ошибка парсинга ответа";
            try {
                errorMessage = json.getString("error");
            } catch (JSONException e) {
            }
        } else if (json.has("status")) {
            errorMessage = "Ошибка парсинга статуса";
            try {
                errorMessage = json.getString("status");
                if ("OK".equals(errorMessage)) {
                    errorMessage = null;
                }
            } catch (JSONException e) {
            }
        }
        return errorMessage;
    }

    public static String[] convertJSONStringToStringArray(JSONObject components) throws JSONException {
        // Throws JSONException if fileNames is missing or is not an array. Each element is turned
        // into text with toString, so [1, "a"] yields {"1", "a"}.
        JSONArray fileNamesArray = components.getJSONArray("fileNames");
        String[] playlist = new String[fileNamesArray.length()];
        for (int i = 0; i < fileNamesArray.length(); i++) {
            playlist[i] = fileNamesArray.get(i).toString();
        }
        return playlist;
    }

    public static HashMap<String, String> getJsonAsMap(String json) {
        try {
            ObjectMapper mapper = new ObjectMapper();
            TypeReference<Map<String,String>> typeRef
                    = new TypeReference<Map<String,String>>() {};
            return (HashMap<String, String>) mapper.readValue(json, typeRef);
        } catch (Exception e){
            // Any failure from readValue is rethrown unchecked, with the offending input included
            // in the message.
            throw new RuntimeException("Couldnt parse json:" + json, e);
        }
    }

}
