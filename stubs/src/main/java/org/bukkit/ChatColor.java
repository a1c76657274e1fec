// Stand-in for Bukkit's ChatColor: the two colour-code helpers LinkBlocks uses.
package org.bukkit;

public enum ChatColor {
    /**
     * There are no colour constants here, unlike Bukkit's ChatColor, which names each colour.
     */
    ;
    public static String translateAlternateColorCodes(char altColorChar, String text) {
        char[] chars = text.toCharArray();
        for (int i = 0; i < chars.length - 1; i++) {
            if (chars[i] == altColorChar && "0123456789AaBbCcDdEeFfKkLlMmNnOoRrXx".indexOf(chars[i + 1]) >= 0) {
                chars[i] = '\u00A7';
                chars[i + 1] = Character.toLowerCase(chars[i + 1]);
            }
        }
        return new String(chars);
    }

    public static String stripColor(String input) {
        return input == null ? null : input.replaceAll("(?i)\u00A7[0-9a-fk-orx]", "");
    }
}
