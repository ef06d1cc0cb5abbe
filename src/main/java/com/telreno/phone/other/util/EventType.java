/*
 * Lists the event kinds that EventBroadcastHelper can broadcast.
 */
package com.telreno.phone.other.util;

public enum EventType {
    LOGIN;
}
