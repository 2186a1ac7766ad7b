/*
 * Holds the plugin version string as a mutable public static.
 */
package io.evvanix.plugins.inappupdater;

public class PluginVersionData {
    public static String text = "8.0.0";
}
