/*
 * Makes the location library's default manager available in this app's package, with no changes.
 */
package com.melvalin.mydealerapp;

public class DefaultLocationManager extends com.melvalin.location.DefaultLocationManager
{

}
