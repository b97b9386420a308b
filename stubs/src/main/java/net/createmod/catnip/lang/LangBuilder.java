package net.createmod.catnip.lang;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;

/** Stand-in for Catnip's LangBuilder: builds a message in a mod's namespace and shows it. */
public class LangBuilder {
    private final String namespace;
    private Component component;

    public LangBuilder(final String namespace) {
        this.namespace = namespace;
    }

    /** The key is taken in the namespace: "chain_conveyor.too_far" in create gives create.chain_conveyor.too_far. */
    public LangBuilder translate(final String key) {
        component = Component.translatable(namespace + "." + key);
        return this;
    }

    public LangBuilder text(final String text) {
        component = Component.literal(text);
        return this;
    }

    public LangBuilder style(final ChatFormatting format) {
        component = component.withStyle(format);
        return this;
    }

    /** Shows the message on the player's status line, above the hotbar. */
    public void sendStatus(final Player player) {
        player.displayClientMessage(component, true);
    }
}
