// Stand-in for Minecraft 1.21.1's net.minecraft.client.resources.language.I18n (real: String.format over Language).
package net.minecraft.client.resources.language;

import java.util.IllegalFormatException;

import net.minecraft.locale.Language;

/**
 * Reads Language.getInstance() on every call, where Minecraft reads a field set through
 * setLanguage.
 */
public final class I18n {
    private I18n() {
    }

    /** The translation (or the key) formatted with String.format; "Format error: " + it when that fails. */
    public static String get(String key, Object... args) {
        String pattern = Language.getInstance().getOrDefault(key);
        try {
            return String.format(pattern, args);
        } catch (IllegalFormatException e) {
            return "Format error: " + pattern;
        }
    }

    public static boolean exists(String key) {
        return Language.getInstance().has(key);
    }
}
