/*
 * Activity-side push handler backed by the push SDK, using the Application that
 * MessageApplicationHandler keeps in its static field, so configApplication must run first. enable
 * runs PushHelper.init, whose registration callbacks set the enabled and registered flags through
 * the public setters. disable unregisters and clears the enabled flag only after the SDK reports
 * success. Tag calls wrap the SDK's append, delete and replace operations, while the alias,
 * notification and display methods do nothing or return false.
 */
package com.syverio.message.impl;

import android.app.Activity;

import com.tencent.android.tpush.XGIOperateCallback;
import com.tencent.android.tpush.XGPushConfig;
import com.tencent.android.tpush.XGPushManager;
import com.syverio.client.api.utils.XGLog;
import com.syverio.client.message.api.IMessageActivityHandler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class MessageActivityHandler implements IMessageActivityHandler {
	
	/**
	 * Starts false; written by PushHelper's registration callbacks and by disable's success
	 * callback.
	 */
	private boolean isEnabled;
	/**
	 * Set true or false by PushHelper's registration callbacks; disable leaves it unchanged.
	 */
	private boolean isRegistered;
	
	@Override
	public void configActivity(Activity activity) {
		XGLog.d("message handler config activity start");
		XGLog.d("message handler config activity end");
	}

	@Override
	public void enable() {
		XGLog.d("message handler set enable start");
		try {
			// Any Throwable from init is caught and only printed, so enable never reports failure;
			// registration finishes later in PushHelper's callback.
			PushHelper.init(MessageApplicationHandler.mApplication);
		} catch (Throwable e) {
			e.printStackTrace();
		}
		XGLog.d("message handler enable end");
	}

	@Override
	public void disable() {
		XGLog.d("message handler set disable start");
		// Unregistration is asynchronous: this method returns before either callback runs, and a
		// failure leaves isEnabled as it was.
		XGPushManager.unregisterPush(MessageApplicationHandler.mApplication,new XGIOperateCallback() {
    		@Override
    		public void onSuccess(Object data, int flag) {
    			XGLog.i("反注册成功");
    			isEnabled = false;
    		}
    		@Override
    		public void onFail(Object data, int errCode, String msg) {
    			XGLog.i("反注册失败，错误码：" + errCode + ",错误信息：" + msg);
    		}
    	});
		XGLog.d("message handler disable start");
	}

	public void setEnabled(boolean enable) {
		this.isEnabled = enable;
	}

	@Override
	public boolean isEnabled() {
		return isEnabled;
	}

	@Override
	public boolean isRegistered() {
		return isRegistered;
	}

	public void setRegistered(boolean registered) {
		isRegistered = registered;
	}

	@Override
	public String getDevicetoken() {
		try {
			// Returns an empty string when no Application has been stored or when the SDK call
			// throws.
			if (MessageApplicationHandler.mApplication != null) {
				return XGPushConfig.getToken(MessageApplicationHandler.mApplication);
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
		return "";
	}

	@Override
	public void addLocalNotification(int delaySecond, int title, int content,
			int soundId, int builderId, int smallIcon, int largeIcon, int priority, int badge) {
		// NO-OP
	}
	
	@Override
	public boolean addTag(String[] tags) {
		XGLog.d("message handler add tag start, tags : " + Arrays.toString(tags));
		try {
			// The HashSet drops duplicate tags; a null array makes Arrays.asList throw, which is
			// caught and yields false.
			Set<String> tagSet = new HashSet<>(Arrays.asList(tags));
			
			// The operation name carries the current millisecond time; true below means only that
			// this call did not throw, since the SDK's outcome is not awaited.
			XGPushManager.appendTags(MessageApplicationHandler.mApplication, "appendTags:"+System.currentTimeMillis(), tagSet);
			
			return true;
		} catch (Throwable e) {
			e.printStackTrace();
		}
		XGLog.d("message handler add tag end, result is : fail");
		return false;
	}

	@Override
	public boolean delTag(String[] tags) {
		XGLog.d("message handler delete tag start, tags : " + Arrays.toString(tags));
		
		try {
			Set<String> tagSet = new HashSet<>(Arrays.asList(tags));
			// Unlike the add and update calls, the delete operation always uses the fixed name
			// delTags.
			XGPushManager.delTags(MessageApplicationHandler.mApplication, "delTags", tagSet);
			
			return true;
		} catch (Throwable e) {
			e.printStackTrace();
		}
		
		XGLog.d("message handler delete tag end, result is fail");
		return false;
	}

	@Override
	public boolean updateTag(String[] tags) {
		XGLog.d("message handler update tag start, tags : " + Arrays.toString(tags));
		
		try {
			Set<String> tagSet = new HashSet<>(Arrays.asList(tags));
			
			// Replaces the device's whole tag set with these tags instead of adding to it.
			XGPushManager.clearAndAppendTags(MessageApplicationHandler.mApplication, "clearAndAppendTags :"+System.currentTimeMillis(), tagSet);
			
			return true;
		} catch (Throwable e) {
			e.printStackTrace();
		}
		
		return false;
	}


	/**
	 * Treats a missing or null result entry as false and otherwise returns the stored flag.
	 */
	private Boolean getResult(HashMap<String, Boolean> resultInfo) {
		Boolean res;
		if (resultInfo.get("result") == null) {
			res = false;
		} else {
			res = resultInfo.get("result");
		}
		return res;
	}
	
	@Override
	public List<String> listTag() {
		// Always a new empty list; tags are never read back from the SDK.
		return new ArrayList<>();
	}
	
	@Override
	public void setNoDisturbMode(int startHour, int startMinute, int endHour, int endMinute) {
		// NO-OP
	}
	
	@Override
	public void setDisplayNotificationNumber(int number) {
		// NO-OP
	}
	
	@Override
	public boolean addAlias(String alias, String aliasType) {
		// Alias calls never reach the SDK and always report failure.
		XGLog.d("message handler add alias start , alias = " + alias + ", aliasType = " + aliasType);
		XGLog.d("message handler addAlias end , alias = " + alias + ", aliasType = " + aliasType + ", result is fail");
		return false;
	}
	
	@Override
	public boolean removeAlias(String alias, String aliasType) {
		XGLog.d("message handler remove alias end , alias = " + alias + ", aliasType = " + aliasType);
		XGLog.d("message handler remove alias end , alias = " + alias + ", aliasType = " + aliasType + ", result is fail");
		return false;
	}
	
	@Override
	public boolean addExclusiveAlias(String alias, String aliasType) {
		return false;
	}
	
	@Override
	public void setPushCheck(String s) {
		// NO-OP
	}
	
	@Override
	public void setNotificaitonOnForeground(String s){
		// NO-OP
	}
	
	@Override
	public void setResourcePackageName(String packageName){
		// NO-OP
	}

}
