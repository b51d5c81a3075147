/*
 * A fieldless class; its instances carry no data of their own.
 */
package com.syverio.client.api.entity;

public class InviteInfo {
}
