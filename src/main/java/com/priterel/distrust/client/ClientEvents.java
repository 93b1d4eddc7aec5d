/*
 * Has no members, so registering it on the game bus subscribes nothing.
 */
package com.priterel.distrust.client;

public class ClientEvents {
}
