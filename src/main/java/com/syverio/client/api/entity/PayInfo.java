/*
 * Holds a purchase request as plain mutable fields, each with a getter and setter that store and
 * return it unchanged, with no checks and no defaults beyond Java's null and zero. The game fills
 * one before paying, XGWhaleUtils copies most of its fields into the Whale SDK's PayInfo, and
 * every PayCallBack method takes a PayInfo alongside its PayResult. Because nothing validates on
 * set, a half-filled object passes through this class without complaint.
 */
package com.syverio.client.api.entity;

/**
 * What the game pays for: role, product, amounts (in the smallest currency unit) and the game's
 * own trade number.
 */
public class PayInfo {

    /**
     * Identifiers are strings, so any id format is kept exactly as the game gives it.
     */
    private String uid;
    private String zoneId;
    private String serverId;
    private String roleId;
    private String roleName;
    /**
     * Levels are strings too, so a role level of 12 is stored and passed on as "12".
     */
    private String roleLevel;
    private String roleVipLevel;
    private String partyName;
    private String currencyName;
    private String productId;
    private String productName;
    private String productDesc;
    private String productUnit;
    /**
     * The quantity and prices are ints that read as 0 when never set; nothing here checks that
     * productQuantity times productUnitPrice equals totalAmount, for example 3 x 600 = 1800.
     */
    private int productQuantity;
    private int productUnitPrice;
    private int totalAmount;
    /**
     * payAmount is held apart from totalAmount and is the amount XGWhaleUtils forwards;
     * productDesc, productUnitPrice, totalAmount, customInfo and gameCallbackUrl are not copied
     * there.
     */
    private int payAmount;
    private String customInfo;
    /**
     * PayResult carries a gameTradeNo as well, which lets a result be matched to the request it
     * answers.
     */
    private String gameTradeNo;
    private String gameCallbackUrl;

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

    public String getCurrencyName() {
        return currencyName;
    }

    public void setCurrencyName(String currencyName) {
        this.currencyName = currencyName;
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

    public String getProductDesc() {
        return productDesc;
    }

    public void setProductDesc(String productDesc) {
        this.productDesc = productDesc;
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

    /**
     * No range check: a zero or negative quantity is stored as given.
     */
    public void setProductQuantity(int productQuantity) {
        this.productQuantity = productQuantity;
    }

    public int getProductUnitPrice() {
        return productUnitPrice;
    }

    public void setProductUnitPrice(int productUnitPrice) {
        this.productUnitPrice = productUnitPrice;
    }

    public int getTotalAmount() {
        return totalAmount;
    }

    public void setTotalAmount(int totalAmount) {
        this.totalAmount = totalAmount;
    }

    public int getPayAmount() {
        return payAmount;
    }

    public void setPayAmount(int payAmount) {
        this.payAmount = payAmount;
    }

    public String getCustomInfo() {
        return customInfo;
    }

    public void setCustomInfo(String customInfo) {
        this.customInfo = customInfo;
    }

    public String getGameTradeNo() {
        return gameTradeNo;
    }

    public void setGameTradeNo(String gameTradeNo) {
        this.gameTradeNo = gameTradeNo;
    }

    public String getGameCallbackUrl() {
        return gameCallbackUrl;
    }

    public void setGameCallbackUrl(String gameCallbackUrl) {
        this.gameCallbackUrl = gameCallbackUrl;
    }
}
