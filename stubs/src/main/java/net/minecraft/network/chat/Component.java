package net.minecraft.network.chat;

import net.minecraft.ChatFormatting;

/**
 * Stand-in for Minecraft's text component: a literal text or a translation key, and its colour.
 * The stand-in has no language files, so a key reads as itself, as the game shows a missing one.
 */
public record Component(String text, ChatFormatting color) {
    public static Component literal(final String text) {
        return new Component(text, null);
    }

    public static Component translatable(final String key) {
        return new Component(key, null);
    }

    public Component withStyle(final ChatFormatting format) {
        return new Component(text, format);
    }

    public String getString() {
        return text;
    }
}
