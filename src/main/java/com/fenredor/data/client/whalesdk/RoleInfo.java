/*
 * Read-only view of a game role: sixteen private String fields, each with a getter and no setter.
 * Levels, ages and gender are Strings rather than numbers, so code that needs arithmetic must
 * parse them and handle null or non-numeric text. zoneId and serverId come with readable zoneName
 * and serverName fields, so ids and labels can differ.
 */
package com.fenredor.data.client.whalesdk;

/**
 * A game role as the Whale SDK reports it.
 */
public class RoleInfo {
    private String uid;
    private String roleId;
    private String roleName;
    private String roleType;
    private String roleLevel;
    private String roleVipLevel;
    private String zoneId;
    private String zoneName;
    private String serverId;
    private String serverName;
    private String gender;
    private String partyName;
    /**
     * ageInGame and accountAgeInGame are separate Strings, one per role and one per account, and
     * no unit is fixed here.
     */
    private String ageInGame;
    private String accountAgeInGame;
    private String roleFigure;
    private String ext;

    public String getUid() {
        return uid;
    }

    public String getRoleId() {
        return roleId;
    }

    public String getRoleName() {
        return roleName;
    }

    public String getRoleType() {
        return roleType;
    }

    public String getRoleLevel() {
        return roleLevel;
    }

    public String getRoleVipLevel() {
        return roleVipLevel;
    }

    public String getZoneId() {
        return zoneId;
    }

    public String getZoneName() {
        return zoneName;
    }

    public String getServerId() {
        return serverId;
    }

    public String getServerName() {
        return serverName;
    }

    public String getGender() {
        return gender;
    }

    public String getPartyName() {
        return partyName;
    }

    public String getAgeInGame() {
        return ageInGame;
    }

    public String getAccountAgeInGame() {
        return accountAgeInGame;
    }

    public String getRoleFigure() {
        return roleFigure;
    }

    public String getExt() {
        return ext;
    }
}
