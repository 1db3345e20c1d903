// Stand-in for Minecraft 1.21.1's net.minecraft.client.resources.language.LanguageManager: knows en_us; the host
// adds languages through getLanguages().put(code, info) and picks one with setSelected(code) (real members).
package net.minecraft.client.resources.language;

import java.util.SortedMap;
import java.util.TreeMap;

/**
 * Starts with en_us only and is never filled from resource packs, unlike Minecraft.
 */
public class LanguageManager {
    private final SortedMap<String, LanguageInfo> languages = new TreeMap<>();
    private String selected;

    public LanguageManager(String selected) {
        this.selected = selected;
        languages.put("en_us", new LanguageInfo("US", "English", false));
    }

    public String getSelected() {
        return selected;
    }

    public void setSelected(String code) {
        selected = code;
    }

    public LanguageInfo getLanguage(String code) {
        return languages.get(code);
    }

    public SortedMap<String, LanguageInfo> getLanguages() {
        return languages;
    }
}
