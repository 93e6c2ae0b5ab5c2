/*
 * Delivers messages from Java to the Unity object named by UnityGameObject via UnitySendMessage.
 * The int overload wraps code and content in a JSON envelope sent to MethodName; the string
 * overload sends raw data to any method.
 */
package com.prinevik;

import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.unity3d.player.UnityPlayer;

public class SDKManager {
    private final static String UnityGameObject = "SdkMsgRecver";
    private final static String MethodName = "OnSDKCallback";

    public static void SendMessage(int code, String content) {
        String jsonData = GetJsonData(code, content);
        UnityPlayer.UnitySendMessage(UnityGameObject, MethodName, jsonData);
    }

    public static void SendMessage(String methodName, String jsonData) {
        UnityPlayer.UnitySendMessage(UnityGameObject, methodName, jsonData);
    }

    /**
     * If building the JSON throws, the stack trace is printed and an empty string is returned, so
     * Unity still receives a call but with empty data.
     */
    private static String GetJsonData(int code, String content) {
        try {
            JSONObject obj = new JSONObject();
            obj.put("code", code);
            obj.put("content", content);
            return obj.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return "";
    }
}
