/*
 * Carries a client's request to join two curved conveyor endpoints, and on the server repeats
 * every check before acting. The message holds two positions, two direction vectors and an
 * optional dye colour, which encode and decode write and read in one fixed order. handle queues
 * work on the server thread that checks reach, chunk and permission conditions, re-runs
 * CurvedConveyorPlacement.tryConnect, checks the player's item stack, places any missing endpoint
 * blocks and finally gives one ConveyorBezierConnection to both block entities.
 */
package com.alvivia.createmoreconveyor.network;

import com.alvivia.createmoreconveyor.content.curvedconveyor.ConveyorBezierConnection;
import com.alvivia.createmoreconveyor.content.curvedconveyor.CurvedConveyorBlock;
import com.alvivia.createmoreconveyor.content.curvedconveyor.CurvedConveyorBlockEntity;
import com.alvivia.createmoreconveyor.content.curvedconveyor.CurvedConveyorItem;
import com.alvivia.createmoreconveyor.content.curvedconveyor.CurvedConveyorPlacement;
import com.alvivia.createmoreconveyor.registry.CmcRegistries;

import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.NetworkEvent;

import org.jetbrains.annotations.Nullable;

public class CurvedConveyorPlacePacket {

    private final BlockPos posA;
    private final BlockPos posB;
    private final Vec3 dirA;
    private final Vec3 dirB;
    /**
     * Null means the connection has no colour; it travels as a presence flag followed by a value
     * only when present.
     */
    @Nullable
    private final DyeColor dyeColor;

    public CurvedConveyorPlacePacket(BlockPos posA, BlockPos posB, Vec3 dirA, Vec3 dirB, @Nullable DyeColor dyeColor) {
        this.posA = posA;
        this.posB = posB;
        this.dirA = dirA;
        this.dirB = dirB;
        this.dyeColor = dyeColor;
    }

    /** Encode into a buffer for network transmission. */
    public void encode(FriendlyByteBuf buf) {
        buf.m_130064_(posA);
        buf.m_130064_(posB);
        buf.writeDouble(dirA.f_82479_);
        buf.writeDouble(dirA.f_82480_);
        buf.writeDouble(dirA.f_82481_);
        buf.writeDouble(dirB.f_82479_);
        buf.writeDouble(dirB.f_82480_);
        buf.writeDouble(dirB.f_82481_);
        // The flag comes before the colour so decode knows whether a colour follows; decode must
        // read positions, six doubles, flag and colour in exactly this order.
        buf.writeBoolean(dyeColor != null);
        if (dyeColor != null) {
            buf.m_130130_(dyeColor.m_41060_());
        }
    }

    /** Decode from a buffer received from the client. */
    public static CurvedConveyorPlacePacket decode(FriendlyByteBuf buf) {
        BlockPos posA = buf.m_130135_();
        BlockPos posB = buf.m_130135_();
        Vec3 dirA = new Vec3(buf.readDouble(), buf.readDouble(), buf.readDouble());
        Vec3 dirB = new Vec3(buf.readDouble(), buf.readDouble(), buf.readDouble());
        DyeColor color = null;
        if (buf.readBoolean()) {
            color = DyeColor.m_41053_(buf.m_130242_());
        }
        return new CurvedConveyorPlacePacket(posA, posB, dirA, dirB, color);
    }

    /**
     * Server-side handler: re-validates the connection (anti-cheat) and places
     * the two endpoint blocks and their tile entity connections.
     */
    public void handle(Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context ctx = contextSupplier.get();
        // Runs later on the server thread, while setPacketHandled below marks the packet handled
        // as soon as the work is scheduled. Each return inside the lambda drops the request
        // without any reply to the client.
        ctx.enqueueWork(() -> {
            ServerPlayer player = ctx.getSender();
            if (player == null) return;

            Level level = player.m_9236_();

            // Server-side range check
            var playerPos = player.m_20182_();
            // The measured value is compared against MAX_PLAYER_REACH squared, 16384, so an
            // endpoint 100 blocks away gives 10000 and passes, while one 130 blocks away gives
            // 16900 and is rejected.
            if (playerPos.m_82557_(Vec3.m_82512_(posA)) > MAX_PLAYER_REACH * MAX_PLAYER_REACH) return;
            if (playerPos.m_82557_(Vec3.m_82512_(posB)) > MAX_PLAYER_REACH * MAX_PLAYER_REACH) return;

            // Only act on loaded chunks the player may modify
            if (!level.m_46749_(posA) || !level.m_46749_(posB)) return;
            if (!level.m_7966_(player, posA) || !level.m_7966_(player, posB)) return;

            // Re-validate on server (anti-cheat)
            var info = CurvedConveyorPlacement.tryConnect(level, posA, posB, dirA, dirB);
            if (!info.valid()) return;

            // Creative mode check + item cost check
            ItemStack cost = null;
            if (!player.m_7500_()) {
                ItemStack held = player.m_21205_();
                if (!(held.m_41720_() instanceof CurvedConveyorItem)) {
                    held = player.m_21206_();
                }
                if (!(held.m_41720_() instanceof CurvedConveyorItem) || held.m_41613_() < 2) return;
                cost = held;
            }

            // Place blocks if missing
            placeEndpoint(level, posA, dirA);
            placeEndpoint(level, posB, dirB);

            // Create connection on server
            var beA = level.m_7702_(posA);
            if (!(beA instanceof CurvedConveyorBlockEntity conveyorBeA)) return;
            var beB = level.m_7702_(posB);
            if (!(beB instanceof CurvedConveyorBlockEntity conveyorBeB)) return;

            // Item cost deduction
            if (cost != null) {
                cost.m_41774_(2);
            }

            // Build connection reference
            var connection = new ConveyorBezierConnection(posA, posB, info.handleA(), info.handleB(), dyeColor);

            // Add to both tile entities
            conveyorBeA.addConnection(connection);
            // The same connection instance goes to both ends, so A and B share one object rather
            // than holding two copies.
            conveyorBeB.addConnection(connection);
        });
        ctx.setPacketHandled(true);
    }

    /**
     * An existing curved conveyor block is left alone so an already placed endpoint can take
     * further connections, and nothing is placed unless one of the two state checks passes.
     */
    private void placeEndpoint(Level level, BlockPos pos, Vec3 dir) {
        BlockState current = level.m_8055_(pos);
        if (current.m_60734_() instanceof CurvedConveyorBlock) return;
        if (!current.m_60795_() && !current.m_247087_()) return;

        // The middle component of dir is replaced by 0, so only the other two choose the facing;
        // for example (1, 0.5, 0) and (1, 0, 0) give the same result.
        Direction facing = Direction.m_122372_((float) dir.f_82479_, 0, (float) dir.f_82481_);
        BlockState newState = CmcRegistries.CURVED_CONVEYOR_BLOCK.get().m_49966_()
            .m_61124_(CurvedConveyorBlock.FACING, facing);
        level.m_7731_(pos, newState, 3);
    }

    /**
     * Endpoints farther than this many blocks from the player's position are rejected in handle.
     */
    private static final double MAX_PLAYER_REACH = 128.0;
}
