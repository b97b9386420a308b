/*
 * Registers the curved conveyor's six Ponder storyboards with the Ponder API under the mod id
 * returned by getModId. Each storyboard name is paired with a static scene method in
 * CurvedConveyorScenes.
 */
package com.alvivia.createmoreconveyor.content.ponder;

import com.alvivia.createmoreconveyor.CreateMoreConveyor;

import net.createmod.ponder.api.registration.PonderPlugin;
import net.createmod.ponder.api.registration.PonderSceneRegistrationHelper;
import net.minecraft.resources.ResourceLocation;

/**
 * Ponder plugin that registers the Ponder scenes (interactive tutorials)
 * for the Curved Conveyor.
 */
public class CmcPonderPlugin implements PonderPlugin {

    @Override
    public String getModId() {
        return "createmoreconveyor";
    }

    @Override
    public void registerScenes(PonderSceneRegistrationHelper<ResourceLocation> helper) {
        // All six scenes attach to the one component id built by CreateMoreConveyor.id. The string
        // in each addStoryBoard call matches the id that the matching scene method passes to
        // scene.title.
        helper.forComponents(CreateMoreConveyor.id("curved_conveyor"))
                .addStoryBoard("placement", CurvedConveyorScenes::placement)
                .addStoryBoard("chaining", CurvedConveyorScenes::chaining)
                .addStoryBoard("transport", CurvedConveyorScenes::transport)
                .addStoryBoard("speed_and_direction", CurvedConveyorScenes::speedAndDirection)
                .addStoryBoard("processing", CurvedConveyorScenes::processing)
                .addStoryBoard("dyeing", CurvedConveyorScenes::dyeing);
    }
}
