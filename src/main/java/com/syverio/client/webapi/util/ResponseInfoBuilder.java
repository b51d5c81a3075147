package com.syverio.client.webapi.util;

import com.syverio.client.api.utils.ResponseInfo;

import java.net.HttpURLConnection;

import org.json.JSONObject;

/**
 * Fills a ResponseInfo from a web api answer of the form {"code": .., "msg": .., "data": ..}.
 */
public class ResponseInfoBuilder {

    /** Code given when the answer is not the JSON the web api sends. */
    public static final int CODE_PARSE_ERROR = -2;

    /**
     * An HTTP status other than 200 keeps that status as the code; an answer that does not parse
     * gets CODE_PARSE_ERROR. The raw answer is kept as the data in both cases.
     */
    public static void handleHttpResponse(ResponseInfo responseInfo, int httpCode, String response) {
        // Any status other than 200, 201 and 204 included, counts as an error, and the body is not
        // parsed.
        if (httpCode != HttpURLConnection.HTTP_OK) {
            responseInfo.setCode(httpCode);
            responseInfo.setMsg("http error, http code is " + httpCode);
            responseInfo.setData(response);
            return;
        }
        try {
            JSONObject json = new JSONObject(response);
            // A missing code, or one that is not an integer, throws into the catch and gives
            // CODE_PARSE_ERROR.
            responseInfo.setCode(Integer.parseInt(json.getString("code")));
            // A missing msg or data becomes an empty string instead of failing the parse.
            responseInfo.setMsg(json.optString("msg"));
            responseInfo.setData(json.optString("data"));
        } catch (Exception e) {
            responseInfo.setCode(CODE_PARSE_ERROR);
            responseInfo.setMsg("parse response failed, " + e.getMessage());
            responseInfo.setData(response);
        }
    }
}
