package com.syverio.client.api.entity;

/**
 * The game's role as the channel sees it when it enters the game.
 */
public class RoleInfo {

    /**
     * Only the server id is carried.
     */
    private String serverId;

    public String getServerId() {
        return serverId;
    }

    public void setServerId(String serverId) {
        this.serverId = serverId;
    }
}
