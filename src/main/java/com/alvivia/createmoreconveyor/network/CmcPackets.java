/*
 * Sets up the mod's single network channel and wraps sending on it. register() must run before
 * sendToServer, sendToClient or getChannel are used, because CHANNEL stays null until then.
 */
package com.alvivia.createmoreconveyor.network;

import com.alvivia.createmoreconveyor.CreateMoreConveyor;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;

public final class CmcPackets {

    private static final String PROTOCOL_VERSION = "1";
    private static SimpleChannel CHANNEL;

    public static void register() {
        // Both acceptors require the exact string "1", so a peer reporting any other protocol
        // version is refused; bump PROTOCOL_VERSION whenever a packet's wire layout changes.
        CHANNEL = NetworkRegistry.newSimpleChannel(
            CreateMoreConveyor.id("main"),
            () -> PROTOCOL_VERSION,
            v -> PROTOCOL_VERSION.equals(v),
            v -> PROTOCOL_VERSION.equals(v)
        );

        int id = 0;
        // Discriminators follow registration order from 0, so both sides must register messages in
        // the same order; append new messages after this one to keep existing ids.
        CHANNEL.messageBuilder(CurvedConveyorPlacePacket.class, id++, NetworkDirection.PLAY_TO_SERVER)
            .encoder(CurvedConveyorPlacePacket::encode)
            .decoder(CurvedConveyorPlacePacket::decode)
            .consumerMainThread(CurvedConveyorPlacePacket::handle)
            .add();
    }

    public static void sendToServer(Object msg) {
        CHANNEL.sendToServer(msg);
    }

    public static void sendToClient(Object msg, ServerPlayer player) {
        CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), msg);
    }

    public static SimpleChannel getChannel() {
        return CHANNEL;
    }

    private CmcPackets() {}
}
