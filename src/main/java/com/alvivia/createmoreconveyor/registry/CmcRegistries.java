/*
 * Declares the mod's blocks, items, block entity types and creative tab, each through a deferred
 * register under the namespace "createmoreconveyor". The RegistryObject fields are only handles;
 * their suppliers run when Forge fires the matching registry event, which requires register(bus)
 * to have attached all four registers to the mod event bus. Several suppliers call get() on other
 * entries, so they rely on blocks being registered before items, block entity types and tab
 * contents.
 */
package com.alvivia.createmoreconveyor.registry;

import com.alvivia.createmoreconveyor.content.curvedconveyor.CurvedConveyorBlock;
import com.alvivia.createmoreconveyor.content.curvedconveyor.CurvedConveyorBlockEntity;
import com.alvivia.createmoreconveyor.content.curvedconveyor.CurvedConveyorItem;
import com.alvivia.createmoreconveyor.content.curvedconveyor.FakeCurvedConveyorBlock;
import com.alvivia.createmoreconveyor.content.curvedconveyor.FakeCurvedConveyorBlockEntity;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public final class CmcRegistries {

    /**
     * All four registers repeat the same namespace literal, so renaming it means changing each one
     * together.
     */
    public static final DeferredRegister<Block> BLOCKS =
            DeferredRegister.create(ForgeRegistries.BLOCKS, "createmoreconveyor");

    public static final DeferredRegister<Item> ITEMS =
            DeferredRegister.create(ForgeRegistries.ITEMS, "createmoreconveyor");

    public static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITIES =
            DeferredRegister.create(ForgeRegistries.BLOCK_ENTITY_TYPES, "createmoreconveyor");

    /**
     * The tab's icon and contents are given as lambdas, so CURVED_CONVEYOR_ITEM.get() is only
     * called when the tab is built or shown, after items exist.
     */
    public static final DeferredRegister<CreativeModeTab> CREATIVE_TABS =
            DeferredRegister.create(Registries.f_279569_, "createmoreconveyor");

    // --- Blocks ---

    public static final RegistryObject<CurvedConveyorBlock> CURVED_CONVEYOR_BLOCK =
            BLOCKS.register("curved_conveyor", () -> new CurvedConveyorBlock(
                BlockBehaviour.Properties.m_284310_()
                    .m_284180_(MapColor.f_283906_)
                    .m_60978_(0.8f)
                    .m_60918_(SoundType.f_56743_)
                    .m_60955_()
            ));

    /**
     * Registered under "fake_curved_conveyor" as a block separate from the real curved conveyor,
     * and paired with its own block entity type, FAKE_CURVED_CONVEYOR_BE.
     */
    public static final RegistryObject<FakeCurvedConveyorBlock> FAKE_CURVED_CONVEYOR_BLOCK =
            BLOCKS.register("fake_curved_conveyor", () -> new FakeCurvedConveyorBlock(
                BlockBehaviour.Properties.m_284310_()
                    .m_284180_(MapColor.f_283808_)
                    .m_60978_(0.8f)
                    .m_60955_()
                    .m_60988_()
                    .m_222994_()
            ));

    // --- Items ---

    public static final RegistryObject<CurvedConveyorItem> CURVED_CONVEYOR_ITEM =
            ITEMS.register("curved_conveyor", () -> new CurvedConveyorItem(
                new Item.Properties()
                    .m_41487_(64)
            ));

    /**
     * Its name must differ from "curved_conveyor", which CURVED_CONVEYOR_ITEM already holds in the
     * item registry; names only need to be unique within one registry, so the block shares that
     * name. Its supplier calls CURVED_CONVEYOR_BLOCK.get(), which works because Forge registers
     * blocks before items. The creative tab lists only CURVED_CONVEYOR_ITEM, not this block item.
     */
    public static final RegistryObject<BlockItem> CURVED_CONVEYOR_BLOCK_ITEM =
            ITEMS.register("curved_conveyor_block", () -> new BlockItem(
                CURVED_CONVEYOR_BLOCK.get(),
                new Item.Properties()
            ));

    // --- Block Entities ---

    public static final RegistryObject<BlockEntityType<CurvedConveyorBlockEntity>> CURVED_CONVEYOR_BE =
            BLOCK_ENTITIES.register("curved_conveyor", () ->
                BlockEntityType.Builder.m_155273_(
                    CurvedConveyorBlockEntity::new,
                    CURVED_CONVEYOR_BLOCK.get()
                ).m_58966_(null)
            );

    /**
     * As with CURVED_CONVEYOR_BE above, the type is built from a constructor reference and one
     * block, whose get() runs inside the supplier so it resolves only after blocks are registered.
     */
    public static final RegistryObject<BlockEntityType<FakeCurvedConveyorBlockEntity>> FAKE_CURVED_CONVEYOR_BE =
            BLOCK_ENTITIES.register("fake_curved_conveyor", () ->
                BlockEntityType.Builder.m_155273_(
                    FakeCurvedConveyorBlockEntity::new,
                    FAKE_CURVED_CONVEYOR_BLOCK.get()
                ).m_58966_(null)
            );

    // --- Creative Tab ---

    public static final RegistryObject<CreativeModeTab> MAIN_TAB =
            CREATIVE_TABS.register("main", () -> CreativeModeTab.builder()
                    .m_257941_(Component.m_237115_(
                        "itemGroup.createmoreconveyor"))
                    .m_257737_(() -> CURVED_CONVEYOR_ITEM.get().m_7968_())
                    .m_257501_((params, output) ->
                        output.m_246326_(CURVED_CONVEYOR_ITEM.get()))
                    .m_257652_());

    // --- Registration ---

    public static void register(IEventBus bus) {
        // Call once during mod construction with the mod event bus; a register attached after its
        // registry event has fired never creates its entries, and later get() calls on those
        // RegistryObjects fail.
        BLOCKS.register(bus);
        ITEMS.register(bus);
        BLOCK_ENTITIES.register(bus);
        CREATIVE_TABS.register(bus);
    }

    /**
     * Holds only static registrations, so no instances are made.
     */
    private CmcRegistries() {}
}
