/*
 * Registers a Jade plugin for items carried on curved conveyors. One shared provider is attached
 * on the common side to both the real and the fake curved conveyor block entity types. The same
 * provider is also registered on the client side to turn the reported stacks into item views.
 */
package com.alvivia.createmoreconveyor.compat.jade;

import com.alvivia.createmoreconveyor.content.curvedconveyor.CurvedConveyorBlockEntity;
import com.alvivia.createmoreconveyor.content.curvedconveyor.FakeCurvedConveyorBlockEntity;

import net.minecraft.resources.ResourceLocation;

import snownee.jade.api.IWailaClientRegistration;
import snownee.jade.api.IWailaCommonRegistration;
import snownee.jade.api.IWailaPlugin;
import snownee.jade.api.WailaPlugin;

@WailaPlugin
public class CmcJadePlugin implements IWailaPlugin {

    /**
     * Uid returned by the provider's getUid, so the common and client registrations refer to one
     * entry.
     */
    public static final ResourceLocation CURVED_BELT_ITEMS = new ResourceLocation("createmoreconveyor",
            "curved_belt_items");

    @Override
    public void register(IWailaCommonRegistration registration) {
        registration.registerItemStorage(CurvedConveyorItemProvider.INSTANCE, CurvedConveyorBlockEntity.class);
        // Fake blocks are covered too, because the provider redirects them to their controller.
        registration.registerItemStorage(CurvedConveyorItemProvider.INSTANCE, FakeCurvedConveyorBlockEntity.class);
    }

    @SuppressWarnings("removal")
    @Override
    public void registerClient(IWailaClientRegistration registration) {
        registration.registerItemStorageClient(CurvedConveyorItemProvider.INSTANCE);
    }
}
