package net.minecraft.client.renderer.blockentity;

import net.minecraft.client.Camera;

/** Stand-in for Minecraft's block entity render dispatcher: holds the camera. */
public class BlockEntityRenderDispatcher {
    public Camera camera = new Camera();
}
