/*
 * User settings of the viewer, kept through java.util.prefs so that they persist across restarts.
 */
package com.lanmeno.log.gui.config.api;

import java.util.prefs.Preferences;

public final class Config {

    private static final Preferences prefs = Preferences.userNodeForPackage(Config.class);

    private Config() {
    }

    public static String getProperty(String key) {
        return prefs.get(key, null);
    }

    /**
     * @return the stored constant, or the default when none (or an unknown one) is stored
     */
    public static <E extends Enum<E>> E getProperty(String key, E defaultValue) {
        String value = prefs.get(key, null);
        try {
            return value == null ? defaultValue : Enum.valueOf(defaultValue.getDeclaringClass(), value);
        } catch (IllegalArgumentException ex) {
            return defaultValue;
        }
    }

    public static void setProperty(String key, String value) {
        prefs.put(key, value);
    }

    public static void setProperty(String key, Enum<?> value) {
        prefs.put(key, value.name());
    }

    public static boolean isActive(String key) {
        return prefs.getBoolean(key, false);
    }

    public static void setActive(String key, boolean active) {
        prefs.putBoolean(key, active);
    }
}
