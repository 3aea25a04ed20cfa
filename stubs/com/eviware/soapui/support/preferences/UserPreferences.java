/* Stand-in for the vendor framework's UserPreferences: the user preferences of the node ROOT_NODE_NAME; nothing here keeps any. */
package com.eviware.soapui.support.preferences;

public class UserPreferences {

    public static String ROOT_NODE_NAME = "virtserver";
}
