package net.createmod.catnip.platform;

import net.createmod.catnip.net.base.ServerboundPacketPayload;
import net.minecraft.client.Minecraft;
import net.minecraft.server.level.ServerPlayer;

/** Stand-in for Catnip's platform services; the network alone is used. */
public final class CatnipServices {
    public static final Network NETWORK = new Network();

    private CatnipServices() {
    }

    /**
     * In the stand-in's single player the client's player is also the server's, so a packet sent
     * to the server is handled at once for that player.
     */
    public static final class Network {
        public void sendToServer(final ServerboundPacketPayload packet) {
            packet.handle((ServerPlayer) Minecraft.getInstance().player);
        }
    }
}
