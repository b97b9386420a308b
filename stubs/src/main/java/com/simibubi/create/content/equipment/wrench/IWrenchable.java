package com.simibubi.create.content.equipment.wrench;

import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.block.state.BlockState;

/** Stand-in for Create's IWrenchable: a block the wrench acts on. */
public interface IWrenchable {
    /**
     * The usual wrench removal: the block is taken out of the world. The stand-in's blocks have no
     * loot, so the player is handed nothing here.
     */
    default InteractionResult onSneakWrenched(final BlockState state, final UseOnContext context) {
        context.getLevel().destroyBlock(context.getClickedPos(), false);
        return InteractionResult.SUCCESS;
    }
}
