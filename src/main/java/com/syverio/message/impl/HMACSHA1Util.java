/*
 * Helpers for signing a request. The keys of a JSON object are sorted and joined into a key=value
 * string, that string gets an HMAC-SHA1 under a text key, and the raw MAC bytes are rendered as
 * lowercase hex. addValuesignJSJsonObject fills the object while skipping blank values, so those
 * never reach the signed string.
 */
package com.syverio.message.impl;

import android.text.TextUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

public class HMACSHA1Util {
	private static final String MAC_NAME = "HmacSHA1";
	private static final String ENCODING = "UTF-8";
	/**
	 * Returns null for a null array, otherwise two lowercase hex digits per byte; a negative byte
	 * such as -1 prints as ff, so a 20-byte SHA-1 MAC becomes 40 characters.
	 */
	public static StringBuilder bytesToHexString(byte[] bytes) {
	 if(bytes == null) {
	 return null;
	 }

	 //STEP 1. 构造一个StringBuilder对象来存储结果
	 StringBuilder sb = new StringBuilder();

	 //STEP 2. 遍历数组中的每个普通字节 
	 for(byte b: bytes) {
	 //STEP 3. 将每个byte都转换为2个十六进制字符串的形式（前面不够两位的，如果补“0”
	 sb.append(String.format("%02x", b));
	 }

	 //STEP 4. 返回结果给调用者 
	 return sb;
	}
	
	/**
	 * Both strings are encoded as UTF-8, and a null text or key throws before any MAC work;
	 * callers must handle the checked exception.
	 */
	public static byte[] HmacSHA1Encrypt(String encryptText, String encryptKey) throws Exception {
	    byte[] data=encryptKey.getBytes(ENCODING);
	    //根据给定的字节数组构造一个密钥,第二参数指定一个密钥算法的名称
	    SecretKeySpec secretKey=new SecretKeySpec(data, MAC_NAME);
	    //生成一个指定 Mac 算法 的 Mac 对象
	    Mac mac= Mac.getInstance(MAC_NAME);
	    //用给定密钥初始化 Mac 对象
	    mac.init(secretKey);

	    byte[] text=encryptText.getBytes(ENCODING);
	    //完成 Mac 操作 
	    return mac.doFinal(text);
	}
	
	/**
	 * Skips a null value and one whose toString is empty, so such keys are absent from the object
	 * and from any string later built by jsonToStringSign.
	 */
	public static void addValuesignJSJsonObject(String key, Object value,JSONObject jsonObject) throws JSONException
    {
		if(value==null)
			return;
        if(TextUtils.isEmpty(value.toString()))
        {
            return;
        }
        jsonObject.put(key, value);

    }
	
	 /**
	  * Keys sort by String.compareTo, so uppercase orders before lowercase and a prefix before its
	  * extensions: keys b, a and aliasType with values 2, 1 and x give a=1&aliasType=x&b=2.
	  */
	 public static String jsonToStringSign(JSONObject jsonObject)
	    {
		 Iterator<String> it = jsonObject.keys();
	        //存入key值
	        List<String> paramList=new ArrayList<String>();
	        //存入value值
	        List<String> paramValueList = new ArrayList<String>();
	        while (it.hasNext())
	        {
	            String key=it.next();
	            paramList.add(key);
	        }
	        //根据key值进行升序排序
	        Collections.sort(paramList);
	        
	        //遍历JSONObject，通过排序后的key值遍历value到paramValueList
	        for (int i=0;i<paramList.size();i++)
	        {
	            try {
	                paramValueList.add(jsonObject.getString(paramList.get(i)));
	            } catch (JSONException e) {
	                e.printStackTrace();
	            }

	        }

	        //将key和value，组成key=value&key=value
	        String s="";


	        for (int i=0;i<paramList.size();i++)
	        {


	            s+=paramList.get(i)+"="+paramValueList.get(i);
	            if (i+1<paramList.size())
	            {
	                s+="&";
	            }

	        }

	        // Removes every backslash character from the joined text before it is returned for
	        // signing.
	        s = s.replaceAll("\\\\", "");
	        return s;
	    }
	 
	/**
	 * Uses the device default locale and the 14-digit yyyyMMddHHmmss pattern.
	 */
	public static String getNowTimeString() {
        Date date = new Date();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
        return sdf.format(date);
    }

}
