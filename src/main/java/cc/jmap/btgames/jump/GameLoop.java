/*
 * Drives the game on its own thread, which the constructor starts after the canvas and GameLogic
 * exist. While idle, it polls every 400 ms, still handling messages, and resumes once the canvas
 * is shown. Otherwise each pass handles messages, runs GameLogic.update, repaints, sends the
 * status to the peer and waits out a frame of at least 100 ms. frameCount is shared with
 * GameLogic, which resets it and reads it for the level-0 object delay.
 */
package cc.jmap.btgames.jump;

import unnamed.Packet;

public final class GameLoop implements Runnable {
    private JumpCanvas canvas;
    /**
     * Starts true, so no frame runs until resume() or a shown canvas clears it.
     */
    private volatile boolean idle = true;
    private volatile boolean running = true;
    public static int screenWidth = 640;
    public static int screenHeight = 360;
    public static int startDelay = 3;
    private static int frameCount = 0;
    public GameLogic logic;

    public GameLoop() {
        running = true;
        idle = true;
        this.canvas = new JumpCanvas();
        this.logic = new GameLogic();
        new Thread(this).start();
    }
    
    /**
     * resetGame calls this at each start, so frame-based delays count from the new game.
     */
    public static void resetFrameCount(int value) {
        frameCount = 0;
    }

    public static int getFrameCount() {
        return frameCount;
    }

    public final void run() {
        int spinCount = 0;

        // While idle is true the thread stays in the 400 ms polling loop below. Frames run only
        // once it turns false.
        while(this.running) {
            try {
                while(this.idle) {
                    long now;
                    // The visibility check waits 1 s after BallJumpMidlet.pauseTimestamp and, in
                    // multiplayer, the first 5 s of a game. It applies only in states 1 and 5.
                    if ((now = System.currentTimeMillis()) - BallJumpMidlet.pauseTimestamp >= 1000L
                            && (now - GameLogic.gameStartTime > 5000L || GameLogic.gameMode == 0)
                            && (GameLogic.state == 1 || GameLogic.state == 5)) {
                        if (!this.idle && !this.canvas.isShown()) {
                            this.idle = true;
                            GameLogic.instance.pauseGame();
                            GameLogic.pauseStartTime = System.currentTimeMillis();
                        } else if (this.idle && this.canvas.isShown()) {
                            this.idle = false;
                            GameLogic.instance.resumeGameSynced();
                            // The pause length is added to gameStartTime: paused at 10000 and
                            // resumed at 13000 moves it 3000 ms later.
                            if (GameLogic.pauseStartTime > 0L) {
                                long resumedAt = System.currentTimeMillis();
                                GameLogic.gameStartTime += resumedAt - GameLogic.pauseStartTime;
                                GameLogic.pauseStartTime = 0L;
                            }
                        }
                    }

                    Thread.sleep(400L);
                    this.logic.tickSession();
                }

                long frameStart = System.currentTimeMillis();
                this.logic.tickSession();
                // A multiplayer game in state 1 does nothing while the link is down, apart from
                // handling messages.
                if (GameLogic.gameMode == 0 || MessageHandler.connected || GameLogic.state != 1) {
                    this.logic.update();
                    if (GameLogic.state != 6) {
                        JumpCanvas.instance.repaint();
                    }
                    if (GameLogic.gameMode != 0 && MessageHandler.connected && GameLogic.getState() == 1) {
                        try {
                            // Sound effects go out only when some are pending, and then the count
                            // is cleared; the status table goes out every frame.
                            if (SoundManager.getEffects() != 0) {
                                Packet packet = Packet.create();
                                packet.setType3();
                                GameLogic.instance.session.send(packet);
                                SoundManager.resetEffects();
                            }

                            Packet status = Packet.create();
                            status.buildStatusTable();
                            GameLogic.instance.session.send(status);
                        } catch (Exception sendError) {
                            Log.log("sendSyncBedBall ex=" + sendError);
                        }
                    }

                    ++frameCount;
                    // keep each frame at least 100 ms long
                    long now = System.currentTimeMillis();
                    while (now - frameStart < 100L) {
                        now = System.currentTimeMillis();
                        // Yields on every 16th spin.
                        if ((spinCount & 15) == 0) {
                            Thread.yield();
                        }
                        ++spinCount;
                    }
                    Thread.yield();
                }
            } catch (Exception ex) {
                // Errors are logged, and the loop goes on while running is true.
                Log.log("GameLoop run Exception " + ex.toString());
                Log.log("GameLoop run Exception " + ex.getMessage());
            }
        }

    }

    /**
     * Counts frames and repaints outside states 6 and 8. While the link is down, it sends 107 once
     * every 15 calls, at counts 14, 29 and so on.
     */
    public static void tick() {
        if (GameLogic.state != 8 && GameLogic.state != 6) {
            JumpCanvas.instance.repaint();
        }

        ++frameCount;
        if (!MessageHandler.connected && frameCount % 15 == 14) {
            GameLogic.sendCommand(1, 107);
        }
    }

    public final void resume() {
        this.idle = false;
    }

    /**
     * Checked at the top of each outer pass, after any idle polling ends.
     */
    public final void stop() {
        try {
            this.running = false;
        } catch (Exception ex) {
            Log.log("Exception " + ex.toString());
            ex.printStackTrace();
        }
    }

    public final void pause() {
        // pauseGame acts only in state 1, so outside play this changes nothing in the logic.
        this.idle = true;
        this.logic.pauseGame();
    }
}
