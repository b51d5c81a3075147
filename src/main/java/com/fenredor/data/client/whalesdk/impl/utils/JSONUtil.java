/*
 * Builds flat JSON payloads from alternating key and value arguments and reads single fields back
 * with defaults. buildJSONObject walks the arguments two at a time. Strings, ints, JSONObjects and
 * maps go under their own key. RoleInfo, PayInfo, PayResult and PushInfo ignore the key, and their
 * put helpers spread non-empty fields into the top level under fixed names. Most put errors are
 * logged through Logger instead of being thrown. getString and getInt return null and 0 when a key
 * is missing or holds JSON null.
 */
package com.fenredor.data.client.whalesdk.impl.utils;

import android.text.TextUtils;
import android.util.Log;

import com.fenredor.data.client.utils.Logger;
import com.fenredor.data.client.whalesdk.PayInfo;
import com.fenredor.data.client.whalesdk.PayResult;
import com.fenredor.data.client.whalesdk.PushInfo;
import com.fenredor.data.client.whalesdk.RoleInfo;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class JSONUtil {

    private final static Logger logger = new Logger(JSONUtil.class.getSimpleName());


    public static JSONObject buildJSONObject(Object... params) throws JSONException {
        return buildJSONObject(null, params);
    }

    /**
     * A non-null json is filled in place and returned as the same instance. A null json gets a new
     * object.
     */
    public static JSONObject buildJSONObject(JSONObject json, Object... params) throws JSONException {
        JSONObject finalJsonObject = json;
        if (finalJsonObject == null) {
            finalJsonObject = new JSONObject();
        }

        if (params != null) {
            // Steps by two, treating params[i] as a key and params[i+1] as its value. A trailing
            // key with no value is dropped by the bound check: ("a", 1, "b", null, "c") gives
            // {"a":1}.
            for (int i = 0, l = params.length; i < l; i += 2) {
                //param为null 直接跳过
                if (i + 1 < params.length && params[i + 1] != null) {
                    // Any object can be a key through toString. A null key throws
                    // NullPointerException, which is not caught here.
                    String key = params[i].toString();
                    Object value = params[i + 1];
                    if (value instanceof String) {
                        finalJsonObject.put(key, ((String) value));
                    } else if (value instanceof Integer) {
                        finalJsonObject.put(key, ((int) value));
                    } else if (value instanceof RoleInfo) {
                        // For these four types the key is not used; their fields land directly in
                        // finalJsonObject and can overwrite keys that are already there.
                        putRoleInfo(finalJsonObject, ((RoleInfo) value));
                    } else if (value instanceof PayInfo) {
                        putPayInfo(finalJsonObject, (PayInfo) value);
                    } else if (value instanceof PayResult) {
                        putPayResult(finalJsonObject, (PayResult) value);
                    } else if (value instanceof PushInfo) {
                        putPushInfo(finalJsonObject, (PushInfo) value);
                    } else if (value instanceof JSONObject) {
                        finalJsonObject.put(key, (JSONObject) value);
                    } else if (value instanceof Map) {
                        // Unchecked cast; the map's entries become a nested object under the key.
                        putMap(finalJsonObject, key, (Map<String, String>) value);
                    } else {
                        // Any other type, such as Long, Double, Boolean or JSONArray, goes
                        // straight to put. A NaN or infinite double makes put throw JSONException,
                        // which is logged so only that pair is skipped.
                        try {
                            finalJsonObject.put(key, value);
                        } catch (JSONException e) {
                            logger.w("when add name:" + key + ",value:" + value + ",failed, with->" + e.getMessage());
                        }
                    }
                }
            }
        }

        return finalJsonObject;
    }

    /**
     * Renames some fields: uid goes to accountId, zoneId to zone, serverId to server. Empty
     * strings are left out.
     */
    private static void putRoleInfo(JSONObject json, RoleInfo roleInfo) throws JSONException {
        if (roleInfo == null)
            return;

        try {
            if (!TextUtils.isEmpty(roleInfo.getUid()))
                json.put("accountId", roleInfo.getUid());

            if (!TextUtils.isEmpty(roleInfo.getRoleId()))
                json.put("roleId", roleInfo.getRoleId());

            if (!TextUtils.isEmpty(roleInfo.getRoleName()))
                json.put("roleName", roleInfo.getRoleName());

            if (!TextUtils.isEmpty(roleInfo.getRoleType()))
                json.put("roleType", roleInfo.getRoleType());

            if (!TextUtils.isEmpty(roleInfo.getZoneId()))
                json.put("zone", roleInfo.getZoneId());

            if (!TextUtils.isEmpty(roleInfo.getZoneName()))
                json.put("zoneName", roleInfo.getZoneName());

            if (!TextUtils.isEmpty(roleInfo.getServerId()))
                json.put("server", roleInfo.getServerId());

            if (!TextUtils.isEmpty(roleInfo.getServerName()))
                json.put("serverName", roleInfo.getServerName());

            // roleLevel is stored as an int. "12" gives 12, and text that is not a number, such as
            // "abc", gives 0.
            if (!TextUtils.isEmpty(roleInfo.getRoleLevel())) {
                try {
                    json.put("roleLevel", Integer.valueOf(roleInfo.getRoleLevel()).intValue());
                } catch (Exception e) {
                    json.put("roleLevel", 0);
                }
            }

            if (!TextUtils.isEmpty(roleInfo.getRoleVipLevel()))
                json.put("roleVipLevel", roleInfo.getRoleVipLevel());

            if (!TextUtils.isEmpty(roleInfo.getGender())) {
                json.put("gender", roleInfo.getGender());
            }

            if (!TextUtils.isEmpty(roleInfo.getPartyName())) {
                json.put("partyName", roleInfo.getPartyName());
            }

            // Unlike roleLevel, an unparsable ageInGame is left out rather than set to 0.
            try {
                if (!TextUtils.isEmpty(roleInfo.getAgeInGame())) {
                    json.put("ageInGame", Integer.valueOf(roleInfo.getAgeInGame()).intValue());
                }
            } catch (Throwable t) {
                logger.w("warn when set AgeInGame.msg:" + t.getMessage());
            }

            try {
                if (!TextUtils.isEmpty(roleInfo.getAccountAgeInGame())) {
                    json.put("accountAgeInGame", Integer.valueOf(roleInfo.getAccountAgeInGame()).intValue());
                }
            } catch (Throwable t) {
                logger.w("warn when set AccountAgeInGame.msg:" + t.getMessage());
            }

            try {
                if (!TextUtils.isEmpty(roleInfo.getRoleFigure())) {
                    json.put("roleFigure", roleInfo.getRoleFigure());
                }
            } catch (Throwable t) {
                logger.w("warn when set RoleFigure.msg:" + t.getMessage());
            }

            // ext must hold JSON object text. For example, {"k":1} is nested under "ext"; invalid
            // text is logged and ext is left out.
            try {
                if (!TextUtils.isEmpty(roleInfo.getExt())) {
                    putJson(json, "ext", new JSONObject(roleInfo.getExt()));
                }
            } catch (Throwable t) {
                logger.w("warn when set ext.msg:" + t.getMessage());
            }

        } catch (JSONException e) {
            logger.w("when add roleId:" + roleInfo.getRoleId() + ",failed, with->" + e.getMessage());
        }
    }

    /**
     * A null json writes nothing. A put failure is logged, not thrown.
     */
    private static void putJson(JSONObject finalJsonObject, String name, JSONObject json) {
        if (json != null) {
            try {
                finalJsonObject.put(name, json);
            } catch (JSONException e) {
                logger.w("when add name:" + name + ",value:" + json + ",failed, with->" + e.getMessage());
            }
        }
    }

    /**
     * Uses "zoneId" here, where putRoleInfo uses "zone". roleLevel stays a string rather than an
     * int.
     */
    private static void putPayInfo(JSONObject finalJsonObject, PayInfo payInfo) throws JSONException {
        if (payInfo != null) {
            try {

                if (!TextUtils.isEmpty(payInfo.getZoneId()))
                    finalJsonObject.put("zoneId", payInfo.getZoneId());

                if (!TextUtils.isEmpty(payInfo.getServerId()))
                    finalJsonObject.put("server", payInfo.getServerId());

                if (!TextUtils.isEmpty(payInfo.getUid()))
                    finalJsonObject.put("accountId", payInfo.getUid());

                if (!TextUtils.isEmpty(payInfo.getRoleId()))
                    finalJsonObject.put("roleId", payInfo.getRoleId());

                if (!TextUtils.isEmpty(payInfo.getRoleName()))
                    finalJsonObject.put("roleName", payInfo.getRoleName());

                if (!TextUtils.isEmpty(payInfo.getRoleLevel()))
                    finalJsonObject.put("roleLevel", payInfo.getRoleLevel());

                if (!TextUtils.isEmpty(payInfo.getRoleVipLevel()))
                    finalJsonObject.put("roleVipLevel", payInfo.getRoleVipLevel());

                if (!TextUtils.isEmpty(payInfo.getCurrencyName()))
                    finalJsonObject.put("currency", payInfo.getCurrencyName());

                // money is always written, even when the amount is zero.
                finalJsonObject.put("money", payInfo.getPayAmount());

                if (!TextUtils.isEmpty(payInfo.getProductUnit()))
                    finalJsonObject.put("productUnit", payInfo.getProductUnit());

                if (!TextUtils.isEmpty(payInfo.getPartyName())) {
                    finalJsonObject.put("partyName", payInfo.getPartyName());
                }

                if (!TextUtils.isEmpty(payInfo.getGameTradeNo())) {
                    finalJsonObject.put("gameTradeNo", payInfo.getGameTradeNo());
                }

            } catch (JSONException e) {
                logger.w("when send PayInfo failed,roleId:" + payInfo.getRoleId() + ",failed, with->" + e.getMessage());
            }
        }
    }

    private static void putPayResult(JSONObject finalJsonObject, PayResult payResult) {
        if (payResult != null) {

            try {

                // code is always written; the other result fields only when they are non-empty.
                finalJsonObject.put("code", payResult.getCode());

                if (!TextUtils.isEmpty(payResult.getMsg()))
                    finalJsonObject.put("msg", payResult.getMsg());

                if (!TextUtils.isEmpty(payResult.getGameTradeNo())) {
                    finalJsonObject.put("gameTradeNo", payResult.getGameTradeNo());
                }

                if (!TextUtils.isEmpty(payResult.getXgTradeNo())) {
                    finalJsonObject.put("xgTradeNo", payResult.getXgTradeNo());
                }

                if (!TextUtils.isEmpty(payResult.getChannelCode())) {
                    finalJsonObject.put("channelCode", payResult.getChannelCode());
                }

                if (!TextUtils.isEmpty(payResult.getChannelMsg())) {
                    finalJsonObject.put("channelMsg", payResult.getChannelMsg());
                }

            } catch (JSONException e) {
                logger.w("when send PayResult failed,code:" + payResult.getCode() + ",failed, with->" + e.getMessage());
            }
        }
    }

    /**
     * Every key gets the push_ prefix, so these fields do not collide with the role and payment
     * names.
     */
    private static void putPushInfo(JSONObject finalJsonObject, PushInfo pushInfo) {
        if (pushInfo != null) {

            try {

                if (!TextUtils.isEmpty(pushInfo.getMsgId()))
                    finalJsonObject.put("push_msg_id", pushInfo.getMsgId());

                if (!TextUtils.isEmpty(pushInfo.getProcess()))
                    finalJsonObject.put("push_process", pushInfo.getProcess());

                if (!TextUtils.isEmpty(pushInfo.getMsgType()))
                    finalJsonObject.put("push_msg_type", pushInfo.getMsgType());

                if (!TextUtils.isEmpty(pushInfo.getAfterOpen()))
                    finalJsonObject.put("push_after_open", pushInfo.getAfterOpen());

                if (!TextUtils.isEmpty(pushInfo.getDeviceToken()))
                    finalJsonObject.put("push_device_token", pushInfo.getDeviceToken());

                if (!TextUtils.isEmpty(pushInfo.getAlias()))
                    finalJsonObject.put("push_alias", pushInfo.getAlias());

                if (!TextUtils.isEmpty(pushInfo.getAliasType()))
                    finalJsonObject.put("push_alias_type", pushInfo.getAliasType());

            } catch (JSONException e) {
                logger.w("when send PushInfo failed,push message id:" + pushInfo.getMsgId() + ",failed, with->" + e.getMessage());
            }
        }
    }

    /**
     * Copies the map into a new JSONObject nested under name; a null map writes nothing.
     */
    private static void putMap(JSONObject json, String name, Map<String, String> value) throws JSONException {
        if (value != null) {
            json.put(name, new JSONObject(value));
        }
    }

    /**
     * Returns null for a missing key or JSON null. A non-string value is turned into text, so 5
     * gives "5". jsonObject must not be null, because that NullPointerException is not caught.
     */
    public static String getString(JSONObject jsonObject, String key) {
        String value = null;
        try {
            if (jsonObject.has(key) && !jsonObject.isNull(key)) {
                value = jsonObject.getString(key);
            }
        } catch (JSONException e) {
            Log.e("JSONUtil", "parse json failed", e);
        }
        return value;
    }

    /**
     * Returns 0 for a missing key or JSON null. Numbers are narrowed (7.9 gives 7) and numeric
     * strings are parsed ("7" gives 7). A non-numeric value throws JSONException, which is logged,
     * and 0 is returned.
     */
    public static int getInt(JSONObject jsonObject, String key) {
        int value = 0;
        try {
            if (jsonObject.has(key) && !jsonObject.isNull(key)) {
                value = jsonObject.getInt(key);
            }
        } catch (JSONException e) {
            Log.e("JSONUtil", "parse json failed", e);
        }
        return value;
    }
}
