/*
 * Copies the XG pay, pay-result and push entities into the Whale SDK's same-named classes; each
 * method returns null for null input and otherwise a new Whale object. Pay info is copied only in
 * part, while push info also gets a device token, alias and alias type taken from SDK state rather
 * than from the PushInfo itself.
 */
package com.syverio.client.api.utils;

import com.syverio.client.api.SYVERIO;
import com.syverio.client.api.entity.PayInfo;
import com.syverio.client.api.entity.PayResult;
import com.syverio.client.api.entity.PushInfo;
import com.syverio.client.core.service.AuthService;

/**
 * Turns the XG pay and push entities into the Whale SDK's, field by field.
 */
public class XGWhaleUtils {

    public static com.fenredor.data.client.whalesdk.PayInfo getWhalePayInfoFromXGPayInfo(PayInfo info) {
        if (info == null) {
            return null;
        }
        // productDesc, productUnitPrice, totalAmount, customInfo and gameCallbackUrl are not
        // passed on to this object.
        com.fenredor.data.client.whalesdk.PayInfo whale = new com.fenredor.data.client.whalesdk.PayInfo();
        whale.setUid(info.getUid());
        whale.setZoneId(info.getZoneId());
        whale.setServerId(info.getServerId());
        whale.setRoleId(info.getRoleId());
        whale.setRoleName(info.getRoleName());
        whale.setRoleLevel(info.getRoleLevel());
        whale.setRoleVipLevel(info.getRoleVipLevel());
        whale.setPartyName(info.getPartyName());
        whale.setProductId(info.getProductId());
        whale.setProductName(info.getProductName());
        whale.setProductUnit(info.getProductUnit());
        whale.setProductQuantity(info.getProductQuantity());
        whale.setCurrencyName(info.getCurrencyName());
        // payAmount, not totalAmount, is the amount the Whale side receives.
        whale.setPayAmount(info.getPayAmount());
        whale.setGameTradeNo(info.getGameTradeNo());
        return whale;
    }

    public static com.fenredor.data.client.whalesdk.PayResult getWhalePayResultFromXGPayResult(PayResult result) {
        if (result == null) {
            return null;
        }
        // All six PayResult fields are passed on, nulls included.
        com.fenredor.data.client.whalesdk.PayResult whale = new com.fenredor.data.client.whalesdk.PayResult();
        whale.setCode(result.getCode());
        whale.setMsg(result.getMsg());
        whale.setGameTradeNo(result.getGameTradeNo());
        whale.setXgTradeNo(result.getXgTradeNo());
        whale.setChannelCode(result.getChannelCode());
        whale.setChannelMsg(result.getChannelMsg());
        return whale;
    }

    public static com.fenredor.data.client.whalesdk.PushInfo getWhalePushInfoFromXGPushInfo(PushInfo info) {
        if (info == null) {
            return null;
        }
        com.fenredor.data.client.whalesdk.PushInfo whale = new com.fenredor.data.client.whalesdk.PushInfo();
        whale.setMsgType(info.getMsgType());
        // Read from shared SDK state at call time, so the entity reflects the current device token
        // and login uid.
        whale.setDeviceToken(SYVERIO.getInstance().getDeviceToken());
        whale.setAlias(AuthService.getUid());
        // The alias type is the configured channel id, which is null if the settings are not
        // loaded.
        whale.setAliasType(XGInfo.getChannelId());
        return whale;
    }
}
