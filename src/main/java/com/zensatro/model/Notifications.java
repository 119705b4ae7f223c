/*
 * Two public flags, push and mail, both false unless set.
 */
package com.zensatro.model;

public class Notifications {
    public boolean notification_push;
    public boolean notification_mail;
}
