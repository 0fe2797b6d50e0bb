/*
 * Holds only the numeric id of an unread announcement.
 */
package com.tapsdk.billboard.entities;

/**
 * 未读公告
 */
public class UnreadItem {
    public int id;
}
