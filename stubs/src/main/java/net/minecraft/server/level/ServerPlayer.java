package net.minecraft.server.level;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;

/** Stand-in for Minecraft's ServerPlayer; in the stand-in's single player it is also the client's player. */
public class ServerPlayer extends Player {
    private GameType gameMode = GameType.SURVIVAL;

    public ServerPlayer(final Level level) {
        super(level);
    }

    public boolean setGameMode(final GameType gameMode) {
        final boolean changed = this.gameMode != gameMode;
        this.gameMode = gameMode;
        return changed;
    }

    @Override
    public boolean isCreative() {
        return gameMode == GameType.CREATIVE;
    }
}
