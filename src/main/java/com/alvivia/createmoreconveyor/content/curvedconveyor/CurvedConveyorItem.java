/*
 * Places curved conveyors in two clicks. The first click stores the target position and the
 * player's look direction, snapped to a compass direction, in the stack's ConnectingFrom tag. The
 * second click validates the pair with CurvedConveyorPlacement.tryConnect, and the client then
 * sends a CurvedConveyorPlacePacket that carries any dye held in the offhand. If the player is
 * sneaking during the second click, its point becomes the next first point, so conveyors can be
 * chained; otherwise the stored point is cleared. Sneak-using the item while not aimed at a block
 * also clears it, and the tooltip shows any pending point.
 */
package com.alvivia.createmoreconveyor.content.curvedconveyor;

import com.alvivia.createmoreconveyor.network.CmcPackets;
import com.alvivia.createmoreconveyor.network.CurvedConveyorPlacePacket;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.DyeItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

public class CurvedConveyorItem extends Item {

    /**
     * Keys of the pending-connection compound; the direction is stored under the literal keys
     * DirX, DirY and DirZ next to Pos.
     */
    public static final String TAG_CONNECTING = "ConnectingFrom";
    public static final String TAG_POS = "Pos";
    public static final String TAG_DIRECTION = "Direction";

    public CurvedConveyorItem(Properties properties) {
        super(properties);
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level,
                                List<Component> tooltip, TooltipFlag flag) {
        super.m_7373_(stack, level, tooltip, flag);
        tooltip.add(Component.m_237115_("item.createmoreconveyor.curved_conveyor.tooltip")
                .m_130940_(ChatFormatting.GOLD));
        tooltip.add(Component.m_237115_("item.createmoreconveyor.curved_conveyor.tooltip.detail")
                .m_130940_(ChatFormatting.DARK_GRAY));

        // The tooltip adds the pending first point only when one is stored and its position can be
        // read back.
        if (hasStoredPosition(stack)) {
            BlockPos stored = getStoredPosition(stack);
            if (stored != null) {
                tooltip.add(Component.m_237110_("message.createmoreconveyor.first_point_set",
                        stored.m_123341_(), stored.m_123342_(), stored.m_123343_())
                        .m_130940_(ChatFormatting.GREEN));
            }
        }
    }

    @Override
    public InteractionResult m_6225_(UseOnContext context) {
        Level level = context.m_43725_();
        Player player = context.m_43723_();

        if (player == null) return InteractionResult.PASS;

        ItemStack stack = context.m_43722_();
        // The target is the block beside the clicked face, not the clicked block itself.
        BlockPos clickedPos = context.m_8083_().m_121945_(context.m_43719_());

        CompoundTag tag = stack.m_41784_();

        // Check if we already have a position stored
        if (tag.m_128441_(TAG_CONNECTING)) {
            CompoundTag connecting = tag.m_128469_(TAG_CONNECTING);
            BlockPos firstPos = NbtUtils.m_129239_(connecting.m_128469_(TAG_POS));
            Vec3 firstDir = new Vec3(connecting.m_128459_("DirX"),
                    connecting.m_128459_("DirY"),
                    connecting.m_128459_("DirZ"));

            // Second click - attempt to place conveyor
            if (firstPos.equals(clickedPos)) {
                if (!level.m_5776_()) {
                    player.m_5661_(
                            Component.m_237115_("message.createmoreconveyor.same_position")
                                    .m_130940_(ChatFormatting.RED), true);
                }
                return InteractionResult.FAIL;
            }

            DyeColor dyeColor = getDyeColorFromOffhand(player);
            // The second end's direction comes from where the player looks at the second click,
            // snapped like the first.
            Vec3 secondDir = snapToCardinal(player.m_20154_());
            CurvedConveyorPlacement.PlacementInfo info =
                    CurvedConveyorPlacement.tryConnect(level, firstPos, clickedPos, firstDir, secondDir);
            // Validation runs on both sides, but the error message is sent only from the server,
            // so the player sees it once.
            if (!info.valid()) {
                if (!level.m_5776_()) {
                    player.m_5661_(info.errorMessage().m_6881_()
                            .m_130940_(ChatFormatting.RED), true);
                }
                return InteractionResult.FAIL;
            }

            // This method places no blocks itself; only the client sends the placement request,
            // with a dye colour that may be null.
            if (level.m_5776_()) {
                CmcPackets.sendToServer(
                        new CurvedConveyorPlacePacket(firstPos, clickedPos, firstDir, secondDir, dyeColor));
            }

            // Chaining stores the second end and its direction as the new start, so the next click
            // continues from there.
            if (player.m_6144_()) {
                storeConnection(stack, clickedPos, secondDir);
                if (!level.m_5776_()) {
                    player.m_5661_(
                            Component.m_237110_("message.createmoreconveyor.belt_chained",
                                    clickedPos.m_123341_(), clickedPos.m_123342_(),
                                    clickedPos.m_123343_()).m_130940_(ChatFormatting.GREEN), true);
                }
            } else {
                clearConnection(stack);
                if (!level.m_5776_()) {
                    player.m_5661_(
                            Component.m_237115_("message.createmoreconveyor.conveyor_placed")
                                    .m_130940_(ChatFormatting.GREEN), true);
                }
            }

            return InteractionResult.m_19078_(level.m_5776_());
        }

        // First click - store position and direction
        Vec3 snapped = snapToCardinal(player.m_20154_());
        storeConnection(stack, clickedPos, snapped);

        if (!level.m_5776_()) {
            player.m_5661_(
                    Component.m_237110_("message.createmoreconveyor.first_point_set",
                            clickedPos.m_123341_(), clickedPos.m_123342_(), clickedPos.m_123343_())
                            .m_130940_(ChatFormatting.GREEN), true);
        }

        return InteractionResult.m_19078_(level.m_5776_());
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);

        // Sneak-use clears the stored position
        if (player.m_6144_()) {
            clearConnection(stack);
            if (!level.m_5776_()) {
                player.m_5661_(
                        Component.m_237115_("message.createmoreconveyor.placement_cleared")
                                .m_130940_(ChatFormatting.GRAY), true);
            }
            // Sneak use in the air always clears and reports a sided success; without sneaking it
            // passes.
            return InteractionResultHolder.m_19092_(stack, level.m_5776_());
        }

        return InteractionResultHolder.m_19098_(stack);
    }

    // helpers

    @Nullable
    private static DyeColor getDyeColorFromOffhand(Player player) {
        ItemStack offhand = player.m_21120_(InteractionHand.OFF_HAND);
        // Returns null when the offhand holds no dye, and the packet then carries no colour.
        if (!offhand.m_41619_() && offhand.m_41720_() instanceof DyeItem dyeItem) {
            return dyeItem.m_41089_();
        }
        return null;
    }

    /**
     * Replaces any pending connection outright, so a stored start is never merged with an older
     * one.
     */
    private void storeConnection(ItemStack stack, BlockPos pos, Vec3 dir) {
        CompoundTag tag = stack.m_41784_();
        CompoundTag connecting = new CompoundTag();
        connecting.m_128365_(TAG_POS, NbtUtils.m_129224_(pos));
        connecting.m_128347_("DirX", dir.f_82479_);
        connecting.m_128347_("DirY", dir.f_82480_);
        connecting.m_128347_("DirZ", dir.f_82481_);
        tag.m_128365_(TAG_CONNECTING, connecting);
    }

    private void clearConnection(ItemStack stack) {
        CompoundTag tag = stack.m_41783_();
        if (tag != null) {
            tag.m_128473_(TAG_CONNECTING);
            // Drops the stack's tag when nothing else is left in it, so the stack carries no empty
            // tag.
            if (tag.m_128456_()) {
                stack.m_41751_(null);
            }
        }
    }

    private static Vec3 snapToCardinal(Vec3 look) {
        // Converts the look vector to a horizontal angle measured from +Z, rounds it to the
        // nearest quarter turn and rebuilds a unit vector with Y set to 0. For look (0.6, -0.2,
        // 0.8) the angle 0.64 rad is 0.41 quarter turns, which rounds to 0 and gives (0, 0, 1).
        // For (0.9, 0, 0.3) the angle 1.25 rad rounds to 1 quarter turn and gives roughly (1, 0,
        // 0).
        double angle = Math.atan2(look.f_82479_, look.f_82481_);
        double snapped = Math.round(angle / (Math.PI / 2)) * (Math.PI / 2);
        return new Vec3(Math.sin(snapped), 0, Math.cos(snapped));
    }

    public static boolean hasStoredPosition(ItemStack stack) {
        CompoundTag tag = stack.m_41783_();
        return tag != null && tag.m_128441_(TAG_CONNECTING);
    }

    /**
     * Returns null when no connection is stored, which is why the tooltip checks the result before
     * using it.
     */
    public static BlockPos getStoredPosition(ItemStack stack) {
        CompoundTag tag = stack.m_41783_();
        if (tag != null && tag.m_128441_(TAG_CONNECTING)) {
            return NbtUtils.m_129239_(tag.m_128469_(TAG_CONNECTING).m_128469_(TAG_POS));
        }
        return null;
    }
}
