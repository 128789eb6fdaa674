// Stand-in for Minecraft's local player: the replay camera's position and rotation.
package net.minecraft.client.player;

import net.minecraft.world.phys.Vec3;

public class LocalPlayer {
    /**
     * Fixed once built, unlike Minecraft's player, which moves.
     */
    private final Vec3 position;
    private final float yRot;
    private final float xRot;

    public LocalPlayer(Vec3 position, float yRot, float xRot) {
        this.position = position;
        this.yRot = yRot;
        this.xRot = xRot;
    }

    public Vec3 position() {
        return position;
    }

    public float getYRot() {
        return yRot;
    }

    public float getXRot() {
        return xRot;
    }
}
