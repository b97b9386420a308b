package net.createmod.catnip.net.base;

import net.minecraft.server.level.ServerPlayer;

/** Stand-in for Catnip's client-to-server packet: handled on the server for the sending player. */
public interface ServerboundPacketPayload {
    void handle(ServerPlayer player);
}
