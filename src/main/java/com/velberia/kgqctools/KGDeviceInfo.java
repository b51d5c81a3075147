/*
 * Gathers device, network and app details through Android system services: telephony and
 * subscriber identifiers, the Wi-Fi MAC and IP address, screen size, app version and OS strings.
 * It can also place a call from a URI. getNetWorkType sorts the active connection into a class,
 * using getNetworkClass for mobile radio types. getKGNetWorkType and getKGNetWorkTypeById then
 * turn that class into a label or numeric id and add a carrier code that getProvidersName derives
 * from the IMSI prefix returned by getImsi. All methods are static and share no state, and many of
 * them swallow failures and return a fallback such as an empty string, -1, 0 or null.
 */
package com.velberia.kgqctools;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Proxy;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

public class KGDeviceInfo {
	/**
	 * Radio type codes that getNetworkClass switches on to sort a TelephonyManager network type
	 * into a class.
	 */
	public final static int NETWORK_TYPE_UNKNOWN = TelephonyManager.NETWORK_TYPE_UNKNOWN;
	public final static int NETWORK_TYPE_GPRS = TelephonyManager.NETWORK_TYPE_GPRS;
	public final static int NETWORK_TYPE_EDGE = TelephonyManager.NETWORK_TYPE_EDGE;
	public final static int NETWORK_TYPE_UMTS = TelephonyManager.NETWORK_TYPE_UMTS;
	public final static int NETWORK_TYPE_CDMA = TelephonyManager.NETWORK_TYPE_CDMA;
	public final static int NETWORK_TYPE_EVDO_0 = TelephonyManager.NETWORK_TYPE_EVDO_0;
	public final static int NETWORK_TYPE_EVDO_A = TelephonyManager.NETWORK_TYPE_EVDO_A;
	public final static int NETWORK_TYPE_1xRTT = TelephonyManager.NETWORK_TYPE_1xRTT;
	public final static int NETWORK_TYPE_HSDPA = 8;
	public final static int NETWORK_TYPE_HSUPA = 9;
	public final static int NETWORK_TYPE_HSPA = 10;
	public final static int NETWORK_TYPE_IDEN = 11;
	public final static int NETWORK_TYPE_EVDO_B = 12;
	public final static int NETWORK_TYPE_LTE = 13;
	public final static int NETWORK_TYPE_EHRPD = 14;
	public final static int NETWORK_TYPE_HSPAP = 15;
	
	/**
	 * Class codes produced by getNetWorkType and getNetworkClass, which getKGNetWorkType and
	 * getKGNetWorkTypeById map to a label or an id.
	 */
	private static final int NETWORK_CLASS_UNKNOWN = 0;
	private static final int NETWORK_CLASS_2_G = 1;
	private static final int NETWORK_CLASS_3_G = 2;
	private static final int NETWORK_CLASS_4_G =3;
	private static final int NETWORK_CLASS_WIFI =4;
	private static final int NETWORK_CLASS_WAP=5;
	
	
	/**
	 * Does nothing for a null or empty URI. Any exception from startActivity, such as a
	 * SecurityException for a missing call permission, is swallowed, so the caller gets no failure
	 * signal.
	 */
	public static void Call(Context mContext,String uriString) 
	{
		if(uriString==null || uriString.isEmpty()) 
		{
			
		}
		else {
            try {
                Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse(uriString));
                mContext.startActivity(intent);
            } catch (Exception ex) {
            }
		}
	}
	
	/**
	 * 先通过TelephonyManager获取设备ID，如果失败，则通过WifiManager获取Mac地址
	 */
	public static String getDeviceId(Context context) {
		String TAG = "KGQcTools";
		String deviceId = "";
		if (context == null) {
			Log.w(TAG, "context is null! ");
			return deviceId;
		}
		try {
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			deviceId = tm.getDeviceId();
		} catch (RuntimeException e) {
			Log.w(TAG, "Couldn't retrieve DeviceId for : " + context.getPackageName(), e);
			deviceId = "";
		}
		// Falls back to the Wi-Fi MAC when the telephony id is null, empty, or could not be read.
		if (deviceId == null || deviceId.isEmpty()) {
			deviceId = getMac(context);
		}
		return deviceId;
	}

	// 返回设备ID与MAC地址拼接的字符串
	public static String getDeviceIdEx(Context context) {
		String TAG = "KGQcTools";
		String deviceId = "";
		if (context == null) {
			Log.w(TAG, "context is null! ");
			return deviceId;
		}
		try {
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			deviceId = tm.getDeviceId();
			// Without a device id only the MAC is returned.
			deviceId = (deviceId == null ? "" : deviceId) + getMac(context);
		} catch (RuntimeException e) {
			// If getDeviceId throws, the concatenation is skipped and the empty string set at the
			// start is returned.
			Log.w(TAG, "Couldn't retrieve DeviceId for : " + context.getPackageName(), e);
		}
		return deviceId;
	}

	/**
	 * 获取手机IMEI标识符
	 */
	public static String getImei(Context context) {
		String TAG = "KGQcTools";
		String imei = "";
		if (context == null) {
			Log.w(TAG, "context is null! ");
			return imei;
		}
		try {
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			// Makes the same call as getDeviceId but has no MAC fallback, so a null or empty id is
			// returned as it is.
			imei = tm.getDeviceId();
		} catch (RuntimeException e) {
			Log.w(TAG, "Couldn't retrieve DeviceId for : " + context.getPackageName(), e);
			
		}
		return imei;
	}

	public static String getIpAddress(Context mContext)
	{
		// 获取wifi服务
		WifiManager wifiManager = (WifiManager)mContext.getSystemService(Context.WIFI_SERVICE);
		// 判断wifi是否开启
		if (!wifiManager.isWifiEnabled()) {
			// Returns the four-letter text "null", not a null reference, when Wi-Fi is off.
			return "null";
		}
		WifiInfo wifiInfo = wifiManager.getConnectionInfo();
		int ipAddress = wifiInfo.getIpAddress();
		// The first octet sits in the lowest byte, so the bytes are read from low to high: bytes
		// b0, b1, b2, b3 from lowest to highest give "b0.b1.b2.b3".
		return String.valueOf(ipAddress&0xFF) + "." +
			(ipAddress>>8&0xFF)  + "." +  
			(ipAddress>>16&0xFF) + "." +   
			(ipAddress>>24&0xFF) ; 
	}
    
    /**
	 * 获取当前网络类型：Wifi、运营商
	 */
	public static String getKGNetWorkType(Context mContext)
	{
		// Stays "Unknow" for class 0, which means no network, a disconnected network or an
		// unrecognised network.
		String KGNetWorkType = "Unknow";
		int nNetworkType = getNetWorkType(mContext);
		switch (nNetworkType)
		{
		case NETWORK_CLASS_2_G: KGNetWorkType = "Mobile2G_";break;
		case NETWORK_CLASS_3_G: KGNetWorkType = "Mobile3G_";break;
		case NETWORK_CLASS_4_G: KGNetWorkType = "Mobile4G_";break;
		case NETWORK_CLASS_WIFI: KGNetWorkType = "Wifi"; break;
		case NETWORK_CLASS_WAP: KGNetWorkType = "Wap";break;
		default:break;
		}
		// Mobile classes get the carrier code appended, e.g. 3G with code "10010" gives
		// "Mobile3G_10010". When no IMSI prefix matched, getProvidersName returns the same ""
		// literal, so the identity check succeeds and the label becomes "MobileUnknow".
		if(nNetworkType == NETWORK_CLASS_2_G ||
			nNetworkType == NETWORK_CLASS_3_G ||
			nNetworkType == NETWORK_CLASS_4_G)
		{
			String providerName = getProvidersName(mContext);
			if(providerName == "") 
			{
				KGNetWorkType = "MobileUnknow";
			} else {
				KGNetWorkType += providerName;
			}
		}
		return KGNetWorkType;
	}
	
	public static int getKGNetWorkTypeById(Context mContext)
	{
		int KGNetWorkTypeId = 0;
		int nNetworkType = getNetWorkType(mContext);
		// Base ids are 50, 60 and 70 for 2G, 3G and 4G, and 10 for Wi-Fi. WAP and unknown fall
		// through to 0.
		switch (nNetworkType)
		{
			case NETWORK_CLASS_2_G: KGNetWorkTypeId = 50;break;
			case NETWORK_CLASS_3_G: KGNetWorkTypeId = 60;break;
			case NETWORK_CLASS_4_G: KGNetWorkTypeId= 70;break;
			case NETWORK_CLASS_WIFI: KGNetWorkTypeId = 10; break;
			default:break;
		}
		// A matched carrier code adds 1, 2 or 3 to a mobile id, e.g. 4G with "10086" gives 70 + 3
		// = 73. An unmatched code leaves the base id.
		if(nNetworkType == NETWORK_CLASS_2_G ||
				nNetworkType == NETWORK_CLASS_3_G ||
				nNetworkType == NETWORK_CLASS_4_G)
		{
			String providerName = getProvidersName(mContext);
			if(providerName == "")
			{
				KGNetWorkTypeId += 0;
			} else {
				if(providerName.equals("10010"))
				{
					KGNetWorkTypeId += 1;
				} else if( providerName.equals("10000") )
				{
					KGNetWorkTypeId += 2;
				} else if( providerName.equals("10086") ){
					KGNetWorkTypeId += 3;
				}
			}
		}
		return KGNetWorkTypeId;
	}
	
	/**
	 * 获取手机MAC地址
	 */
	public static String getMac(Context context) {
		String TAG = "KGQcTools";
		String mac = "";
		if (context == null) {
			Log.w(TAG, "context is null! ");
			return mac;
		}
		try {
			WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
			WifiInfo wifiInfo = wifiManager.getConnectionInfo();
			// Any exception, including a null WifiManager or connection info, leaves mac as the
			// empty string.
			mac = wifiInfo.getMacAddress();
		} catch (Exception e) {
			Log.w(TAG, "Couldn't retrieve Mac for  : " + context.getPackageName(), e);
		}
		return mac;
	}
	
	/**
	 * 获取网络类型: 2G, 3G, 4G, Wifi,Wap
	 */
	public static int getNetWorkType(Context mContext) 
	{
		 ConnectivityManager connectivityManager;
		 NetworkInfo info;
		 // This default is returned when there is no active network, the network is not connected,
		 // its type is neither WIFI nor MOBILE, or an exception occurs.
		 int nType = NETWORK_CLASS_UNKNOWN;
		 try {   
			 connectivityManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
			 info=connectivityManager.getActiveNetworkInfo();
	        if (info == null)
	        {
	            return   nType;
	        }

		        if (info.isConnected())
		        {
		            if (info.getTypeName().equalsIgnoreCase("WIFI"))
		            {
		            	nType = NETWORK_CLASS_WIFI;
		            }
		            else if (info.getTypeName().equalsIgnoreCase("MOBILE"))
		            {
		                // A default proxy host marks mobile data as WAP before the radio type is
		                // checked, so WAP wins over 2G, 3G and 4G.
		                if (!TextUtils.isEmpty(Proxy.getDefaultHost())) {
		                	nType = NETWORK_CLASS_WAP;
		                } else {
		                	TelephonyManager telephonyManager = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
		                	nType = getNetworkClass(telephonyManager.getNetworkType());
		                }
		            }
		        }
		    } catch (Exception e) {
		    	Log.e("KGQcTools", e.toString());
		    }
		    return nType;			
	}

    /**
     * 获取当前应用的版本号
     */
    public static String getPackageVersion(Context context) {
        if (context == null) {
            Log.w("KGQcTools", "context is null! ");
            return "";
        }
        PackageInfo info = getPackageInfo(context);
        if (info == null) {
            return "";
        }
        return info.versionName;
    }

    /**
     * 获取手机系统版本
     */
    public static String getPhoneVersion() {
        return android.os.Build.VERSION.RELEASE;
    }

    /**
     * 获取手机型号
     */
    public static String getPhoneModel() {
        return android.os.Build.MODEL;
    }

    /**
     * 获取平台
     */
    public static String getPlatform() {
        return "android";
    }

    /**
     * 获取窗口宽度
     */
    public static int getScreenWidth(Context context) {
        // -1 signals a null context or a missing WindowManager.
        int screenWidth = -1;
        String TAG = "KGQcTools";
        if (context == null) {
            Log.w(TAG, "context is null! ");
            return screenWidth;
        }
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        if (windowManager != null) {
            DisplayMetrics displayMetrics = new DisplayMetrics();
            Display localDisplay = windowManager.getDefaultDisplay();
            localDisplay.getMetrics(displayMetrics);
            screenWidth = displayMetrics.widthPixels;
        } else {
            Log.w(TAG, "WindowManager is null! ");
        }
        return screenWidth;
    }

    /**
     * 获取窗口高度
     */
    public static int getScreenHeight(Context context) {
        // Uses the same lookup and -1 fallback as getScreenWidth but reads heightPixels.
        int screenHeight = -1;
        String TAG = "KGQcTools";
        if (context == null) {
            Log.w(TAG, "context is null! ");
            return screenHeight;
        }

        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        if (windowManager != null) {
            DisplayMetrics displayMetrics = new DisplayMetrics();
            Display localDisplay = windowManager.getDefaultDisplay();
            localDisplay.getMetrics(displayMetrics);
            screenHeight = displayMetrics.heightPixels;
        } else {
            Log.w(TAG, "WindowManager is null! ");
        }
        return screenHeight;
    }

    /**
     * 获取PackageInfo
     */
    private static PackageInfo getPackageInfo(Context context) {
        String TAG = "KGQcTools";
        if (context == null) {
            Log.w(TAG, "context is null! ");
            return null;
        }
        PackageManager pm = context.getPackageManager();
        if (pm == null) {
            return null;
        }
        PackageInfo pi = null;
        try {
            pi = pm.getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            Log.v(TAG, "Failed to find PackageInfo for current App : " + context.getPackageName());
            return null;
        } catch (RuntimeException e) {
            // Other runtime failures from the package manager also become null, without logging.
            return null;
        }
        return pi;

    }

    /**
     * 根据网络代码判断网络类别
     */
    private static int getNetworkClass(int networkType) {
		int networkclass = NETWORK_CLASS_UNKNOWN;
		// Any code not listed, including the unknown type, maps to class 0.
		switch (networkType) {  
		    //2G
            case NETWORK_TYPE_GPRS: //1
            case NETWORK_TYPE_EDGE: //2
            case NETWORK_TYPE_CDMA: //4
            case NETWORK_TYPE_1xRTT://7
            case NETWORK_TYPE_IDEN: //11
            	networkclass = NETWORK_CLASS_2_G; //2G
            	break;
            	//3G
            case NETWORK_TYPE_UMTS: //3
            case NETWORK_TYPE_EVDO_0: //5
            case NETWORK_TYPE_EVDO_A: //6
            case NETWORK_TYPE_HSDPA: //8
            case NETWORK_TYPE_HSUPA: //9
            case NETWORK_TYPE_HSPA: //10
            case NETWORK_TYPE_EVDO_B: //12
            case NETWORK_TYPE_EHRPD: //14
            case NETWORK_TYPE_HSPAP: //15
            networkclass = NETWORK_CLASS_3_G; //3G
            break;
		    //4G
            case NETWORK_TYPE_LTE: //13
            networkclass = NETWORK_CLASS_4_G; //4G
            	break;
            default:
            	networkclass = NETWORK_CLASS_UNKNOWN;
            	break;
            }
        return networkclass;
	}
    
  //获取运营商信息
  	public static String getProvidersName(Context mContext)
  	{
  		String ProvidersName = "";
    	String imsi = getImsi(mContext);
    	try
    	{
            // A null IMSI throws inside the try and the exception is swallowed, so the name stays
            // empty. An IMSI that matches none of the prefixes also yields an empty name.
            if (imsi.startsWith("46000") || imsi.startsWith("46002") || imsi.startsWith("46007"))
            {
            	ProvidersName = "10086";
            } else if ( imsi.startsWith("46001") ){
            	ProvidersName = "10010";
            } else if (imsi.startsWith("46003") || imsi.startsWith("46011")) {
            	ProvidersName = "10000";
            }
    	} catch (Exception ex) { }
    	return ProvidersName;
  	}
  	
  	/**
  	 * Returns "" for a null context or after a RuntimeException; otherwise returns whatever
  	 * getSubscriberId returns.
  	 */
  	public static String getImsi(Context mContext)
	{
		TelephonyManager telephonyManager;
		String imsi = "";
		String TAG = "KGQcTools";
		
		if (mContext == null) {
			Log.w(TAG, "context is null! ");
			return  imsi;
		}

		try {
			telephonyManager = (TelephonyManager)mContext .getSystemService(Context.TELEPHONY_SERVICE);
			imsi = telephonyManager.getSubscriberId();
		} catch (RuntimeException e) {
			Log.w(TAG, "Couldn't retrieve DeviceId for : " + mContext.getPackageName(), e);
		}

		return imsi;
	}
}
