/*
 * Holds the NamespacedKeys shared across the plugin, each namespaced to the running Main instance.
 * The keys are built during static initialization, so the class must first be touched after
 * onEnable sets the instance. If it loads earlier, the IllegalStateException escapes as an
 * ExceptionInInitializerError, and later uses of the class fail with NoClassDefFoundError.
 */
package com.norsarix.linkblocks;

import org.bukkit.NamespacedKey;
import org.bukkit.plugin.java.JavaPlugin;

public class PluginKeys {

    /**
     * Throws instead of building a key with a null plugin.
     */
    private static JavaPlugin getPluginInstance() {
        Main i = Main.getInstance();
        if (i == null) {
            throw new IllegalStateException("Plugin not enabled!");
        }
        return i;
    }

    // NamespacedKeys
    public static final NamespacedKey LINKBLOCK_TYPE = new NamespacedKey(getPluginInstance(), "linkblock_type");
    public static final NamespacedKey LINKBLOCK_ID = new NamespacedKey(getPluginInstance(), "linkblock_id");
    public static final NamespacedKey PERSONAL_SET_TYPE = new NamespacedKey(getPluginInstance(), "personal_set_type");
    public static final NamespacedKey LINKBLOCK_OWNER_UUID = new NamespacedKey(getPluginInstance(), "linkblock_owner_uuid");
    public static final NamespacedKey LINKBLOCK_OWNER_NAME = new NamespacedKey(getPluginInstance(), "linkblock_owner_name");
    public static final NamespacedKey LOSTBLOCK_OWNER_UUID = new NamespacedKey(getPluginInstance(), "lostblock_gui_owner_uuid");
    public static final NamespacedKey LOSTBLOCK_INDEX = new NamespacedKey(getPluginInstance(), "lostblock_index");
    public static final NamespacedKey LOSTBLOCK_RECOVERY_COST = new NamespacedKey(getPluginInstance(), "lostblock_recovery_cost");
    public static final NamespacedKey GUI_ACTION = new NamespacedKey(getPluginInstance(), "gui_action");
    public static final NamespacedKey GUI_TARGET_PAGE = new NamespacedKey(getPluginInstance(), "gui_target_page");

    /**
     * Private constructor, since the class only serves its constants.
     */
    private PluginKeys() {}
}
