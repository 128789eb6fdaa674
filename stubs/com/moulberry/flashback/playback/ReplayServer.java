// Stand-in for Flashback's replay server: only the replay's length.
package com.moulberry.flashback.playback;

public class ReplayServer {
    private final int totalReplayTicks;

    public ReplayServer(int totalReplayTicks) {
        this.totalReplayTicks = totalReplayTicks;
    }

    public int getTotalReplayTicks() {
        return totalReplayTicks;
    }
}
