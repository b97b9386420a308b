/*
 * Supplies Jade's item-storage view for curved conveyors. On the server, getGroups gathers each
 * non-empty transported stack from every curve attached to the targeted endpoint, redirecting a
 * fake block to its controller. It then merges matching stacks into a single group. A curve's
 * inventory is read from this endpoint when it controls that curve; otherwise it is read from the
 * block entity at the curve's other position. On the client, each resulting stack is mapped into
 * an item view.
 */
package com.alvivia.createmoreconveyor.compat.jade;

import com.alvivia.createmoreconveyor.content.curvedconveyor.ConveyorBezierConnection;
import com.alvivia.createmoreconveyor.content.curvedconveyor.CurvedConveyorBlockEntity;
import com.alvivia.createmoreconveyor.content.curvedconveyor.FakeCurvedConveyorBlockEntity;
import com.alvivia.createmoreconveyor.content.curvedconveyor.transport.CurvedConveyorInventory;
import com.alvivia.createmoreconveyor.content.curvedconveyor.transport.CurvedTransportedItem;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;

import snownee.jade.api.Accessor;
import snownee.jade.api.view.ClientViewGroup;
import snownee.jade.api.view.IClientExtensionProvider;
import snownee.jade.api.view.IServerExtensionProvider;
import snownee.jade.api.view.ItemView;
import snownee.jade.api.view.ViewGroup;

/**
 * Jade item storage provider for curved conveyors.
 * Shows all items transported through a conveyor.
 */
public enum CurvedConveyorItemProvider implements IServerExtensionProvider<BlockEntity, ItemStack>,
        IClientExtensionProvider<ItemStack, ItemView> {

    /**
     * A single stateless instance, shared by both registrations in the plugin.
     */
    INSTANCE;

    @Override
    public ResourceLocation getUid() {
        return CmcJadePlugin.CURVED_BELT_ITEMS;
    }

    @Override
    public List<ViewGroup<ItemStack>> getGroups(ServerPlayer player, ServerLevel level, BlockEntity target,
                                                boolean showDetails) {
        // Collect items from this conveyor's endpoints
        List<ItemStack> allItems = new ArrayList<>();

        if (target instanceof CurvedConveyorBlockEntity be) {
            collectItemsFromEndpoint(be, allItems);
        } else if (target instanceof FakeCurvedConveyorBlockEntity fake) {
            // A fake block is read through its controller; if the controller is null, nothing is
            // collected and the method returns null.
            CurvedConveyorBlockEntity controller = fake.getController();
            if (controller != null) {
                collectItemsFromEndpoint(controller, allItems);
            }
        }

        // When nothing was collected, the method returns null rather than an empty group.
        if (allItems.isEmpty()) return null;

        // Compact duplicate items for cleaner display
        List<ItemStack> compacted = new ArrayList<>();
        // Greedy merge: each stack joins the first compacted entry it matches, provided the
        // combined size stays within that entry's limit; otherwise it starts a new entry. For
        // example, with a limit of 64, same-item stacks of 40, 20 and 10 give entries of 60 and
        // 10.
        for (ItemStack stack : allItems) {
            boolean merged = false;
            for (ItemStack existing : compacted) {
                if (ItemStack.m_150942_(existing, stack)
                        && existing.m_41613_() + stack.m_41613_() <= existing.m_41741_()) {
                    existing.m_41769_(stack.m_41613_());
                    merged = true;
                    break;
                }
            }
            if (!merged) {
                compacted.add(stack.m_41777_());
            }
        }

        // All compacted stacks are reported together as one group.
        return List.of(new ViewGroup<>(compacted));
    }

    /**
     * Collects items from the given endpoint entity for all its connections.
     */
    private void collectItemsFromEndpoint(CurvedConveyorBlockEntity be, List<ItemStack> out) {
        // Each curve attached to this endpoint is visited once, and curves whose inventory cannot
        // be found are skipped.
        for (Map.Entry<BlockPos, ConveyorBezierConnection> entry : be.getCurves().entrySet()) {
            CurvedConveyorInventory inv;
            // When this endpoint controls the curve, its own inventories map holds the items under
            // the curve's map key.
            if (be.isController(entry.getKey())) {
                inv = be.getInventories().get(entry.getKey());
            } else {
                // Otherwise the block entity at the curve's key position is looked up, and the
                // curve is skipped if it is not a curved conveyor. That entity's inventory is
                // fetched by this endpoint's own position.
                BlockEntity other = be.m_58904_().m_7702_(entry.getKey());
                if (!(other instanceof CurvedConveyorBlockEntity otherBe)) continue;
                inv = otherBe.getInventory(be.m_58899_());
            }
            if (inv == null) continue;

            for (CurvedTransportedItem item : inv.getItems()) {
                // Empty stacks are left out so they do not add blank entries to the view.
                if (!item.stack.m_41619_()) out.add(item.stack.m_41777_());
            }
        }
    }

    @Override
    public List<ClientViewGroup<ItemView>> getClientGroups(Accessor<?> accessor, List<ViewGroup<ItemStack>> groups) {
        // Each server-side stack becomes an item view, with the groups kept in the same order.
        return ClientViewGroup.map(groups, ItemView::new, null);
    }
}
