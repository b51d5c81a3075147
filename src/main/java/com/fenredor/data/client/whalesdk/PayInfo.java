/*
 * Mutable holder for one payment, filled by the caller through its setters. WhaleSDK.onPaySuccess
 * sends the whole object in the "pay_success" event under "payInfo". It then reads productUnit,
 * productName, productId, productQuantity, currencyName and payAmount to forward the purchase to
 * the attribution helpers whose switches are on. The other pay_* events send it only under
 * "payInfo". String fields stay null and int fields stay 0 until they are set.
 */
package com.fenredor.data.client.whalesdk;

/**
 * A payment as the Whale SDK reports it: the role that pays, the product and the amount.
 */
public class PayInfo {
    /**
     * Kept apart from roleId, so one uid can pay through different roles.
     */
    private String uid;
    private String zoneId;
    private String serverId;
    private String roleId;
    private String roleName;
    private String roleLevel;
    private String roleVipLevel;
    private String partyName;
    /**
     * productId, productName and productUnit are passed as separate arguments to both attribution
     * purchase calls in WhaleSDK.
     */
    private String productId;
    private String productName;
    private String productUnit;
    /**
     * A primitive, so a quantity that is never set reaches the purchase calls as 0.
     */
    private int productQuantity;
    private String currencyName;
    /**
     * Passed as the int amount to both attribution purchase calls; it is 0 if never set. The unit
     * is not fixed here.
     */
    private int payAmount;
    /**
     * PayResult carries a field of the same name, so a result can be matched to its PayInfo.
     */
    private String gameTradeNo;

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getZoneId() {
        return zoneId;
    }

    public void setZoneId(String zoneId) {
        this.zoneId = zoneId;
    }

    public String getServerId() {
        return serverId;
    }

    public void setServerId(String serverId) {
        this.serverId = serverId;
    }

    public String getRoleId() {
        return roleId;
    }

    public void setRoleId(String roleId) {
        this.roleId = roleId;
    }

    public String getRoleName() {
        return roleName;
    }

    public void setRoleName(String roleName) {
        this.roleName = roleName;
    }

    public String getRoleLevel() {
        return roleLevel;
    }

    public void setRoleLevel(String roleLevel) {
        this.roleLevel = roleLevel;
    }

    public String getRoleVipLevel() {
        return roleVipLevel;
    }

    public void setRoleVipLevel(String roleVipLevel) {
        this.roleVipLevel = roleVipLevel;
    }

    public String getPartyName() {
        return partyName;
    }

    public void setPartyName(String partyName) {
        this.partyName = partyName;
    }

    public String getProductId() {
        return productId;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public String getProductName() {
        return productName;
    }

    public void setProductName(String productName) {
        this.productName = productName;
    }

    public String getProductUnit() {
        return productUnit;
    }

    public void setProductUnit(String productUnit) {
        this.productUnit = productUnit;
    }

    public int getProductQuantity() {
        return productQuantity;
    }

    public void setProductQuantity(int productQuantity) {
        this.productQuantity = productQuantity;
    }

    public String getCurrencyName() {
        return currencyName;
    }

    public void setCurrencyName(String currencyName) {
        this.currencyName = currencyName;
    }

    public int getPayAmount() {
        return payAmount;
    }

    public void setPayAmount(int payAmount) {
        this.payAmount = payAmount;
    }

    public String getGameTradeNo() {
        return gameTradeNo;
    }

    public void setGameTradeNo(String gameTradeNo) {
        this.gameTradeNo = gameTradeNo;
    }
}
