/*
 * Runs one mini-game stage at a time for the game canvas. createStage builds one of six inner
 * stage objects, and the dispatch methods forward enter, advance, paint, key and release calls to
 * it using the same level index 0..5. Each stage has two states. Loading state 40 builds the
 * sprites and loads images, one step per advance call. Play state 41 updates and paints the
 * mini-game. The stages share the outer object's fields (sprite set, world, common images, banner
 * counters) and a group of static fields such as power, lives and the combo counters. Every stage
 * paints drawIntroOutro, which slides the ready and go banners in before play and the game-over
 * banner after it, then hands control to a new title screen.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 关卡管理器 - 负责管理当前关卡的状态、逻辑更新与绘制。
 */
public final class StageController {

    /**
     * Owning canvas. Stages read its sound settings, language index (used as an image-name
     * suffix), loading images and saved score table from it, and set its reset flag.
     */
    GameCanvas game;

    /**
     * Each createStage call fills one of these six references. The dispatch methods assume the
     * level they are given matches a created stage; otherwise they would call through a null
     * reference.
     */
    public Stage3 stage3;
    public Stage6 stage6;
    public Stage7 stage7;
    public Stage9 stage9;
    public Stage10 stage10;
    public Stage11 stage11;

    /**
     * Loading step counter shared by every stage's loadPhase and drawLoadingScreen. It runs from 0
     * to phaseLength and is zeroed again when play is entered. It is a different counter from
     * GameCanvas.phase.
     */
    public static int phase;

    /**
     * Value returned by a stage's advance. It is -1 on a normal frame, or the outward request that
     * was waiting in nextState.
     */
    private int result;
    /**
     * Requested state. Values 40 (loading) and 41 (play) are taken up by enterState. A value below
     * 40 is handed out once by advance and then replaced with the current state.
     */
    protected int nextState;
    /**
     * Current state; -1 until the first enterState call, then 40 or 41.
     */
    protected int state;

    /**
     * Number of loading steps, set to 34 by each stage's initLoading; the loading bar divides by
     * it.
     */
    public int phaseLength;
    public Sprite[] sprites;
    public World world;
    /**
     * One kind value per sprite slot, passed to world.setSpriteKinds. Its length is the sprite
     * count every stage loop runs over.
     */
    public short[] spriteKinds;
    public Image background, energyBar, readyImage, goImage, gameOverImage;
    public Image perfectImage, awesomeImage, goodImage;
    /**
     * Meter value. Stages 3 and 6 use it directly as a clip width in pixels in drawScoreHud, so it
     * sets how much of the filled bar shows.
     */
    public static int power;
    /**
     * Banner sequence step used by drawIntroOutro: 0 and 1 are the ready banner, 2 and 3 the go
     * banner, 4 means play is running, and 5 and 6 are the game-over slide.
     */
    public int introStep;
    public int slideX;
    /**
     * Frames a banner is held at the center before it slides on. It is set to 10 each time a
     * banner arrives.
     */
    public int slideDelay;
    public boolean started;
    public static boolean gameOver;
    /**
     * Slide position of the game-over banner, in the same pixel scale as slideX.
     */
    public int resultSlide;
    /**
     * Frames the Stage9 combo label stays on screen. comboSlide is that label's slide-in step, and
     * comboCount the running number of landed hits.
     */
    public static int comboTimer;
    public static int comboSlide;
    public static int comboCount;
    /**
     * Maps combo tens (0..3) to an entry of GameText.comboTexts for the Stage9 combo label.
     */
    public int[] comboLabelIndex = {5, 2, 3, 4};
    public Image digitImage;
    /**
     * Lives left in stages 6, 7, 9 and 10. Each loss also switches one life-icon sprite to state
     * 2.
     */
    public static int lives;
    /**
     * Pixel progress of the level-up banner, 0 when none is showing. Several stages hold back
     * their game logic or keys while it is non-zero.
     */
    public int transition;
    /**
     * Frames the level-up banner holds at the center before drawTransition lets it leave.
     */
    public int slideCount;
    public Image levelUpImage;
    /**
     * Rating worked out by drawIntroOutro when the result banner finishes; 0 when no saved score
     * was beaten.
     */
    public int resultRank;
    /**
     * Frames of fast scrolling left after a Stage3 round closes.
     */
    public static int boostFrames;
    /**
     * Stage3 value compared with distanceThresholds. It decides whether prompts appear and whether
     * the roof comes round again.
     */
    public static int distance;
    /**
     * When this is set during a boost, Stage3 puts sprite 2 back at its start and shows it. The
     * flag is cleared once it has been served.
     */
    public static boolean resetRequested;
    /**
     * Vertical offset added to the Stage3 building layers.
     */
    public static int groundBob;
    /**
     * Bonus units still to be paid in Stage6; payBonus pays 100 points per unit.
     */
    public static int bonusLeft;
    /**
     * Count of Stage9 hits still playing out; resolveInput waits for it to return to 0 before
     * moving on.
     */
    public static int pendingHits;
    /**
     * Number of Stage10 board cells dealt so far; board keys work only once it reaches 9.
     */
    public static int placed;
    /**
     * Set by Stage11 computeScore once an attempt's score is known.
     */
    public static boolean scoreComputed;

    /**
     * Starting from state -1 with nextState 40 makes the first enterState call run the loading
     * entry. The stage object for the current entry of stageOrder is created at once.
     */
    public StageController(GameCanvas game) {
        this.game = game;
        this.state = -1;
        this.nextState = 40;
        createStage(GameCanvas.stageOrder[GameCanvas.stage]);
    }

    /**
     * Level index 0..5 selects Stage3, 6, 7, 9, 10 or 11. Any other value creates nothing, and
     * every dispatch method below also ignores it (pollStageResult returns -1 for it).
     */
    public void createStage(int level) {
        switch (level) {
            case 0: stage3 = new Stage3(); break;
            case 1: stage6 = new Stage6(); break;
            case 2: stage7 = new Stage7(); break;
            case 3: stage9 = new Stage9(); break;
            case 4: stage10 = new Stage10(); break;
            case 5: stage11 = new Stage11(); break;
            default: break;
        }
    }

    /**
     * Lets the active stage take up a pending state request; see each stage's enterState.
     */
    public void enterStageState(int level) {
        switch (level) {
            case 0: stage3.enterState(); break;
            case 1: stage6.enterState(); break;
            case 2: stage7.enterState(); break;
            case 3: stage9.enterState(); break;
            case 4: stage10.enterState(); break;
            case 5: stage11.enterState(); break;
            default: break;
        }
    }

    /**
     * Returns the stage's advance result: -1 while the stage keeps running on its own, or a
     * request below 40 that the stage placed in nextState.
     */
    public int pollStageResult(int id) {
        switch (id) {
            case 0: return stage3.advance();
            case 1: return stage6.advance();
            case 2: return stage7.advance();
            case 3: return stage9.advance();
            case 4: return stage10.advance();
            case 5: return stage11.advance();
            default: return -1;
        }
    }

    /**
     * Paints the active stage's current state: the loading screen in state 40 or the game in state
     * 41.
     */
    public void paintStage(int level, Graphics g) {
        switch (level) {
            case 0: stage3.paint(g); break;
            case 1: stage6.paint(g); break;
            case 2: stage7.paint(g); break;
            case 3: stage9.paint(g); break;
            case 4: stage10.paint(g); break;
            case 5: stage11.paint(g); break;
            default: break;
        }
    }

    /**
     * Key presses reach a stage's play handler only in state 41; during loading they are dropped.
     */
    public void pressKey(int level, int key) {
        switch (level) {
            case 0: stage3.onKeyDown(key); break;
            case 1: stage6.onKeyDown(key); break;
            case 2: stage7.onKeyDown(key); break;
            case 3: stage9.onKeyDown(key); break;
            case 4: stage10.onKeyDown(key); break;
            case 5: stage11.onKeyDown(key); break;
            default: break;
        }
    }

    public void releaseKey(int level, int key) {
        switch (level) {
            case 0: stage3.onKeyUp(key); break;
            case 1: stage6.onKeyUp(key); break;
            case 2: stage7.onKeyUp(key); break;
            case 3: stage9.onKeyUp(key); break;
            case 4: stage10.onKeyUp(key); break;
            case 5: stage11.onKeyUp(key); break;
            default: break;
        }
    }

    /**
     * Releases the stage's images and world and then drops the reference, so only one stage's
     * assets are held at a time. The level must not be dispatched again until createStage has run
     * for it.
     */
    public void destroyStage(int level) {
        switch (level) {
            case 0: stage3.releaseAssets(); stage3 = null; break;
            case 1: stage6.releaseAssets(); stage6 = null; break;
            case 2: stage7.releaseAssets(); stage7 = null; break;
            case 3: stage9.releaseAssets(); stage9 = null; break;
            case 4: stage10.releaseAssets(); stage10 = null; break;
            case 5: stage11.releaseAssets(); stage11 = null; break;
            default: break;
        }
    }

    /**
     * Draws only the stage's static backdrop, without sprites or HUD.
     */
    public void drawStageLayer(int level, Graphics g) {
        switch (level) {
            case 0: stage3.drawBackdrop(g); break;
            case 1: stage6.drawBackdrop(g); break;
            case 2: stage7.drawBackdrop(g); break;
            case 3: stage9.drawBackdrop(g); break;
            case 4: stage10.drawBackdrop(g); break;
            case 5: stage11.drawBackdrop(g); break;
            default: break;
        }
    }

    /**
     * Does nothing when the state is unchanged, so asking for the current state again never
     * restarts its animation. Stage7 uses forceSpriteState when it needs a restart.
     */
    public void setSpriteState(int index, byte newState) {
        if (sprites[index].state == newState) return;
        sprites[index].state = newState;
        // State 0 also clears unlocked. Stage3 updates and paints only unlocked sprites, so there
        // state 0 both hides a sprite and stops it updating.
        if (newState == 0) {
            sprites[index].setSequence(newState);
            sprites[index].unlocked = false;
        } else {
            sprites[index].setSequence(newState);
        }
    }

    /** 绘制“准备(Ready)/开始(Go)”转场，游戏结束后计算评级并返回标题画面。 */
    public void drawIntroOutro(Graphics g) {
        g.setClip(0, 0, 320, 240);

        // Before play, slideX moves 30 px per frame, and the banner's center is drawn at 320 -
        // slideX. From -64 it passes 160 after 8 frames (..., 146, 176), is clamped to 160 (the
        // screen center) and held 10 frames by slideDelay. It then slides on until 384, where it
        // has left the screen on the left.
        if (!started) {
            if (slideDelay == 0) {
                slideX += 30;
            } else {
                slideDelay--;
            }
            // Steps 0 and 2 bring a banner to the center, and steps 1 and 3 carry it out. Step 1
            // rewinds slideX to -64, so the go banner starts from the same place as the ready
            // banner.
            if (introStep == 0 || introStep == 2) {
                if (slideX >= 160) {
                    slideX = 160;
                    slideDelay = 10;
                    introStep++;
                }
            } else if (introStep == 1 || introStep == 3) {
                if (slideX >= 384) {
                    slideX = -64;
                    introStep++;
                }
            } else {
                // Step 4 starts play. introStep stays at 4, which is where the game-over branch
                // later picks up. For level 0 the first lane round opens at once: inRound is set
                // and sprite 0 is put in state 2.
                started = true;
                if (GameCanvas.stageOrder[GameCanvas.stage] == 0) {
                    stage3.inRound = true;
                    setSpriteState(0, (byte) 2);
                }
            }
            // Anchor 17 is Graphics.HCENTER | TOP. The y expression reads as (240 - height) >> 1,
            // because shift binds more loosely than minus, so it centers the banner vertically.
            if (introStep < 2) {
                g.drawImage(readyImage, 320 - slideX, 240 - readyImage.getHeight() >> 1, 17);
            } else if (introStep < 4) {
                g.drawImage(goImage, 320 - slideX, 240 - readyImage.getHeight() >> 1, 17);
            }
        } else if (gameOver) {
            if (slideDelay == 0) {
                resultSlide += 30;
            } else {
                slideDelay--;
            }
            if (introStep == 4) {
                if (resultSlide >= 160) {
                    resultSlide = 160;
                    slideDelay = 10;
                    introStep++;
                }
            } else if (introStep == 5) {
                if (resultSlide >= 416) {
                    introStep++;
                }
            } else {
                // Builds a fresh title screen with both the canvas cursor and the menu option at
                // 0, before handing control over.
                GameCanvas.titleScreen = null;
                GameCanvas.titleScreen = new TitleScreen(game);
                game.cursor = 0;
                TitleScreen.currOption = 0;
                resultRank = 0;

                // The rank compares the stage score with saved score entries 0, 1 and 4 for this
                // stage id, best first. Beating entry 0 gives 1 (or 4), entry 1 gives 2 (or 5),
                // entry 4 gives 3 (or 6), and anything else leaves 0. Ids above 9 get the 1..3 set
                // and the rest get 4..6.
                if (GameCanvas.stageScore > game.scores[GameCanvas.stageOrder[GameCanvas.stage]][0]) {
                    if (GameCanvas.stageOrder[GameCanvas.stage] > 9) {
                        resultRank = 1;
                    } else {
                        resultRank = 4;
                    }
                } else if (GameCanvas.stageScore > game.scores[GameCanvas.stageOrder[GameCanvas.stage]][1]) {
                    if (GameCanvas.stageOrder[GameCanvas.stage] > 9) {
                        resultRank = 2;
                    } else {
                        resultRank = 5;
                    }
                } else if (GameCanvas.stageScore > game.scores[GameCanvas.stageOrder[GameCanvas.stage]][4]) {
                    if (GameCanvas.stageOrder[GameCanvas.stage] > 9) {
                        resultRank = 3;
                    } else {
                        resultRank = 6;
                    }
                }
                // Sets the canvas's own static nextState, which is separate from this class's
                // nextState field.
                GameCanvas.nextState = -22;
            }
            g.drawImage(gameOverImage, 320 - resultSlide, 240 - gameOverImage.getHeight() >> 1, 17);
        }
    }

    /**
     * 关卡 - map3
     */
    public final class Stage3 {

        public boolean paused;
        public int frameCount;
        public int mode;
        public int frameIndex;
        public Image seaImage;
        public Image roofImage;
        public Image boardImage;
        public Image skyImage;
        public Image buildingImage;
        public Image buildingImage2;
        public int scrollX;
        /**
         * Left edges of three building strips, each 320 px wide and laid end to end.
         * scrollBackground moves the first strip to the back once it has left the screen.
         */
        public int[] stripX = new int[3];
        /**
         * Set by a correct prompt key and used up on the next updatePlay, which moves sprite 0
         * from state 5 to 6, or from 7 to 4.
         */
        public boolean hitPending;
        /**
         * Frames left to answer the current prompt. drawPrompt counts it down, so it runs once per
         * painted frame.
         */
        public int promptTimer;
        /**
         * Index into keySequences[5] of the digit currently being asked for; -1 when no prompt is
         * pending.
         */
        public int promptKey;
        /**
         * Difficulty 0..5. It indexes promptDurations and distanceThresholds and decides how many
         * banner slots a round has.
         */
        public int difficulty;
        /**
         * Only row 5 (digits 1, 2, 3, 4, 6 and 8) is read. Prompts are drawn from it and
         * checkPromptKey compares the pressed digit against it.
         */
        public int[][] keySequences = {
                {2, 8}, {2, 4, 8}, {2, 4, 6, 8}, {1, 2, 3, 4, 6, 8},
                {1, 2, 3, 4, 6, 8}, {1, 2, 3, 4, 6, 8},
        };
        /**
         * Time to answer a prompt, in frames, for each difficulty: 50 at the start, down to 10.
         */
        public int[] promptDurations = {50, 45, 40, 30, 20, 10};
        /**
         * Only entry 0 (13) is read; it is the roof's scroll step per frame.
         */
        public int[] noteSpacing = {13, 13, 17, 17, 20, 20};
        /**
         * Start (x, y) pairs for sprites 0..3: (160, 204), (-50, 50), (160, 204), (-50, 50).
         */
        public int[] slotPositions = {160, 204, -50, 50, 160, 204, -50, 50};
        public int groundOffset;
        public int groundScroll;
        public int cloudScroll;
        /**
         * Distance each difficulty needs before prompts stop and the roof comes round again.
         */
        public int[] distanceThresholds = {200, 240, 280, 300, 320, 360};
        /**
         * Roofs passed since the last difficulty rise; the fifth one raises difficulty.
         */
        public int roundCount;
        /**
         * Set once drawPrompt has shown the current prompt. checkPromptKey accepts a digit only
         * after that and clears the flag after one answer.
         */
        public boolean promptActive;
        /**
         * Per-frame pixel speed of sprite 3's pass in updateChoice: 5, 20 or 40, picked at random.
         */
        public int[] comboSteps = {5, 20, 40};
        /**
         * Frames until the next side pass. It counts down only while no pass is running.
         */
        public int waitTimer;
        public int choiceIndex;
        public boolean choosing;
        public int choice;
        /**
         * True while the lane round is open, when keys 2, 4, 6 and 8 count. False while digit
         * prompts are expected.
         */
        public boolean inRound;
        /**
         * One entry per banner slot: lane 0..3 to press, 4 after a correct press, 5 after a wrong
         * one. Each value is also the frame index drawn from boardImage2.
         */
        public int[] keyStates = new int[6];
        public Image boardImage2;
        /**
         * Slots in the current round: 1 at the start, 2 at difficulty 2 and 3, and 3 from
         * difficulty 4. slotIndex is the next slot to judge, and hitCount counts the correct
         * presses.
         */
        public int slotCount;
        public int slotIndex;
        public int hitCount;

        /**
         * Drops the shared sprite set, the common images and this stage's own images so the heap
         * can reclaim them. Every painted field is null afterwards, so nothing may update or paint
         * this stage until it is loaded again.
         */
        public void releaseAssets() {
            if (StageController.this.world != null) {
                StageController.this.world.release();
            }
            StageController.this.sprites = null;
            StageController.this.spriteKinds = null;
            StageController.this.background = null;
            StageController.this.energyBar = null;
            StageController.this.readyImage = null;
            StageController.this.goImage = null;
            StageController.this.gameOverImage = null;
            StageController.this.perfectImage = null;
            StageController.this.awesomeImage = null;
            StageController.this.goodImage = null;
            seaImage = null;
            roofImage = null;
            boardImage = null;
            skyImage = null;
            buildingImage = null;
            buildingImage2 = null;
            StageController.this.levelUpImage = null;
            System.gc();
        }

        /**
         * Acts only on a real change to a state of 40 or more: it resets the frame tick, runs that
         * state's entry step, then records the state as current. Calling it again with no new
         * request does nothing.
         */
        public void enterState() {
            if (nextState != state && nextState >= 40) {
                GameCanvas.frameTick = 0;
                switch (nextState) {
                    case 40: initLoading(); break;
                    case 41: resetPhase(); break;
                    default: break;
                }
                state = nextState;
            }
        }

        /**
         * Does one frame of work for the current state. If a request below 40 was placed in
         * nextState during this frame, it is returned once, and nextState is set back to the
         * current state so the next call returns -1 again.
         */
        public int advance() {
            result = -1;
            switch (state) {
                case 40: loadPhase(); break;
                case 41: updatePlay(); break;
                default: break;
            }
            if (nextState < 40) {
                result = nextState;
                nextState = state;
            }
            return result;
        }

        /**
         * State 40 shows loading progress, and state 41 draws the game.
         */
        public void paint(Graphics g) {
            switch (state) {
                case 40: drawLoadingScreen(g); break;
                case 41: paintPlay(g); break;
                default: break;
            }
        }

        /**
         * Keys are ignored while loading; in play they go to onPlayKey.
         */
        public void onKeyDown(int key) {
            switch (state) {
                case 40: ignoreKeyDown(key); break;
                case 41: onPlayKey(key); break;
                default: break;
            }
        }

        public void onKeyUp(int key) {
            switch (state) {
                case 40: ignoreKeyUp(key); break;
                case 41: onPlayKeyUp(key); break;
                default: break;
            }
        }

        /**
         * Entry step for play. It zeroes the loading counter, which is not read again until the
         * next load.
         */
        public void resetPhase() {
            phase = 0;
        }

        /**
         * Updates the visible sprites first. Once the intro is over it also runs the scrolling,
         * the roof, the side traffic and the outcome of prompt answers. The stage ends when sprite
         * 0 reaches state 0.
         */
        public void updatePlay() {
            for (int i = 0; i < spriteKinds.length; i++) {
                if (sprites[i].unlocked) {
                    sprites[i].update();
                }
            }
            if (started) {
                scrollBackground();
                updateRoof();
                updateChoice();

                // Applies the flag left by checkPromptKey: state 5 moves to 6 and state 7 moves to
                // 4. In any other state the flag is simply cleared.
                if (hitPending) {
                    if (sprites[0].state == 5) {
                        setSpriteState(0, (byte) 6);
                    } else if (sprites[0].state == 7) {
                        setSpriteState(0, (byte) 4);
                    }
                    hitPending = false;
                }
                // If the meter is empty while sprite 0 waits in state 5 or 7, the prompt is
                // cancelled (promptTimer 0) and the miss sound plays on every such frame while
                // sound is on. When drawPrompt's other conditions hold, the next paint then moves
                // sprite 0 to state 8.
                if ((sprites[0].state == 5 || sprites[0].state == 7) && power <= 0) {
                    promptTimer = 0;
                    if (game.soundOn) {
                        GameCanvas.sound.select(7);
                        GameCanvas.sound.setVolume(game.savedVolume);
                        GameCanvas.sound.play(1);
                    }
                }
            }
            // This is the only place this stage sets gameOver. That flag then drives the result
            // banner in drawIntroOutro.
            if (sprites[0].state == 0) {
                gameOver = true;
            }
        }

        /**
         * Draw order: black fill, sky and building layers, roof, prompt, unlocked sprites, lane
         * banner at y 80, level-up banner, meter and score, intro and outro banners, and button
         * labels. Later items cover earlier ones.
         */
        public void paintPlay(Graphics g) {
            g.setClip(0, 0, 320, 240);
            g.setColor(0);
            g.fillRect(0, 0, 320, 240);

            paintScrollingLayers(g, groundOffset, groundScroll, cloudScroll);
            drawRoof(g);
            drawPrompt(g);
            for (int i = 0; i < spriteKinds.length; i++) {
                if (sprites[i].unlocked) {
                    sprites[i].draw(g, sprites[i].posX, sprites[i].posY);
                }
            }
            drawBanner(g, 80);
            drawTransition(g);
            drawScoreHud(g);
            drawIntroOutro(g);
            RandomUtil.drawLabel(g, game.altImage, GameText.buttonLabels[0], 1);
            RandomUtil.drawLabel(g, game.altImage, GameText.buttonLabels[1], 2);
        }

        public void scrollBackground() {
            // 加速阶段：建筑与远景滚动更快
            if (boostFrames > 0) {
                // A reset request is served only during a boost. Sprite 2 goes back to its start
                // x, becomes visible and starts state 1, then drifts left 8 px per frame, as
                // below.
                if (resetRequested) {
                    sprites[2].posX = sprites[2].leftX;
                    sprites[2].unlocked = true;
                    setSpriteState(2, (byte) 1);
                    resetRequested = false;
                }
                // During a boost the strips move twice as fast (32 px per frame against 16) and
                // the far building layer three times as fast (24 against 8). A boost lasts the 5
                // frames set when a round closes.
                for (int i = 0; i < stripX.length; i++) {
                    stripX[i] -= 32;
                }
                cloudScroll += 24;
                boostFrames--;
            } else {
                for (int i = 0; i < stripX.length; i++) {
                    stripX[i] -= 16;
                }
                cloudScroll += 8;
            }

            if (sprites[2].unlocked) {
                sprites[2].posX -= 8;
            }
            // The sky advances 1 px per frame and wraps at the sky image width.
            // paintScrollingLayers tiles two copies, so the wrap point never shows a gap.
            groundOffset++;
            if (groundOffset >= skyImage.getWidth()) {
                groundOffset = 0;
            }
            // Once the front strip is a full screen off to the left, the entries shift down and
            // the last one moves one width further on. Trace at normal speed: 0, 320, 640 becomes
            // -320, 0, 320 after 20 frames, shifts to 0, 320, 320 and ends as 0, 320, 640.
            if (stripX[0] <= -320) {
                for (int i = 0; i < stripX.length - 1; i++) {
                    stripX[i] = stripX[i + 1];
                }
                stripX[2] += 320;
            }
            if (cloudScroll >= buildingImage2.getWidth()) {
                cloudScroll = 0;
            }
            // A new prompt starts only when none is pending (promptKey -1), outside a round and a
            // boost, before game over, and while distance is below this difficulty's threshold.
            // Its digit is a random index into the six entries of keySequences[5].
            if (boostFrames == 0 && started && !inRound && promptKey == -1
                    && !gameOver
                    && distance < distanceThresholds[difficulty]) {
                promptTimer = promptDurations[difficulty];
                promptKey = RandomUtil.next(keySequences[5].length);
            }
        }

        /**
         * farPos scrolls the sky and mapPos the second building layer. Each is drawn twice, one
         * image width apart, so the scroll wraps seamlessly. Both building layers are lowered by
         * groundBob.
         */
        public void paintScrollingLayers(Graphics g, int farPos, int nearPos, int mapPos) {
            g.setClip(0, 0, 320, 240);
            for (int i = 0; i < 2; i++) {
                g.drawImage(skyImage, skyImage.getWidth() * i - farPos, 0, 0);
            }
            g.drawImage(background, 0, 40, 0);
            for (int i = 0; i < 2; i++) {
                g.drawImage(buildingImage2, buildingImage2.getWidth() * i - mapPos, 137 + groundBob, 0);
            }
            for (int i = 0; i < stripX.length; i++) {
                g.drawImage(buildingImage, stripX[i], 240 - buildingImage.getHeight() + groundBob, 0);
            }
        }

        /**
         * Static version of the same layers, with no scroll or groundBob offset.
         */
        public void drawBackdrop(Graphics g) {
            g.setClip(0, 0, 320, 240);
            g.drawImage(skyImage, 0, 0, 0);
            g.drawImage(background, 0, 40, 0);
            g.drawImage(buildingImage2, 0, 137, 0);
            g.drawImage(buildingImage, 0, 240 - buildingImage.getHeight(), 0);
        }

        /**
         * During a round, keys 2, 8, 6 and 4 answer lanes 0, 1, 2 and 3. Outside a round, the
         * digit keys 1, 2, 3, 4, 6 and 8 answer prompts. Key 3 sets canvas request -23, and key 10
         * flags a reset and sets request -13.
         */
        public void onPlayKey(int key) {
            switch (key) {
                case 2:
                    if (inRound) {
                        registerHit(0);
                    }
                    break;
                case 3:
                    GameCanvas.nextState = -23;
                    break;
                case 4:
                    if (inRound) {
                        registerHit(3);
                    }
                    break;
                case 6:
                    if (inRound) {
                        registerHit(2);
                    }
                    break;
                case 8:
                    if (inRound) {
                        registerHit(1);
                    }
                    break;
                case 10:
                    game.resetPending = true;
                    GameCanvas.nextState = -13;
                    break;
                case Canvas.KEY_NUM1:
                    if (!inRound) {
                        checkPromptKey(1);
                    }
                    break;
                case Canvas.KEY_NUM2:
                    if (!inRound) {
                        checkPromptKey(2);
                    }
                    break;
                case Canvas.KEY_NUM3:
                    if (!inRound) {
                        checkPromptKey(3);
                    }
                    break;
                case Canvas.KEY_NUM4:
                    if (!inRound) {
                        checkPromptKey(4);
                    }
                    break;
                case Canvas.KEY_NUM6:
                    if (!inRound) {
                        checkPromptKey(6);
                    }
                    break;
                case Canvas.KEY_NUM8:
                    if (!inRound) {
                        checkPromptKey(8);
                    }
                    break;
                default:
                    break;
            }
        }

        /**
         * Key release has no effect in this stage.
         */
        public void onPlayKeyUp(int key) {
            switch (key) {
                default:
            }
        }

        /**
         * Entry step for loading: 34 steps, starting from 0.
         */
        private void initLoading() {
            phaseLength = 34;
            phase = 0;
        }

        // 资源分阶段加载，每帧推进一步
        private void loadPhase() {
            // Steps 0..24 only advance the counter, so the loading bar moves before any work is
            // done. The real work is spread over steps 25..28, one per frame, and step 34 requests
            // play. Counting from the first call, the 35th call sets nextState 41.
            if (phase <= phaseLength - 10) {
                phase++;
            } else if (phase == phaseLength - 9) {
                // Step 25 builds four sprites whose kind equals their index, binds them to the new
                // world and places each at its slotPositions pair. leftX and bottomY keep the
                // start point for later resets.
                world = new World();
                sprites = new Sprite[4];
                spriteKinds = new short[4];
                for (int i = 0; i < spriteKinds.length; i++) {
                    spriteKinds[i] = (short) i;
                    sprites[i] = new Sprite((short) i);
                }
                world.setSpriteKinds(spriteKinds.length, spriteKinds);

                for (int i = 0; i < spriteKinds.length; i++) {
                    sprites[i].bind(world);
                    setSpriteState(i, (byte) 1);
                    // Sprite 2 stays hidden until scrollBackground serves a reset request during a
                    // boost.
                    if (i == 2) {
                        sprites[i].unlocked = false;
                    }
                    sprites[i].action = (byte) i;
                    sprites[i].leftX = slotPositions[i * 2];
                    sprites[i].posX = sprites[i].leftX;
                    sprites[i].bottomY = slotPositions[i * 2 + 1];
                    sprites[i].posY = sprites[i].bottomY;
                }
                phase++;
            } else if (phase == phaseLength - 8) {
                // Step 26 loads the common images. The game-over and rating images carry the
                // languageIndex suffix, so each language has its own.
                background = GameCanvas.loader.loadImage("map3");
                energyBar = GameCanvas.loader.loadImage("nuqi");
                readyImage = GameCanvas.loader.loadImage("ready");
                goImage = GameCanvas.loader.loadImage("go");
                gameOverImage = GameCanvas.loader.loadImage("gameover" + game.languageIndex);
                perfectImage = GameCanvas.loader.loadImage("Perfect" + game.languageIndex);
                awesomeImage = GameCanvas.loader.loadImage("Awesome" + game.languageIndex);
                goodImage = GameCanvas.loader.loadImage("good" + game.languageIndex);
                phase++;
            } else if (phase == phaseLength - 7) {
                // Step 27 resets the score, the meter (60) and the banner sequence, so a reload
                // starts from the intro again.
                GameCanvas.stageScore = 0;
                power = 60;
                introStep = 0;
                slideX = -64;
                slideDelay = 0;
                started = false;
                gameOver = false;
                resultSlide = -64;
                phase++;
            } else if (phase == phaseLength - 6) {
                // Step 28 loads this stage's own images and resets every round counter. The first
                // round has one banner slot with a random lane.
                seaImage = GameCanvas.loader.loadImage("haishui");
                roofImage = GameCanvas.loader.loadImage("louding");
                boardImage = GameCanvas.loader.loadImage("takken1");
                skyImage = GameCanvas.loader.loadImage("sky");
                buildingImage = GameCanvas.loader.loadImage("building");
                buildingImage2 = GameCanvas.loader.loadImage("building2");
                scrollX = 10;
                for (int i = 0; i < stripX.length; i++) {
                    stripX[i] = 320 * i;
                }
                hitPending = false;
                promptTimer = 0;
                promptKey = -1;
                difficulty = 0;
                groundOffset = 0;
                groundScroll = 0;
                cloudScroll = 0;
                boostFrames = 0;
                roundCount = 0;
                distance = 0;
                promptActive = false;
                resetRequested = false;
                waitTimer = 30;
                choiceIndex = 0;
                choosing = false;
                choice = 0;
                groundBob = 5;
                transition = 0;
                levelUpImage = GameCanvas.loader.loadImage("levelup" + game.languageIndex);
                inRound = false;
                slotCount = 1;
                slotIndex = 0;
                hitCount = 0;
                for (int i = 0; i < slotCount; i++) {
                    keyStates[i] = RandomUtil.next(4);
                }
                boardImage2 = GameCanvas.loader.loadImage("takken2");
                phase++;
            } else if (phase == phaseLength - 5) {
                phase++;
            } else if (phase == phaseLength - 4) {
                phase++;
            } else if (phase == phaseLength - 3) {
                phase++;
            } else if (phase == phaseLength - 2) {
                phase++;
            } else if (phase == phaseLength - 1) {
                phase++;
            } else {
                nextState = 41;
            }
        }

        /**
         * Reveals the second loading image from the bottom up. The clip's top edge rises by height
         * / phaseLength pixels per step, with the integer division done first. For a 102-px image
         * that is 3 px per step, so the whole image shows at phase 34.
         */
        private void drawLoadingScreen(Graphics g) {
            g.setClip(0, 0, 320, 240);
            g.setColor(0);
            g.fillRect(0, 0, 320, 240);
            g.drawImage(game.loadingImage0, 320 - game.loadingImage0.getWidth() >> 1, 240 - game.loadingImage0.getHeight() >> 1, 0);
            g.setClip(320 - game.loadingImage1.getWidth() >> 1, (240 - game.loadingImage1.getHeight() >> 1) + game.loadingImage1.getHeight() - game.loadingImage1.getHeight() / phaseLength * phase, game.loadingImage1.getWidth(), game.loadingImage1.getHeight());
            g.drawImage(game.loadingImage1, 320 - game.loadingImage1.getWidth() >> 1, 240 - game.loadingImage1.getHeight() >> 1, 0);
            GameCanvas.glyphFont.drawString(g, GameText.loadingLabel, 160, 210, 17, GameCanvas.fontImage, 9, 17);
        }

        private void ignoreKeyDown(int key) {
        }

        private void ignoreKeyUp(int key) {
        }

        /**
         * Each slot shows one sixth of boardImage2, the frame picked by keyStates. Slots are
         * spaced one frame width plus 4 apart, starting at (320 - 30 * slotCount) >> 1, which is x
         * 130 for two slots.
         */
        public void drawBanner(Graphics g, int y) {
            if (inRound) {
                int digitWidth = boardImage2.getWidth() / 6 + 4;
                for (int i = 0; i < slotCount; i++) {
                    g.setClip((320 - 30 * slotCount >> 1) + i * digitWidth, y, boardImage2.getWidth() / 6, boardImage2.getHeight());
                    g.drawImage(boardImage2, (320 - 30 * slotCount >> 1) + i * digitWidth - keyStates[i] * (boardImage2.getWidth() / 6), y, 0);
                }
            }
        }

        /**
         * Judges one press against the current slot and moves on whether it matched or not, so
         * each slot takes exactly one press. When every slot in the round matched, the meter
         * refills to the full bar width.
         */
        public void registerHit(int pressedLane) {
            if (slotIndex < slotCount) {
                if (pressedLane == keyStates[slotIndex]) {
                    hitCount++;
                    keyStates[slotIndex] = 4;
                } else {
                    keyStates[slotIndex] = 5;
                }
                if (slotIndex < slotCount) {
                    slotIndex++;
                }
                if (hitCount == slotCount) {
                    power = energyBar.getWidth();
                }
            }
        }

        /**
         * Alternates a wait and a pass. When waitTimer runs out, either sprite 3 or sprite 1 is
         * nudged down a random amount and sent right; the new 200-frame wait counts down only
         * after that pass ends. Sprite 3 at 5 px per frame from -50 needs 81 frames to pass 350,
         * and sprite 1 at 1 px needs 691 frames to pass 640.
         */
        public void updateChoice() {
            if (!choosing) {
                if (waitTimer > 0) {
                    waitTimer--;
                } else {
                    choosing = true;
                    choice = RandomUtil.next(2);
                    if (choice == 0) {
                        sprites[3].posY += RandomUtil.next(20);
                        choiceIndex = RandomUtil.next(3);
                    } else {
                        sprites[1].posY += RandomUtil.next(20);
                        choiceIndex = 0;
                    }
                    waitTimer = 200;
                }
            } else if (choice == 0) {
                sprites[3].posX += comboSteps[choiceIndex];
                if (sprites[3].posX > 350) {
                    choosing = false;
                    // The pass ends by restoring the start position, which also undoes the y
                    // nudge.
                    sprites[3].posX = sprites[3].leftX;
                    sprites[3].posY = sprites[3].bottomY;
                }
            } else {
                sprites[1].posX++;
                if (sprites[1].posX > 640) {
                    choosing = false;
                    sprites[1].posX = sprites[1].leftX;
                    sprites[1].posY = sprites[1].bottomY;
                }
            }
        }

        /**
         * Accepts one answer per shown prompt. A match scores power / 10 * 30 (power 60 gives
         * 180), lowers power by 5 and clears the prompt. A mismatch only zeroes promptTimer, so
         * the next drawPrompt moves sprite 0 to state 8.
         */
        public void checkPromptKey(int key) {
            if (promptActive && started && !inRound
                    && promptTimer > 0 && distance < distanceThresholds[difficulty]) {
                if (key == keySequences[5][promptKey]) {
                    hitPending = true;
                    promptTimer = 0;
                    promptKey = -1;
                    GameCanvas.stageScore += power / 10 * 30;
                    power -= 5;
                    if (game.soundOn) {
                        GameCanvas.sound.select(6);
                        GameCanvas.sound.setVolume(game.savedVolume);
                        GameCanvas.sound.play(1);
                    }
                } else {
                    if (game.soundOn) {
                        GameCanvas.sound.select(7);
                        GameCanvas.sound.setVolume(game.savedVolume);
                        GameCanvas.sound.play(1);
                    }
                    promptTimer = 0;
                }
                promptActive = false;
            }
        }

        /**
         * Scrolls the roof 13 px per frame until it has gone by. It comes round again at -180 only
         * once distance has reached this difficulty's threshold, and each return counts one round
         * toward the next difficulty rise.
         */
        public void updateRoof() {
            if (started) {
                if (scrollX < roofImage.getWidth()) {
                    scrollX += noteSpacing[0];
                    // Coming from -180, the steps give -63, -50, -37, -24 and -11 inside (-65, 0),
                    // so groundBob can rise by up to 5 before the roof reaches 0.
                    if (scrollX < 0 && scrollX > -(noteSpacing[0] * 5) && groundBob < 5) {
                        groundBob++;
                    }
                } else if (distance >= distanceThresholds[difficulty]) {
                    scrollX = -180;
                    roundCount++;
                }

                // At x 170 an open round closes. Sprite 0 goes to state 3, a 5-frame boost starts,
                // and distance is set to the current power, which then decides whether prompts and
                // the next roof appear.
                if (scrollX >= 170) {
                    if (sprites[0].state == 2) {
                        setSpriteState(0, (byte) 3);
                        inRound = false;
                        boostFrames = 5;
                        distance = 0;
                        distance += power;
                        // 每 5 轮提升一次难度
                        if (roundCount == 5 && difficulty < 5) {
                            transition = 32;
                            slideCount = 10;
                            difficulty++;
                            roundCount = 0;
                            // Difficulty 2 and 3 use two slots, difficulty 4 and 5 use three, and
                            // difficulty 1 keeps one.
                            if (difficulty == 3 || difficulty == 2) {
                                slotCount = 2;
                            } else if (difficulty == 4) {
                                slotCount = 3;
                            }
                        }
                    }
                } else if (scrollX >= 0
                        && (sprites[0].state == 5 || sprites[0].state == 7)) {
                    // With the roof on screen (scrollX 0..169) and sprite 0 waiting in state 5 or
                    // 7, a new lane round opens. groundBob resets to 5, sprite 0 takes state 2,
                    // and each slot gets a fresh random lane.
                    groundBob = 5;
                    setSpriteState(0, (byte) 2);
                    inRound = true;
                    slotIndex = 0;
                    hitCount = 0;
                    for (int i = 0; i < slotCount; i++) {
                        keyStates[i] = RandomUtil.next(4);
                    }
                }
            }
        }

        /**
         * The roof is aligned to the bottom edge and slides left with scrollX; nothing is drawn
         * once it has scrolled its full width.
         */
        public void drawRoof(Graphics g) {
            if (scrollX < roofImage.getWidth()) {
                g.setClip(0, 0, 320, 240);
                g.drawImage(roofImage, 0 - scrollX, 240 - roofImage.getHeight(), 0);
            }
        }

        /**
         * Runs in paint, so it also times the prompt. Each frame it is shown, the prompt is marked
         * active and promptTimer counts down. Once the timer reaches 0 under the same conditions,
         * sprite 0 is moved to state 8. The digit is drawn on the board, centered at x 160.
         */
        public void drawPrompt(Graphics g) {
            if (transition == 0 && started && !inRound
                    && boostFrames <= 0
                    && distance < distanceThresholds[difficulty]
                    && (sprites[0].state == 5 || sprites[0].state == 7)) {
                if (promptTimer > 0) {
                    promptActive = true;
                    g.setClip(0, 0, 320, 240);
                    g.drawImage(boardImage, 320 - boardImage.getWidth() >> 1, 200, 0);
                    GameCanvas.glyphFont.drawString(g, keySequences[5][promptKey] + "", 160, 202, 17, GameCanvas.fontImage2, 9, 17);
                    promptTimer--;
                } else {
                    setSpriteState(0, (byte) 8);
                }
            }
        }

        /**
         * energyBar holds two bars stacked vertically. The top half is drawn full width as the
         * empty bar. A clip power pixels wide then shows the bottom half, shifted up into the same
         * place. With power 30, the first 30 px appear filled.
         */
        public void drawScoreHud(Graphics g) {
            g.setClip(4, 13, energyBar.getWidth(), energyBar.getHeight() >> 1);
            g.drawImage(energyBar, 4, 13, 0);

            g.setClip(4, 13, power, energyBar.getHeight() >> 1);
            g.drawImage(energyBar, 4, 13 - (energyBar.getHeight() >> 1), 0);

            GameCanvas.glyphFont.drawString(g, GameCanvas.stageScore + "", 314, 7, 24, GameCanvas.fontImage2, 9, 17);
        }

        /**
         * Level-up banner motion. Starting from transition 32, the banner moves 32 px per frame
         * until 320, where it is centered. It holds there while slideCount counts 10 frames, then
         * slides on to 640 (fully off to the left) and resets to 0, which releases the logic that
         * waits on transition.
         */
        public void drawTransition(Graphics g) {
            if (slideCount > 0 || transition != 0) {
                g.setClip(0, 0, 320, 240);
                if (slideCount > 0) {
                    if (transition < 320) transition += 32;
                    else { transition = 320; slideCount--; }
                } else {
                    if (transition < 640) transition += 32;
                    else transition = 0;
                }
                g.drawImage(levelUpImage, (320 - levelUpImage.getWidth() >> 1) + 320 - transition, 240 - levelUpImage.getHeight() >> 1, 0);
            }
        }
    }

    /**
     * 关卡 - map6
     */
    public final class Stage6 {

        /**
         * Lane 1 x for the player. Lanes are laneSpacing apart: x 81, 121, 161, 201 and 241.
         */
        public int leftX = 81;
        public int bottomY = 239;
        public int laneSpacing = 40;
        /**
         * Column 1 x for the spawner. Columns are columnSpacing apart: x 111, 136, 161, 186 and
         * 211.
         */
        public int firstColumnX = 111;
        public int spawnerY = 46;
        public int columnSpacing = 25;
        /**
         * Entries: player start (161, 239), spawner start (161, 46), the hidden piece spot (40,
         * -70), and life icons at (4,29), (20,29), (36,29).
         */
        public int[] layout = new int[]{this.leftX + (this.laneSpacing << 1), this.bottomY,
                this.firstColumnX + (this.columnSpacing << 1), this.spawnerY, 40, -70, 4, 29, 20, 29, 36, 29};
        /**
         * Patrol direction of the spawner: true while it steps right, false while it steps left.
         */
        public boolean isHolding;
        /**
         * Frames until the spawner's next move. A spawn sets it to 4 and a bonus payout to 10.
         */
        public int moveTimer;
        /**
         * Frames until the next piece drops; it is checked only while the spawner is idle in state
         * 1.
         */
        public int spawnTimer;
        /**
         * Minimum gap between drops. raiseDifficulty lowers it from 15 to 5.
         */
        public int spawnBase;
        /**
         * Random spread added to spawnBase. This is a different value from each sprite's own
         * stackHeight, which holds a 1-based lane or column number.
         */
        public int stackHeight;
        /**
         * Countdown that decides the next piece type. Above 0 the next piece is kind 2; at 0 it is
         * kind 3, after which the countdown restarts at 25.
         */
        public int extraSpawn;
        /**
         * Paint order of the sprite slots: spawner, kind-4 pieces, kind-2 and kind-3 pieces, the
         * player, then life icons 17..19 on top.
         */
        public int[] spawnOrder = new int[]{1, 12, 13, 14, 15, 16,
                2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 0, 17, 18, 19};
        public boolean actionHeld;
        /**
         * Frames since the player last moved or took a kind-4 hit. Reaching chaseDelay puts the
         * spawner into chase mode.
         */
        public int cooldown;
        /**
         * True while the spawner is chasing the player's lane instead of patrolling.
         */
        public boolean dropped;
        public int chaseDelay;
        /**
         * One flag per score threshold in raiseDifficulty, so each level-up fires once.
         */
        public boolean[] thresholdPending = new boolean[5];

        /**
         * Releases only the shared images and sprite set, since this stage loads no images of its
         * own. Nothing may update or paint it afterwards until it is reloaded.
         */
        public void releaseAssets() {
            if (StageController.this.world != null) {
                StageController.this.world.release();
            }
            StageController.this.sprites = null;
            StageController.this.spriteKinds = null;
            StageController.this.background = null;
            StageController.this.energyBar = null;
            StageController.this.readyImage = null;
            StageController.this.goImage = null;
            StageController.this.gameOverImage = null;
            StageController.this.perfectImage = null;
            StageController.this.awesomeImage = null;
            StageController.this.goodImage = null;
            StageController.this.levelUpImage = null;
            System.gc();
        }

        /**
         * Same state protocol as Stage3: only a new request of 40 or more is entered, and its
         * entry step runs once.
         */
        public void enterState() {
            if (nextState != state && nextState >= 40) {
                GameCanvas.frameTick = 0;
                switch (nextState) {
                    case 40: initLoading(); break;
                    case 41: resetPhase(); break;
                    default: break;
                }
                state = nextState;
            }
        }

        /**
         * Runs one loading step or one play frame, and returns any request below 40 once.
         */
        public int advance() {
            result = -1;
            switch (state) {
                case 40: loadPhase(); break;
                case 41: updatePlay(); break;
                default: break;
            }
            if (nextState < 40) {
                result = nextState;
                nextState = state;
            }
            return result;
        }

        public void paint(Graphics g) {
            switch (state) {
                case 40: drawLoadingScreen(g); break;
                case 41: paintPlay(g); break;
                default: break;
            }
        }

        public void onKeyDown(int key) {
            switch (state) {
                case 40: ignoreKeyDown(key); break;
                case 41: onPlayKey(key); break;
                default: break;
            }
        }

        public void onKeyUp(int key) {
            switch (state) {
                case 40: ignoreKeyUp(key); break;
                case 41: onPlayKeyUp(key); break;
                default: break;
            }
        }

        public void resetPhase() {
            phase = 0;
        }

        /**
         * Starts the looping music once; soundState 1 marks it as playing. Spawning pauses while
         * the level-up banner shows, but the meter, bonus and difficulty keep running. Each active
         * sprite other than the player is tested against the player before it updates.
         */
        public void updatePlay() {
            if (game.soundOn && game.soundState != 1) {
                GameCanvas.sound.select(3);
                GameCanvas.sound.setVolume(game.savedVolume);
                GameCanvas.sound.play(-1);
                game.soundState = 1;
            }

            if (started && !gameOver) {
                if (transition == 0) {
                    updateSpawner();
                    updateSpawns();
                }
                updatePower();
                payBonus();
                raiseDifficulty();
            }

            for (int i = 0; i < spriteKinds.length; i++) {
                if (sprites[i].state != 0) {
                    if (i > 0) resolveCollision(0, i);
                    sprites[i].update();
                }
            }
            // With no lives left, the player is put in state 7 once and the stage is marked over.
            if (lives == 0) {
                if (sprites[0].state != 7) {
                    setSpriteState(0, (byte) 7);
                }
                gameOver = true;
            }
        }

        public void paintPlay(Graphics g) {
            g.setClip(0, 0, 320, 240);
            g.setColor(0);
            g.fillRect(0, 0, 320, 240);
            g.drawImage(background, 0, 240 - background.getHeight(), 0);

            // 按 spawnOrder 顺序绘制，保证遮挡关系
            for (int i = 0; i < spawnOrder.length; i++) {
                if (sprites[spawnOrder[i]].state != 0) {
                    sprites[spawnOrder[i]].draw(g, sprites[spawnOrder[i]].posX, sprites[spawnOrder[i]].posY);
                }
            }

            drawTransition(g);
            drawScoreHud(g);
            drawIntroOutro(g);
            RandomUtil.drawLabel(g, game.altImage, GameText.buttonLabels[0], 1);
            RandomUtil.drawLabel(g, game.altImage, GameText.buttonLabels[1], 2);
        }

        public void drawBackdrop(Graphics g) {
            g.setClip(0, 0, 320, 240);
            g.drawImage(background, 0, 240 - background.getHeight(), 0);
        }

        public void onPlayKey(int key) {
            switch (key) {
                case 3:
                    GameCanvas.nextState = -23;
                    break;
                case 4:
                case Canvas.KEY_NUM4:
                    // A move needs play to be running with no banner. It is refused while the
                    // player is already in that move's state (5 for left, 4 for right) or at the
                    // edge lane. It steps one lane, keeps stackHeight as the 1-based lane number,
                    // cancels the held action and restarts the chase cooldown.
                    if (started && !gameOver && transition == 0
                            && sprites[0].state != 5 && sprites[0].posX > leftX) {
                        sprites[0].posX -= laneSpacing;
                        sprites[0].stackHeight--;
                        actionHeld = false;
                        setSpriteState(0, (byte) 5);
                        cooldown = 0;
                    }
                    break;
                case 5:
                    // Toggles the held action. State 1 goes to 3 and starts draining power; state
                    // 3 goes back to 1 and stops it. Other states ignore the key.
                    if (started && !gameOver && transition == 0) {
                        if (sprites[0].state == 1) {
                            actionHeld = true;
                            setSpriteState(0, (byte) 3);
                            break;
                        }
                        if (sprites[0].state == 3) {
                            actionHeld = false;
                            setSpriteState(0, (byte) 1);
                        }
                    }
                    break;
                case 6:
                case Canvas.KEY_NUM6:
                    if (started && !gameOver && transition == 0
                            && sprites[0].state != 4
                            && sprites[0].posX < leftX + laneSpacing * 4) {
                        sprites[0].posX += laneSpacing;
                        sprites[0].stackHeight++;
                        actionHeld = false;
                        setSpriteState(0, (byte) 4);
                        cooldown = 0;
                    }
                    break;
                case 10:
                    game.resetPending = true;
                    GameCanvas.nextState = -13;
                    break;
                default:
                    break;
            }
        }

        /**
         * Key release has no effect in this stage.
         */
        public void onPlayKeyUp(int key) {
            switch (key) {
                default:
            }
        }

        private void initLoading() {
            phaseLength = 34;
            phase = 0;
        }

        private void loadPhase() {
            if (phase <= phaseLength - 10) {
                phase++;
            } else if (phase == phaseLength - 9) {
                // Builds twenty slots: 0 player, 1 spawner, 2..6 kind-2 pieces, 7..11 kind-3
                // pieces, 12..16 kind-4 pieces, and 17..19 life icons.
                world = new World();
                sprites = new Sprite[20];
                spriteKinds = new short[20];
                for (int i = 0; i < spriteKinds.length; i++) {
                    if (i < 2) {
                        spriteKinds[i] = (short) i;
                        sprites[i] = new Sprite((short) i);
                    } else if (i < 7) {
                        spriteKinds[i] = 2;
                        sprites[i] = new Sprite((short) 2);
                    } else if (i < 12) {
                        spriteKinds[i] = 3;
                        sprites[i] = new Sprite((short) 3);
                    } else if (i < 17) {
                        spriteKinds[i] = 4;
                        sprites[i] = new Sprite((short) 4);
                    } else {
                        spriteKinds[i] = 5;
                        sprites[i] = new Sprite((short) 5);
                    }
                }
                world.setSpriteKinds(spriteKinds.length, spriteKinds);
                for (int i = 0; i < spriteKinds.length; i++) {
                    sprites[i].bind(world);
                    // The player and spawner start from layout pairs 0 and 1, both at x 161, the
                    // third lane and third column. Their stackHeight values therefore both start
                    // at 3, and the chase can compare them directly.
                    if (i < 2) {
                        setSpriteState(i, (byte) 1);
                        sprites[i].action = (byte) i;
                        sprites[i].leftX = layout[i * 2];
                        sprites[i].posX = sprites[i].leftX;
                        sprites[i].bottomY = layout[i * 2 + 1];
                        sprites[i].posY = sprites[i].bottomY;
                        sprites[i].stackHeight = 3;
                    } else if (i < 17) {
                        setSpriteState(i, (byte) 0);
                        if (i < 7) sprites[i].action = 2;
                        else if (i < 12) sprites[i].action = 3;
                        else { sprites[i].action = 4; sprites[i].timer = -1; }
                        sprites[i].leftX = layout[4];
                        sprites[i].posX = sprites[i].leftX;
                        sprites[i].bottomY = layout[5];
                        sprites[i].posY = sprites[i].bottomY;
                    } else {
                        // Life icons 17..19 take layout pairs 3..5 (index i * 2 - 28), at x 4, 20
                        // and 36.
                        setSpriteState(i, (byte) 1);
                        sprites[i].action = 5;
                        sprites[i].leftX = layout[i * 2 - 28];
                        sprites[i].posX = sprites[i].leftX;
                        sprites[i].bottomY = layout[i * 2 - 27];
                        sprites[i].posY = sprites[i].bottomY;
                    }
                }
                phase++;
            } else if (phase == phaseLength - 8) {
                background = GameCanvas.loader.loadImage("map6");
                energyBar = GameCanvas.loader.loadImage("nuqi");
                readyImage = GameCanvas.loader.loadImage("ready");
                goImage = GameCanvas.loader.loadImage("go");
                gameOverImage = GameCanvas.loader.loadImage("gameover" + game.languageIndex);
                perfectImage = GameCanvas.loader.loadImage("Perfect" + game.languageIndex);
                awesomeImage = GameCanvas.loader.loadImage("Awesome" + game.languageIndex);
                goodImage = GameCanvas.loader.loadImage("good" + game.languageIndex);
                phase++;
            } else if (phase == phaseLength - 7) {
                GameCanvas.stageScore = 0;
                power = 90;
                introStep = 0;
                slideX = -64;
                slideDelay = 0;
                started = false;
                gameOver = false;
                resultSlide = -64;
                phase++;
            } else if (phase == phaseLength - 6) {
                // Round state: drops every spawnBase plus a random spread, chase after 55 idle
                // frames, 3 lives, and all five level-up thresholds armed.
                isHolding = false;
                moveTimer = 3;
                spawnBase = 15;
                stackHeight = 10;
                spawnTimer = 0;
                bonusLeft = 0;
                extraSpawn = 50;
                actionHeld = false;
                lives = 3;
                cooldown = 0;
                dropped = false;
                chaseDelay = 55;
                transition = 0;
                levelUpImage = GameCanvas.loader.loadImage("levelup" + game.languageIndex);
                for (int i = 0; i < thresholdPending.length; i++) {
                    thresholdPending[i] = true;
                }
                phase++;
            } else if (phase == phaseLength - 5) {
                phase++;
            } else if (phase == phaseLength - 4) {
                phase++;
            } else if (phase == phaseLength - 3) {
                phase++;
            } else if (phase == phaseLength - 2) {
                phase++;
            } else if (phase == phaseLength - 1) {
                phase++;
            } else {
                nextState = 41;
            }
        }

        private void drawLoadingScreen(Graphics g) {
            g.setClip(0, 0, 320, 240);
            g.setColor(0);
            g.fillRect(0, 0, 320, 240);
            g.drawImage(game.loadingImage0, 320 - game.loadingImage0.getWidth() >> 1, 240 - game.loadingImage0.getHeight() >> 1, 0);
            g.setClip(320 - game.loadingImage1.getWidth() >> 1, (240 - game.loadingImage1.getHeight() >> 1) + game.loadingImage1.getHeight() - game.loadingImage1.getHeight() / phaseLength * phase, game.loadingImage1.getWidth(), game.loadingImage1.getHeight());
            g.drawImage(game.loadingImage1, 320 - game.loadingImage1.getWidth() >> 1, 240 - game.loadingImage1.getHeight() >> 1, 0);
            GameCanvas.glyphFont.drawString(g, GameText.loadingLabel, 160, 210, 17, GameCanvas.fontImage, 9, 17);
        }

        private void ignoreKeyDown(int key) {
        }

        private void ignoreKeyUp(int key) {
        }

        /**
         * Tests the player (candidateIndex) against one piece. A kind-2 piece is caught when the
         * player is in action state 3 and the player's hit box 1 overlaps it; the piece then snaps
         * to the player in state 6. Touching a kind-2 piece in state 1 costs a life. A kind-4
         * piece costs a life on any overlap. As lives go 3, 2, 1, icons 19, 18 and 17 switch to
         * state 2 in that order.
         */
        public void resolveCollision(int candidateIndex, int blockerIndex) {
            if (sprites[blockerIndex].kind == 2) {
                if (sprites[candidateIndex].state == 3) {
                    if (RandomUtil.overlap(sprites[candidateIndex].hitBox(1), sprites[blockerIndex].hitBox(0)) > 0
                            && sprites[blockerIndex].state != 6) {
                        sprites[blockerIndex].posX = sprites[candidateIndex].posX;
                        sprites[blockerIndex].posY = sprites[candidateIndex].posY;
                        setSpriteState(blockerIndex, (byte) 6);
                    }
                } else if (sprites[candidateIndex].state == 1
                        && RandomUtil.overlap(sprites[candidateIndex].hitBox(0), sprites[blockerIndex].hitBox(0)) > 0) {
                    setSpriteState(blockerIndex, (byte) 0);
                    sprites[blockerIndex].busy = false;
                    setSpriteState(candidateIndex, (byte) 6);
                    if (lives > 0) {
                        setSpriteState(16 + lives, (byte) 2);
                        lives--;
                    }
                }
            } else if (sprites[blockerIndex].kind == 4
                    && RandomUtil.overlap(sprites[candidateIndex].hitBox(0), sprites[blockerIndex].hitBox(0)) > 0) {
                setSpriteState(blockerIndex, (byte) 0);
                cooldown = 0;
                sprites[blockerIndex].busy = false;
                // A kind-4 piece records in targetIndex the kind-3 piece that spawned it. That
                // parent's slot must be freed along with the piece, or the spawn search in
                // updateSpawns would skip it for good.
                sprites[sprites[blockerIndex].targetIndex].busy = false;
                sprites[blockerIndex].timer = -1;
                setSpriteState(candidateIndex, (byte) 6);
                if (lives > 0) {
                    setSpriteState(16 + lives, (byte) 2);
                    lives--;
                }
            }
        }

        /**
         * Pays one unit of bonusLeft on a frame when the spawner is idle in state 1: 100 points,
         * spawner to state 6, and a 10-frame pause before it moves. Since the spawner leaves state
         * 1, the next unit waits for it to come back.
         */
        public void payBonus() {
            if (bonusLeft > 0 && sprites[1].state == 1) {
                setSpriteState(1, (byte) 6);
                moveTimer = 10;
                bonusLeft--;
                GameCanvas.stageScore += 100;
            }
        }

        public void updatePower() {
            // actionHeld is true while the player holds the state-3 action (key 5). That drains
            // power by 3 per frame and cancels the action at 0. Otherwise power refills by 1 per
            // frame up to 90, the value set at load.
            if (actionHeld) {
                if (power > 0) {
                    power -= 3;
                } else {
                    actionHeld = false;
                    setSpriteState(0, (byte) 1);
                }
            } else if (power < 90) {
                power++;
            }
        }

        /**
         * Does three jobs each frame: drops a new piece when spawnTimer reaches 0 and the spawner
         * is idle, turns ready kind-3 pieces into kind-4 pieces, and expires kind-4 pieces whose
         * time is up.
         */
        public void updateSpawns() {
            if (spawnTimer == 0) {
                if (sprites[1].state == 1) {
                    // The spawner's animation state matches the piece type: 2 for a kind-2 drop, 3
                    // for a kind-3 drop.
                    if (extraSpawn > 0) {
                        setSpriteState(1, (byte) 2);
                    } else {
                        setSpriteState(1, (byte) 3);
                    }
                    moveTimer = 4;
                    int idx;
                    if (extraSpawn > 0) {
                        idx = 2;
                    } else {
                        idx = 7;
                        extraSpawn = 25;
                    }
                    // Takes the first free slot by scanning up from the chosen group's first
                    // index.
                    while (sprites[idx].busy) {
                        idx++;
                    }
                    sprites[idx].busy = true;
                    // The spawner's column comes from its posX, one of firstColumnX + k *
                    // columnSpacing for k = 0..4 (111, 136, 161, 186, 211). That column index plus
                    // one becomes the piece's state and bonusLevel. A posX between these values
                    // spawns nothing visible but still marks the slot busy.
                    if (sprites[1].posX == firstColumnX) {
                        setSpriteState(idx, (byte) 1);
                        sprites[idx].bonusLevel = 1;
                    } else if (sprites[1].posX == firstColumnX + columnSpacing) {
                        setSpriteState(idx, (byte) 2);
                        sprites[idx].bonusLevel = 2;
                    } else if (sprites[1].posX == firstColumnX + columnSpacing * 2) {
                        setSpriteState(idx, (byte) 3);
                        sprites[idx].bonusLevel = 3;
                    } else if (sprites[1].posX == firstColumnX + columnSpacing * 3) {
                        setSpriteState(idx, (byte) 4);
                        sprites[idx].bonusLevel = 4;
                    } else if (sprites[1].posX == firstColumnX + columnSpacing * 4) {
                        setSpriteState(idx, (byte) 5);
                        sprites[idx].bonusLevel = 5;
                    }
                    // The next gap is spawnBase plus RandomUtil.next(stackHeight) frames. The
                    // spread stays at 10 while spawnBase shrinks with each level-up.
                    spawnTimer = spawnBase + RandomUtil.next(stackHeight);
                }
            } else if (spawnTimer > 0) {
                spawnTimer--;
            }
            // extraSpawn starts counting down only after the first level-up (chaseDelay 45 or
            // lower). Before 900 points every drop is therefore kind 2.
            if (chaseDelay <= 45 && extraSpawn > 0) {
                extraSpawn--;
            }
            // A kind-3 piece with bonusReady set spawns a kind-4 piece at the bottom, in the
            // player lane matching its bonusLevel (1 gives x 81, 5 gives x 241). The new piece
            // lives 30 frames and records its parent.
            for (int i = 7; i < 12; i++) {
                if (sprites[i].bonusReady) {
                    int idx = 12;
                    while (sprites[idx].busy) {
                        idx++;
                    }
                    sprites[idx].busy = true;
                    if (sprites[i].bonusLevel == 1) {
                        sprites[idx].posX = leftX;
                    } else if (sprites[i].bonusLevel == 2) {
                        sprites[idx].posX = leftX + laneSpacing;
                    } else if (sprites[i].bonusLevel == 3) {
                        sprites[idx].posX = leftX + laneSpacing * 2;
                    } else if (sprites[i].bonusLevel == 4) {
                        sprites[idx].posX = leftX + laneSpacing * 3;
                    } else if (sprites[i].bonusLevel == 5) {
                        sprites[idx].posX = leftX + laneSpacing * 4;
                    }
                    sprites[idx].timer = 30;
                    sprites[idx].targetIndex = (byte) i;
                    setSpriteState(idx, (byte) 1);
                    sprites[idx].posY = bottomY;
                    sprites[i].bonusReady = false;
                }
            }
            // Expiry: a timer that reaches 0 frees both the piece and its parent and hides the
            // piece, then drops to -1 so the slot is not freed twice.
            for (int i = 12; i < 17; i++) {
                if (sprites[i].timer > 0) {
                    sprites[i].timer--;
                } else if (sprites[i].timer == 0) {
                    sprites[i].busy = false;
                    sprites[sprites[i].targetIndex].busy = false;
                    setSpriteState(i, (byte) 0);
                    sprites[i].timer--;
                }
            }
        }

        /**
         * Patrols the columns until the player has stood still for chaseDelay frames, then chases.
         * In chase mode, on each frame where moveTimer is 0, the spawner steps one column toward
         * the player's stackHeight. cooldown is not reset here, so after lining up the spawner
         * drops back into chase a frame later and keeps tracking the player until the player
         * moves.
         */
        public void updateSpawner() {
            if (cooldown < chaseDelay) {
                cooldown++;
            } else {
                dropped = true;
            }
            if (moveTimer == 0) {
                if (!dropped) {
                    // 来回巡逻
                    if (isHolding) {
                        // The patrol sweeps between firstColumnX and firstColumnX + 4 *
                        // columnSpacing, one column every fourth frame. moveTimer goes back to 3
                        // after each step.
                        if (sprites[1].posX < firstColumnX + columnSpacing * 4) {
                            sprites[1].posX += columnSpacing;
                            sprites[1].stackHeight++;
                            setSpriteState(1, (byte) 4);
                        }
                        if (sprites[1].posX == firstColumnX + columnSpacing * 4) {
                            isHolding = false;
                        }
                    } else {
                        if (sprites[1].posX > firstColumnX) {
                            sprites[1].posX -= columnSpacing;
                            sprites[1].stackHeight--;
                            setSpriteState(1, (byte) 5);
                        }
                        if (sprites[1].posX == firstColumnX) {
                            isHolding = true;
                        }
                    }
                    moveTimer = 3;
                } else {
                    // 追踪玩家所在的列
                    if (sprites[1].stackHeight < sprites[0].stackHeight) {
                        sprites[1].posX += columnSpacing;
                        sprites[1].stackHeight++;
                        setSpriteState(1, (byte) 4);
                    } else if (sprites[1].stackHeight > sprites[0].stackHeight) {
                        sprites[1].posX -= columnSpacing;
                        sprites[1].stackHeight--;
                        setSpriteState(1, (byte) 5);
                    }
                    if (sprites[1].stackHeight == sprites[0].stackHeight) {
                        dropped = false;
                        moveTimer = 3;
                    }
                }
            } else if (moveTimer > 0) {
                moveTimer--;
            }
        }

        /**
         * Score thresholds 900, 1900, 2900, 3900 and 4900 each tighten the chase delay and the
         * spawn gap once. The else-if chain handles at most one threshold per frame, so a score
         * that jumps past two thresholds fires them on consecutive frames, each with its own
         * level-up reset.
         */
        public void raiseDifficulty() {
            if (GameCanvas.stageScore > 900 && thresholdPending[0]) {
                chaseDelay = 45;
                spawnBase = 12;
                thresholdPending[0] = false;
                resetForLevelUp();
            } else if (GameCanvas.stageScore > 1900 && thresholdPending[1]) {
                chaseDelay = 35;
                spawnBase = 10;
                thresholdPending[1] = false;
                resetForLevelUp();
            } else if (GameCanvas.stageScore > 2900 && thresholdPending[2]) {
                chaseDelay = 25;
                spawnBase = 8;
                thresholdPending[2] = false;
                resetForLevelUp();
            } else if (GameCanvas.stageScore > 3900 && thresholdPending[3]) {
                chaseDelay = 15;
                spawnBase = 6;
                thresholdPending[3] = false;
                resetForLevelUp();
            } else if (GameCanvas.stageScore > 4900 && thresholdPending[4]) {
                chaseDelay = 10;
                spawnBase = 5;
                thresholdPending[4] = false;
                resetForLevelUp();
            }
        }

        /**
         * Clears the field for the banner: the player goes idle in state 1, the spawner to state
         * 7, and every piece 2..16 is hidden, freed and returned to its hidden spot. When the
         * banner leaves, drawTransition puts the spawner in state 8.
         */
        public void resetForLevelUp() {
            actionHeld = false;
            slideCount = 10;
            transition = 32;
            setSpriteState(0, (byte) 1);
            setSpriteState(1, (byte) 7);
            for (int i = 2; i < 17; i++) {
                setSpriteState(i, (byte) 0);
                sprites[i].busy = false;
                sprites[i].posX = sprites[i].leftX;
                sprites[i].posY = sprites[i].bottomY;
                sprites[i].bonusReady = false;
            }
        }

        /**
         * Same banner motion as Stage3's. The one addition is the spawner state change when the
         * banner finishes.
         */
        public void drawTransition(Graphics g) {
            if (slideCount > 0 || transition != 0) {
                g.setClip(0, 0, 320, 240);
                if (slideCount > 0) {
                    if (transition < 320) transition += 32;
                    else { transition = 320; slideCount--; }
                } else {
                    if (transition < 640) transition += 32;
                    else {
                        transition = 0;
                        setSpriteState(1, (byte) 8);
                    }
                }
                g.drawImage(levelUpImage, (320 - levelUpImage.getWidth() >> 1) + 320 - transition, 240 - levelUpImage.getHeight() >> 1, 0);
            }
        }

        /**
         * Same two-half meter drawing as Stage3. Power here runs 0..90 px.
         */
        public void drawScoreHud(Graphics g) {
            g.setClip(4, 13, energyBar.getWidth(), energyBar.getHeight() >> 1);
            g.drawImage(energyBar, 4, 13, 0);
            g.setClip(4, 13, power, energyBar.getHeight() >> 1);
            g.drawImage(energyBar, 4, 13 - (energyBar.getHeight() >> 1), 0);
            GameCanvas.glyphFont.drawString(g, GameCanvas.stageScore + "", 314, 7, 24, GameCanvas.fontImage2, 9, 17);
        }
    }

    /**
     * 关卡 - map7
     */
    public final class Stage7 {

        public Image skyImage;
        public Image cloudImage;
        public Image rockImage;
        public Image lightningImage;
        public Image balanceImage;
        public Image warningImage;
        public int cloudX;
        /**
         * Paint frames until the next lightning bolt. At 1 the screen flashes white; at 0 the bolt
         * is drawn and a new delay is set.
         */
        public int lightningTimer;
        public int lightningX;
        /**
         * Start (x, y) pairs: player and hit effect at (160, 216), sprite 1 at (160, 189), life
         * icons at (4, 13), (20, 13) and (36, 13).
         */
        public int[] layout = {160, 216, 160, 189, 160, 216, 4, 13, 20, 13, 36, 13};
        /**
         * Player lean states for levels 0..5. tiltSide 1 adds 8, so one side uses states 1..6 and
         * the other 9..14; state 16 is upright.
         */
        public byte[] tiltStates = {1, 2, 3, 4, 5, 6};
        /**
         * Balance values to pass for each next tilt level.
         */
        public int[] tiltThresholds = {17, 33, 47, 59, 68, 74};
        /**
         * Tilt level from 0 (upright) to 6. At 6 the balance updates stop and the move keys are
         * refused.
         */
        public byte tiltLevel;
        /**
         * Which way the player leans, 0 or 1. It is compared with pressedDir and windDirection,
         * which use the same values.
         */
        public byte tiltSide;
        public int balance;
        /**
         * Extra correction speed built up while pressing against the lean, up to 5. It drops by 1
         * on each frame spent in the other branch.
         */
        public int momentum;
        public byte pressTicks;
        /**
         * -1 when no move key is held, 0 for key 4, 1 for key 6.
         */
        public byte pressedDir;
        public int needleOffset;
        /**
         * -1 when calm, 0 or 1 when wind is blowing. Each wind cycle switches between calm and a
         * random direction.
         */
        public int windDirection;
        /**
         * Wind push, 4 + windLevel, so 5 to 7.
         */
        public int windStrength;
        /**
         * Warning frames before the wind starts to blow. windTimer is the length of the current
         * cycle.
         */
        public int windDelay;
        public int windTimer;
        /**
         * True once the warning delay has passed and the wind blows. The balance model and the
         * rain slant read it.
         */
        public boolean windActive;
        public int windLevel;
        /**
         * Frame index for each warning light 0..6, in 8-px frames of warningImage. Light 3 belongs
         * to the sprite-1 countdown; lights 0..2 and 4..6 show the wind.
         */
        public int[] warningIcons = {2, 2, 2, 7, 5, 5, 5};
        /**
         * Frames until updateRock next triggers sprite 1. During the last 50 frames a countdown is
         * shown.
         */
        public int rockTimer;

        /**
         * Drops the shared images plus this stage's six images and the sprite set.
         */
        public void releaseAssets() {
            if (world != null) {
                world.release();
            }
            sprites = null;
            spriteKinds = null;
            background = null;
            energyBar = null;
            readyImage = null;
            goImage = null;
            gameOverImage = null;
            perfectImage = null;
            awesomeImage = null;
            goodImage = null;
            skyImage = null;
            cloudImage = null;
            rockImage = null;
            lightningImage = null;
            balanceImage = null;
            warningImage = null;
            levelUpImage = null;
            System.gc();
        }

        public void enterState() {
            if (nextState != state && nextState >= 40) {
                GameCanvas.frameTick = 0;
                switch (nextState) {
                    case 40: initLoading(); break;
                    case 41: resetPhase(); break;
                    default: break;
                }
                state = nextState;
            }
        }

        public int advance() {
            result = -1;
            switch (state) {
                case 40: loadPhase(); break;
                case 41: updatePlay(); break;
                default: break;
            }
            if (nextState < 40) {
                result = nextState;
                nextState = state;
            }
            return result;
        }

        public void paint(Graphics g) {
            switch (state) {
                case 40: drawLoadingScreen(g); break;
                case 41: paintPlay(g); break;
                default: break;
            }
        }

        public void onKeyDown(int key) {
            switch (state) {
                case 40: ignoreKeyDown(key); break;
                case 41: onPlayKey(key); break;
                default: break;
            }
        }

        public void onKeyUp(int key) {
            switch (state) {
                case 40: ignoreKeyUp(key); break;
                case 41: onPlayKeyUp(key); break;
                default: break;
            }
        }

        public void resetPhase() {
            phase = 0;
        }

        /**
         * Score, wind and balance advance only while the player is not in the state-8 action and
         * neither sprite 1 nor the hit effect is in state 1. The sprite-1 timer keeps running
         * meanwhile. Only sprite 1 is tested for collision with the player.
         */
        public void updatePlay() {
            if (game.soundOn && game.soundState != 1) {
                GameCanvas.sound.select(4);
                GameCanvas.sound.setVolume(game.savedVolume);
                GameCanvas.sound.play(-1);
                game.soundState = 1;
            }
            if (started && !gameOver) {
                if (sprites[0].state != 8 && sprites[1].state != 1 && sprites[2].state != 1) {
                    updateScoreAndWind();
                    updateBalance();
                }
                updateRock();
            }
            for (int i = 0; i < spriteKinds.length; i++) {
                if (i == 1) {
                    checkCollision(0, i);
                }
                sprites[i].update();
            }
            // 受击动画结束后恢复玩家之前的状态
            if (sprites[2].busy) {
                // Uses forceSpriteState, so the saved state's animation restarts even if it equals
                // the current one.
                forceSpriteState(0, sprites[0].targetIndex);
                forceSpriteState(2, (byte) 0);
                sprites[2].busy = false;
            }
        }

        /**
         * Draw order: backdrop, all six sprites, balance meter, warning lights, rain, level-up
         * banner, score, and intro and outro banners.
         */
        public void paintPlay(Graphics g) {
            g.setClip(0, 0, 320, 240);
            g.setColor(0);
            g.fillRect(0, 0, 320, 240);
            drawBackdrop(g);
            for (int i = 0; i < spriteKinds.length; i++) {
                sprites[i].draw(g, sprites[i].posX, sprites[i].posY);
            }
            drawBalanceMeter(g);
            drawWarnings(g);
            drawRainStreaks(g);
            drawTransition(g);
            drawScoreHud(g);
            drawIntroOutro(g);
            RandomUtil.drawLabel(g, game.altImage, GameText.buttonLabels[0], 1);
            RandomUtil.drawLabel(g, game.altImage, GameText.buttonLabels[1], 2);
        }

        /**
         * Also advances the lightning and cloud timers, so they run per painted frame. The white
         * flash is drawn after the sky but before the clouds, ground and rock layers, so it shows
         * only through their transparent parts. The bolt appears on the frame after the flash.
         */
        public void drawBackdrop(Graphics g) {
            g.setClip(0, 0, 320, 240);
            g.drawImage(skyImage, 0, 0, 0);
            if (lightningTimer == 1) {
                g.setColor(16777215);
                g.fillRect(0, 0, 320, 240);
            }
            if (lightningTimer > 0) {
                lightningTimer--;
            } else {
                g.drawImage(lightningImage, lightningX, cloudImage.getHeight(), 0);
                lightningTimer = 10 * (RandomUtil.next(4) + 1);
                lightningX = 30 + RandomUtil.next(60);
            }
            if (cloudX < cloudImage.getWidth()) {
                cloudX += 2;
            } else {
                cloudX = 0;
            }
            for (int i = 0; i < 2; i++) {
                g.drawImage(cloudImage, i * cloudImage.getWidth() - cloudX, 0, 0);
            }
            g.drawImage(background, 0, 240 - background.getHeight(), 0);
            g.drawImage(rockImage, 0, 240 - rockImage.getHeight(), 0);
        }

        /**
         * The move keys only set the pressed direction (0 for key 4, 1 for key 6) and restart
         * pressTicks; updateBalance applies that direction each frame until the key is released.
         * Key 5 saves the player's state in targetIndex and forces state 8. All three are refused
         * during a banner, while the hit effect plays, during state 8, before the start, after
         * game over, and once the player has fully tipped.
         */
        public void onPlayKey(int key) {
            switch (key) {
                case 3:
                    GameCanvas.nextState = -23;
                    break;
                case 4:
                case Canvas.KEY_NUM4:
                    if (transition == 0 && sprites[2].state != 1
                            && sprites[0].state != 8 && started
                            && !gameOver && tiltLevel < 6) {
                        pressedDir = 0;
                        pressTicks = 0;
                    }
                    break;
                case 5:
                    if (transition == 0 && sprites[2].state != 1
                            && sprites[0].state != 8 && started
                            && !gameOver && tiltLevel < 6) {
                        sprites[0].targetIndex = sprites[0].state;
                        forceSpriteState(0, (byte) 8);
                    }
                    break;
                case 6:
                case Canvas.KEY_NUM6:
                    if (transition == 0 && sprites[2].state != 1
                            && sprites[0].state != 8 && started
                            && !gameOver && tiltLevel < 6) {
                        pressedDir = 1;
                        pressTicks = 0;
                    }
                    break;
                case 10:
                    game.resetPending = true;
                    GameCanvas.nextState = -13;
                    break;
                default:
                    break;
            }
        }

        /**
         * Releasing either move key clears the direction, even while the other key is still held.
         */
        public void onPlayKeyUp(int key) {
            switch (key) {
                case 4:
                case Canvas.KEY_NUM4:
                    pressedDir = -1;
                    break;
                case 6:
                case Canvas.KEY_NUM6:
                    pressedDir = -1;
                    break;
                default:
                    break;
            }
        }

        private void initLoading() {
            phaseLength = 34;
            phase = 0;
        }

        private void loadPhase() {
            if (phase <= phaseLength - 10) {
                phase++;
            } else if (phase == phaseLength - 9) {
                // Builds six slots: kinds 0, 1 and 2 for sprites 0..2, and kind 3 for the three
                // life icons. The player starts upright in state 16, and sprites 1 and 2 start
                // hidden.
                world = new World();
                sprites = new Sprite[6];
                spriteKinds = new short[6];
                for (int i = 0; i < spriteKinds.length; i++) {
                    if (i < 3) {
                        spriteKinds[i] = (short) i;
                        sprites[i] = new Sprite((short) i);
                    } else {
                        spriteKinds[i] = 3;
                        sprites[i] = new Sprite((short) 3);
                    }
                }
                world.setSpriteKinds(spriteKinds.length, spriteKinds);
                for (int i = 0; i < spriteKinds.length; i++) {
                    sprites[i].bind(world);
                    if (i == 0) forceSpriteState(i, (byte) 16);
                    else if (i < 3) forceSpriteState(i, (byte) 0);
                    else forceSpriteState(i, (byte) 1);
                    if (i < 3) sprites[i].action = (byte) i;
                    else sprites[i].action = 3;
                    sprites[i].leftX = layout[i * 2];
                    sprites[i].posX = sprites[i].leftX;
                    sprites[i].bottomY = layout[i * 2 + 1];
                    sprites[i].posY = sprites[i].bottomY;
                }
                phase++;
            } else if (phase == phaseLength - 8) {
                background = GameCanvas.loader.loadImage("map7");
                energyBar = GameCanvas.loader.loadImage("nuqi");
                readyImage = GameCanvas.loader.loadImage("ready");
                goImage = GameCanvas.loader.loadImage("go");
                gameOverImage = GameCanvas.loader.loadImage("gameover" + game.languageIndex);
                perfectImage = GameCanvas.loader.loadImage("Perfect" + game.languageIndex);
                awesomeImage = GameCanvas.loader.loadImage("Awesome" + game.languageIndex);
                goodImage = GameCanvas.loader.loadImage("good" + game.languageIndex);
                phase++;
            } else if (phase == phaseLength - 7) {
                GameCanvas.stageScore = 0;
                // This stage draws no meter, so power simply starts at 0.
                power = 0;
                introStep = 0;
                slideX = -64;
                slideDelay = 0;
                started = false;
                gameOver = false;
                resultSlide = -64;
                phase++;
            } else if (phase == phaseLength - 6) {
                skyImage = GameCanvas.loader.loadImage("sky4");
                cloudImage = GameCanvas.loader.loadImage("yun6");
                rockImage = GameCanvas.loader.loadImage("luanshi2");
                lightningImage = GameCanvas.loader.loadImage("shandian");
                balanceImage = GameCanvas.loader.loadImage("pingheng");
                warningImage = GameCanvas.loader.loadImage("jingbao");
                cloudX = 0;
                lightningTimer = 10 * (RandomUtil.next(4) + 1);
                lightningX = 30 + RandomUtil.next(60);
                tiltLevel = 0;
                // The first lean side is chosen at random.
                tiltSide = (byte) RandomUtil.next(2);
                balance = 0;
                momentum = 0;
                pressTicks = 0;
                pressedDir = -1;
                lives = 3;
                needleOffset = 0;
                windDirection = -1;
                windStrength = 0;
                windDelay = 0;
                windTimer = 0;
                windActive = false;
                windLevel = 0;
                rockTimer = 50;
                transition = 0;
                levelUpImage = GameCanvas.loader.loadImage("levelup" + game.languageIndex);
                phase++;
            } else if (phase == phaseLength - 5) {
                phase++;
            } else if (phase == phaseLength - 4) {
                phase++;
            } else if (phase == phaseLength - 3) {
                phase++;
            } else if (phase == phaseLength - 2) {
                phase++;
            } else if (phase == phaseLength - 1) {
                phase++;
            } else {
                nextState = 41;
            }
        }

        private void drawLoadingScreen(Graphics g) {
            g.setClip(0, 0, 320, 240);
            g.setColor(0);
            g.fillRect(0, 0, 320, 240);
            g.drawImage(game.loadingImage0, 320 - game.loadingImage0.getWidth() >> 1, 240 - game.loadingImage0.getHeight() >> 1, 0);
            g.setClip(320 - game.loadingImage1.getWidth() >> 1, (240 - game.loadingImage1.getHeight() >> 1) + game.loadingImage1.getHeight() - game.loadingImage1.getHeight() / phaseLength * phase, game.loadingImage1.getWidth(), game.loadingImage1.getHeight());
            g.drawImage(game.loadingImage1, 320 - game.loadingImage1.getWidth() >> 1, 240 - game.loadingImage1.getHeight() >> 1, 0);
            GameCanvas.glyphFont.drawString(g, GameText.loadingLabel, 160, 210, 17, GameCanvas.fontImage, 9, 17);
        }

        private void ignoreKeyDown(int key) {
        }

        private void ignoreKeyUp(int key) {
        }

        // 不比较旧状态，直接设置精灵状态
        public void forceSpriteState(int i, byte newState) {
            sprites[i].state = newState;
            if (newState == 0) {
                sprites[i].setSequence(newState);
                sprites[i].unlocked = false;
            } else {
                sprites[i].setSequence(newState);
            }
        }

        /**
         * When the two sprites overlap and both are showing, the player's state is saved and the
         * player hidden (state 0), the hit effect starts in state 1, and icon 2 + lives is marked
         * lost. With 3 lives that is icon 5, then 4, then 3. updatePlay brings the player back
         * once the effect sets busy.
         */
        public void checkCollision(int candidateIndex, int blockerIndex) {
            if (sprites[blockerIndex].state != 0 && sprites[candidateIndex].state != 0
                    && RandomUtil.overlap(sprites[candidateIndex].hitBox(0), sprites[blockerIndex].hitBox(0)) > 0) {
                sprites[candidateIndex].targetIndex = sprites[candidateIndex].state;
                forceSpriteState(candidateIndex, (byte) 0);
                forceSpriteState(2, (byte) 1);
                forceSpriteState(2 + lives, (byte) 2);
                if (lives > 0) {
                    lives--;
                }
            }
        }

        /**
         * Per-frame lean model. Pressing against the lean lowers balance by 3 + momentum (+ wind)
         * and steps the tilt level down through the thresholds. At level 0 the player stands
         * upright and the lean side flips. Otherwise balance rises by 2 when idle, or 4 when
         * pressing with the lean, plus wind and momentum, and the level steps up. Idle from 0 with
         * no wind, balance passes 17 after 9 frames and 74 after 38, which reaches level 6.
         */
        public void updateBalance() {
            if (transition == 0) {
                byte sprState = (byte) (tiltSide << 3);
                int windPush = 0;
                int windDir = -1;
                if (windActive) {
                    windDir = windDirection;
                }
                if (tiltLevel < 6) {
                    if (pressedDir != tiltSide && pressedDir != -1) {
                        // 向反方向按键：恢复平衡
                        if (pressTicks < 10) {
                            pressTicks++;
                            if (momentum < 5) {
                                momentum++;
                            }
                        } else {
                            pressTicks = 0;
                        }
                        // Wind blowing the same way as the press adds windStrength to the
                        // correction. Wind blowing the other way takes 1 off it.
                        if (windActive) {
                            if (windDir == pressedDir) {
                                windPush = windStrength;
                            } else {
                                windPush = -1;
                            }
                        }
                        balance -= 3 + momentum + windPush;
                        if (tiltLevel > 0) {
                            if (balance < tiltThresholds[tiltLevel]) {
                                tiltLevel--;
                                forceSpriteState(0, (byte) (tiltStates[tiltLevel] + sprState));
                            }
                        } else {
                            forceSpriteState(0, (byte) 16);
                            if (tiltSide == 0) {
                                tiltSide = 1;
                            } else {
                                tiltSide = 0;
                            }
                        }
                    } else {
                        if (windActive) {
                            windPush = windStrength;
                        }
                        // With no key held and an active wind blowing away from the lean side, the
                        // wind pulls balance back by windPush - 3 - momentum per frame. Strength 5
                        // with no momentum gives 2.
                        if (windDir != tiltSide && windPush > 0 && pressedDir == -1) {
                            balance -= windPush - 3 - momentum;
                            if (tiltLevel > 0) {
                                if (balance < tiltThresholds[tiltLevel]) {
                                    tiltLevel--;
                                    forceSpriteState(0, (byte) (tiltStates[tiltLevel] + sprState));
                                }
                            } else {
                                forceSpriteState(0, (byte) 16);
                                if (tiltSide == 0) {
                                    tiltSide = 1;
                                } else {
                                    tiltSide = 0;
                                }
                            }
                        } else {
                            if (pressedDir == -1) {
                                balance += 2 + windPush + momentum;
                            } else {
                                balance += 4 + windPush + momentum;
                            }
                            // Crossing tiltThresholds[tiltLevel] shows the lean state for that
                            // level and then raises the level. The bounds check keeps the index
                            // inside the six thresholds.
                            if (tiltLevel < tiltThresholds.length && balance > tiltThresholds[tiltLevel]) {
                                forceSpriteState(0, (byte) (tiltStates[tiltLevel] + sprState));
                                tiltLevel++;
                            }
                        }
                        // Momentum drains by 1 per frame whenever the player is not pressing
                        // against the lean.
                        if (momentum > 0) {
                            momentum--;
                        }
                    }
                }
            }
        }

        /**
         * Adds 10 points per active frame. Scores of exactly 1000, 5000, 10000 and 15000 start the
         * level-up banner; since this stage only raises the score in steps of 10, each of these
         * values is hit. Past 5000, wind runs in cycles of 40, 80 or 120 frames that alternate
         * calm with a random direction, and its strength grows with the score.
         */
        public void updateScoreAndWind() {
            GameCanvas.stageScore += 10;
            if (GameCanvas.stageScore != 5000 && GameCanvas.stageScore != 10000 && GameCanvas.stageScore != 15000) {
                if (GameCanvas.stageScore == 1000) {
                    slideCount = 10;
                    transition = 32;
                }
            } else {
                slideCount = 10;
                transition = 32;
            }
            if (transition == 0 && GameCanvas.stageScore > 5000) {
                if (windTimer == 0) {
                    if (windDirection == -1) {
                        windDirection = RandomUtil.next(2);
                    } else {
                        windDirection = -1;
                    }
                    windDelay = 20;
                    windTimer = 40 * (RandomUtil.next(3) + 1);
                    if (GameCanvas.stageScore < 10000) {
                        windLevel = 1;
                    } else if (GameCanvas.stageScore < 15000) {
                        windLevel = RandomUtil.next(2) + 1;
                    } else {
                        windLevel = RandomUtil.next(3) + 1;
                    }
                    windStrength = 4 + windLevel;
                    // Lights 0..2 reset to frame 2 and lights 4..6 to frame 5; light 3 is left to
                    // the sprite-1 countdown. Direction 0 then sets the windLevel lights just left
                    // of the middle to frame 0, and direction 1 sets those just right of it to
                    // frame 3. Level 2 blowing in direction 1 lights 4 and 5.
                    for (int i = 0; i < warningIcons.length; i++) {
                        if (i < 3) {
                            warningIcons[i] = 2;
                        } else if (i > 3) {
                            warningIcons[i] = 5;
                        }
                    }
                    if (windDirection == 0) {
                        for (int i = 3 - windLevel; i < 3; i++) {
                            warningIcons[i] = 0;
                        }
                    } else if (windDirection == 1) {
                        for (int i = 3 + windLevel; i > 3; i--) {
                            warningIcons[i] = 3;
                        }
                    }
                    // The wind is announced first. windActive turns on only when windDelay reaches
                    // exactly 0, 20 frames into the cycle, and stays off for a calm cycle.
                    windActive = false;
                } else {
                    windTimer--;
                    windDelay--;
                    if (windDirection > -1 && windDelay == 0) {
                        windActive = true;
                    }
                }
            }
        }

        /**
         * After 1000 points, and outside a banner, sprite 1 is triggered (state 1) whenever
         * rockTimer reaches 0, and the timer is rearmed to a random multiple of 100 frames. Light
         * 3 blinks between frames 7 and 6 during the last 50 frames before the next trigger.
         */
        public void updateRock() {
            if (transition == 0 && GameCanvas.stageScore > 1000) {
                if (rockTimer == 0) {
                    warningIcons[3] = 7;
                    forceSpriteState(1, (byte) 1);
                    rockTimer = 100 * (RandomUtil.next(5) + 1);
                } else {
                    rockTimer--;
                    if (rockTimer > 0 && rockTimer <= 50) {
                        if (rockTimer % 2 == 0) {
                            warningIcons[3] = 7;
                        } else {
                            warningIcons[3] = 6;
                        }
                    }
                }
            }
        }

        /**
         * balanceImage holds the 69-px meter on its left and the needle after it. The meter is
         * drawn centered at y 44. The needle is clipped to its own width and moved 4 px per tilt
         * level, left for side 0 and right for side 1. Once tiltLevel reaches 6, the needle keeps
         * its last offset.
         */
        public void drawBalanceMeter(Graphics g) {
            int needleWidth = 69;
            if (tiltLevel < 6) {
                if (tiltSide == 0) {
                    needleOffset = -tiltLevel;
                } else {
                    needleOffset = tiltLevel;
                }
            }
            g.setClip(0, 0, 320, 240);
            g.setClip(320 - needleWidth >> 1, 44, needleWidth, balanceImage.getHeight());
            g.drawImage(balanceImage, 320 - needleWidth >> 1, 44, 0);
            g.setClip((320 - (balanceImage.getWidth() - needleWidth) >> 1) + 2 + (needleOffset << 2), 39, balanceImage.getWidth() - needleWidth, balanceImage.getHeight());
            g.drawImage(balanceImage, (320 - (balanceImage.getWidth() - needleWidth) >> 1) + 2 + (needleOffset << 2) - needleWidth, 39, 0);
        }

        /**
         * Seven 8-px lights at x 125, 135, ..., 185. While 0 < rockTimer < 50 a digit counts down
         * rockTimer / 10 + 1 (49 shows 5, 9 shows 1). On the first frame of each digit (rockTimer
         * % 10 == 9) it is drawn in the big font, and in the small font otherwise.
         */
        public void drawWarnings(Graphics g) {
            g.setClip(0, 0, 320, 240);
            for (int i = 0; i < 7; i++) {
                g.setClip(125 + i * 10, 24, 8, warningImage.getHeight());
                g.drawImage(warningImage, 125 + i * 10 - (warningIcons[i] << 3), 24, 0);
            }
            if (rockTimer > 0 && rockTimer < 50) {
                if (rockTimer % 10 == 9) {
                    GameCanvas.glyphFont.drawString(g, (rockTimer / 10 + 1) + "", 160, 5, 17, GameCanvas.bigFontImage, 17, 30);
                } else {
                    GameCanvas.glyphFont.drawString(g, (rockTimer / 10 + 1) + "", 160, 15, 17, GameCanvas.fontImage2, 9, 17);
                }
            }
        }

        /**
         * Draws fifteen white streaks at random places each frame, each 20 px tall and slanted 2 *
         * dx sideways. With active wind of strength 6, direction 1 leans them 12 px right and
         * direction 0 leans them 12 px left.
         */
        public void drawRainStreaks(Graphics g) {
            g.setClip(0, 0, 320, 240);
            g.setColor(16777215);
            int dx = 0;
            if (windActive) {
                if (windDirection == 1) {
                    dx = windStrength;
                } else if (windDirection == 0) {
                    dx = -windStrength;
                }
            }
            for (int i = 0; i < 15; i++) {
                int x = RandomUtil.next(340);
                int y = RandomUtil.next(260);
                g.drawLine(x - 10, y - 20, x - 10 + (dx << 1), y);
            }
        }

        /**
         * Only the score is shown; this stage has no meter bar.
         */
        public void drawScoreHud(Graphics g) {
            GameCanvas.glyphFont.drawString(g, GameCanvas.stageScore + "", 314, 7, 24, GameCanvas.fontImage2, 9, 17);
        }

        public void drawTransition(Graphics g) {
            if (slideCount > 0 || transition != 0) {
                g.setClip(0, 0, 320, 240);
                if (slideCount > 0) {
                    if (transition < 320) transition += 32;
                    else { transition = 320; slideCount--; }
                } else {
                    if (transition < 640) transition += 32;
                    else transition = 0;
                }
                g.drawImage(levelUpImage, (320 - levelUpImage.getWidth() >> 1) + 320 - transition, 240 - levelUpImage.getHeight() >> 1, 0);
            }
        }
    }

    /**
     * 关卡 - map9
     */
    public final class Stage9 {

        /**
         * Start (x, y) pairs: player (160, 220); life icons 1..3 at (4, 9), (20, 9) and (36, 9);
         * the off-screen spot (40, -80) shared by targets 4..9; then hit-effect sprites 10..15 at
         * x 92 or 225 and y 132, 122 or 112.
         */
        public int[] hudPositions = {
                160, 220, 4, 9, 20, 9, 36, 9, 40, -80,
                92, 132, 92, 122, 92, 112, 225, 132, 225, 122, 225, 112,
        };
        /**
         * Marker (x, y) for targets 4..9: three at x 118 and three at x 177, each at y 150, 121 or
         * 91.
         */
        public int[] markerPositions = {118, 150, 118, 121, 118, 91, 177, 150, 177, 121, 177, 91};
        /**
         * Digit key that answers each of targets 4..9, in the same order.
         */
        public int[] targetKeys = {7, 4, 1, 9, 6, 3};
        public Image skyImage;
        public int skyX;
        public Image markerImage;
        public int roundTimer;
        public boolean roundStarted;
        /**
         * Frames to skip updates; each landed hit sets it to 1.
         */
        public byte pauseTimer;
        public int stepIndex;
        /**
         * Frames per step of the target timer. Targets shrink on every difficultyLevel-th frame,
         * so from a timer of 16, level 3 allows 48 frames and level 1 allows 16.
         */
        public int difficultyLevel;
        /**
         * Targets per round, 1 to 3.
         */
        public int targetCount;
        /**
         * Sprite indexes of this round's targets. resolveInput zeroes each entry as it consumes
         * it.
         */
        public int[] targetSprites = new int[6];
        /**
         * -1 between rounds, 0..targetCount-1 while keys are being entered; reaching targetCount
         * closes input.
         */
        public int currentTarget;
        /**
         * Digits entered this round, in the order pressed.
         */
        public int[] inputSequence = new int[6];
        /**
         * Resolved order: positive sprite indexes for matched targets, in key order, followed by
         * negative indexes for the targets that were not matched.
         */
        public int[] answerOrder = new int[3];
        public boolean sequenceReady;
        /**
         * Playback step 0..3 used by resolveInput.
         */
        public int playbackIndex;
        public int answerIndex;
        /**
         * White flash for one painted frame; paintPlay clears it after drawing.
         */
        public boolean flashScreen;
        /**
         * Frames of ground shake left; set to 8 when a three-target round lands its last hit.
         */
        public byte shakeTimer;
        public int shakeOffset;
        /**
         * One flag per score band in chooseDifficulty, so each band's level-up banner shows once.
         */
        public boolean[] thresholdReached = new boolean[11];
        public Image wordImage;

        /**
         * Also drops the combo digit strip held in the outer digitImage field.
         */
        public void releaseAssets() {
            if (world != null) {
                world.release();
            }
            sprites = null;
            spriteKinds = null;
            StageController.this.background = null;
            energyBar = null;
            skyImage = null;
            markerImage = null;
            readyImage = null;
            goImage = null;
            gameOverImage = null;
            perfectImage = null;
            awesomeImage = null;
            goodImage = null;
            StageController.this.digitImage = null;
            StageController.this.levelUpImage = null;
            wordImage = null;
            System.gc();
        }

        /**
         * Same state protocol as the other stages.
         */
        public void enterState() {
            if (nextState != state && nextState >= 40) {
                GameCanvas.frameTick = 0;
                switch (nextState) {
                    case 40: initLoading(); break;
                    case 41: resetPhase(); break;
                    default: break;
                }
                state = nextState;
            }
        }

        public int advance() {
            result = -1;
            switch (state) {
                case 40: loadPhase(); break;
                case 41: updatePlay(); break;
                default: break;
            }
            if (nextState < 40) {
                result = nextState;
                nextState = state;
            }
            return result;
        }

        public void paint(Graphics g) {
            switch (state) {
                case 40: drawLoadingScreen(g); break;
                case 41: paintPlay(g); break;
                default: break;
            }
        }

        public void onKeyDown(int key) {
            switch (state) {
                case 40: ignoreKeyDown(key); break;
                case 41: onPlayKey(key); break;
                default: break;
            }
        }

        public void onKeyUp(int key) {
            switch (state) {
                case 40: ignoreKeyUp(key); break;
                case 41: onPlayKeyUp(key); break;
                default: break;
            }
        }

        public void resetPhase() {
            phase = 0;
        }

        /**
         * A non-zero pauseTimer skips the whole update, giving each landed hit a one-frame freeze.
         * New targets start only when the player is idle and no banner shows. resolveInput runs on
         * every unfrozen frame. With no lives left, the player is put in state 6 once idle.
         */
        public void updatePlay() {
            if (pauseTimer > 0) {
                pauseTimer--;
            } else {
                if (started && !gameOver && !sprites[0].busy && transition == 0) {
                    startTargets();
                }
                resolveInput();
                for (int i = 0; i < spriteKinds.length; i++) {
                    sprites[i].update();
                }
            }
            if (lives == 0 && !sprites[0].busy) {
                setSpriteState(0, (byte) 6);
            }
        }

        /**
         * Targets are not drawn on freeze frames. The white flash is drawn over the stage and the
         * intro banner but under the combo text and the level-up banner.
         */
        public void paintPlay(Graphics g) {
            g.setClip(0, 0, 320, 240);
            g.setColor(0);
            g.fillRect(0, 0, 320, 240);
            drawBackdrop(g);
            for (int i = 0; i < spriteKinds.length; i++) {
                sprites[i].draw(g, sprites[i].posX, sprites[i].posY);
            }
            if (pauseTimer == 0) {
                drawTargets(g);
            }
            drawScoreHud(g);
            drawIntroOutro(g);
            if (flashScreen) {
                g.setClip(0, 0, 320, 240);
                g.setColor(16777215);
                g.fillRect(0, 0, 320, 240);
                flashScreen = false;
            }
            drawComboText(g);
            drawTransition(g);
            RandomUtil.drawLabel(g, game.altImage, GameText.buttonLabels[0], 1);
            RandomUtil.drawLabel(g, game.altImage, GameText.buttonLabels[1], 2);
        }

        /**
         * The sky wraps every 320 frames at 1 px per frame. While shakeTimer counts down, the
         * ground shifts by -1 on even values and +1 on odd ones; at 0 it rests.
         */
        public void drawBackdrop(Graphics g) {
            if (skyX < 320) {
                skyX++;
            } else {
                skyX = 0;
            }
            g.setClip(0, 0, 320, 240);
            for (int i = 0; i < 2; i++) {
                g.drawImage(skyImage, i * 320 - skyX, 0, 0);
            }
            // 地面震动
            if (shakeTimer % 2 == 0) {
                shakeOffset = -1;
            } else {
                shakeOffset = 1;
            }
            if (shakeTimer > 0) {
                shakeTimer--;
            } else {
                shakeOffset = 0;
            }
            g.drawImage(background, 0, 240 - background.getHeight() + shakeOffset, 0);
        }

        /**
         * Each answer digit fills the next input slot while input is open (0 <= currentTarget <
         * targetCount) and the player is idle. Filling the last slot hands over to resolveInput.
         * Digits 2, 5 and 8 are not answers in this stage.
         */
        public void onPlayKey(int key) {
            switch (key) {
                case 3:
                    GameCanvas.nextState = -23;
                    break;
                case 10:
                    game.resetPending = true;
                    GameCanvas.nextState = -13;
                    break;
                case Canvas.KEY_NUM1:
                    if (started && !gameOver && !sprites[0].busy
                            && currentTarget > -1 && currentTarget < targetCount) {
                        inputSequence[currentTarget] = 1;
                        currentTarget++;
                    }
                    break;
                case Canvas.KEY_NUM3:
                    if (started && !gameOver && !sprites[0].busy
                            && currentTarget > -1 && currentTarget < targetCount) {
                        inputSequence[currentTarget] = 3;
                        currentTarget++;
                    }
                    break;
                case Canvas.KEY_NUM4:
                    if (started && !gameOver && !sprites[0].busy
                            && currentTarget > -1 && currentTarget < targetCount) {
                        inputSequence[currentTarget] = 4;
                        currentTarget++;
                    }
                    break;
                case Canvas.KEY_NUM6:
                    if (started && !gameOver && !sprites[0].busy
                            && currentTarget > -1 && currentTarget < targetCount) {
                        inputSequence[currentTarget] = 6;
                        currentTarget++;
                    }
                    break;
                case Canvas.KEY_NUM7:
                    if (started && !gameOver && !sprites[0].busy
                            && currentTarget > -1 && currentTarget < targetCount) {
                        inputSequence[currentTarget] = 7;
                        currentTarget++;
                    }
                    break;
                case Canvas.KEY_NUM9:
                    if (started && !gameOver && !sprites[0].busy
                            && currentTarget > -1 && currentTarget < targetCount) {
                        inputSequence[currentTarget] = 9;
                        currentTarget++;
                    }
                    break;
                default:
                    break;
            }
        }

        public void onPlayKeyUp(int key) {
            switch (key) {
                default:
            }
        }

        private void initLoading() {
            phaseLength = 34;
            phase = 0;
        }

        private void loadPhase() {
            if (phase <= phaseLength - 10) {
                phase++;
            } else if (phase == phaseLength - 9) {
                // Builds sixteen slots: player of kind 0, life icons 1..3 of kind 1, targets 4..9
                // of kinds 2..7, and hit effects 10..15 of kind 8.
                world = new World();
                sprites = new Sprite[16];
                spriteKinds = new short[16];
                for (int i = 0; i < spriteKinds.length; i++) {
                    if (i == 0) {
                        spriteKinds[i] = (short) i;
                        sprites[i] = new Sprite((short) i);
                    } else if (i < 4) {
                        spriteKinds[i] = 1;
                        sprites[i] = new Sprite((short) 1);
                    } else if (i < 10) {
                        spriteKinds[i] = (short) (i - 2);
                        sprites[i] = new Sprite((short) (i - 2));
                    } else {
                        spriteKinds[i] = 8;
                        sprites[i] = new Sprite((short) 8);
                    }
                }
                world.setSpriteKinds(spriteKinds.length, spriteKinds);
                for (int i = 0; i < spriteKinds.length; i++) {
                    sprites[i].bind(world);
                    if (i < 4) setSpriteState(i, (byte) 1);
                    else setSpriteState(i, (byte) 0);
                    if (i == 0) sprites[i].action = (byte) i;
                    else if (i < 4) sprites[i].action = 1;
                    else if (i < 10) sprites[i].action = 2;
                    else sprites[i].action = 3;
                    if (i < 4) {
                        sprites[i].leftX = hudPositions[i * 2];
                        sprites[i].posX = sprites[i].leftX;
                        sprites[i].bottomY = hudPositions[i * 2 + 1];
                        sprites[i].posY = sprites[i].bottomY;
                    } else if (i < 10) {
                        sprites[i].leftX = hudPositions[8];
                        sprites[i].posX = sprites[i].leftX;
                        sprites[i].bottomY = hudPositions[9];
                        sprites[i].posY = sprites[i].bottomY;
                        sprites[i].markerX = markerPositions[2 * (i - 4)];
                        sprites[i].markerY = markerPositions[2 * (i - 4) + 1];
                        sprites[i].markerKey = targetKeys[i - 4];
                        // Targets 4..6 use layout 0 and drift right; targets 7..9 use layout 8 and
                        // drift left. The layout is also added to 5 to pick the player's miss
                        // state, giving 5 or 13.
                        if (i < 7) sprites[i].layout = 0;
                        else sprites[i].layout = 8;
                        // hitDelay -1 means no hit is pending for this target.
                        sprites[i].hitDelay = -1;
                    } else {
                        sprites[i].leftX = hudPositions[i * 2 - 10];
                        sprites[i].posX = sprites[i].leftX;
                        sprites[i].bottomY = hudPositions[i * 2 - 9];
                        sprites[i].posY = sprites[i].bottomY;
                    }
                }
                phase++;
            } else if (phase == phaseLength - 8) {
                background = GameCanvas.loader.loadImage("map9");
                energyBar = GameCanvas.loader.loadImage("nuqi");
                readyImage = GameCanvas.loader.loadImage("ready");
                goImage = GameCanvas.loader.loadImage("go");
                gameOverImage = GameCanvas.loader.loadImage("gameover" + game.languageIndex);
                perfectImage = GameCanvas.loader.loadImage("Perfect" + game.languageIndex);
                awesomeImage = GameCanvas.loader.loadImage("Awesome" + game.languageIndex);
                goodImage = GameCanvas.loader.loadImage("good" + game.languageIndex);
                phase++;
            } else if (phase == phaseLength - 7) {
                GameCanvas.stageScore = 0;
                power = 0;
                introStep = 0;
                slideX = -64;
                slideDelay = 0;
                started = false;
                gameOver = false;
                resultSlide = -64;
                phase++;
            } else if (phase == phaseLength - 6) {
                skyImage = GameCanvas.loader.loadImage("sky6");
                markerImage = GameCanvas.loader.loadImage("biaoji");
                digitImage = GameCanvas.loader.loadImage("word2");
                levelUpImage = GameCanvas.loader.loadImage("levelup" + game.languageIndex);
                wordImage = GameCanvas.loader.loadImage("word7");
                skyX = 0;
                roundTimer = 0;
                roundStarted = false;
                pauseTimer = 0;
                stepIndex = 0;
                lives = 3;
                // Early rounds use one target and the slowest timer step; chooseDifficulty changes
                // them from 800 points on.
                difficultyLevel = 3;
                targetCount = 1;
                currentTarget = -1;
                for (int i = 0; i < inputSequence.length; i++) {
                    inputSequence[i] = 0;
                    targetSprites[i] = 0;
                }
                for (int i = 0; i < answerOrder.length; i++) {
                    answerOrder[i] = 0;
                }
                sequenceReady = false;
                playbackIndex = 0;
                answerIndex = 0;
                pendingHits = 0;
                flashScreen = false;
                shakeTimer = 0;
                shakeOffset = 0;
                comboTimer = 0;
                comboSlide = 0;
                comboCount = 0;
                transition = 0;
                for (int i = 0; i < thresholdReached.length; i++) {
                    thresholdReached[i] = false;
                }
                phase++;
            } else if (phase == phaseLength - 5) {
                phase++;
            } else if (phase == phaseLength - 4) {
                phase++;
            } else if (phase == phaseLength - 3) {
                phase++;
            } else if (phase == phaseLength - 2) {
                phase++;
            } else if (phase == phaseLength - 1) {
                phase++;
            } else {
                nextState = 41;
            }
        }

        private void drawLoadingScreen(Graphics g) {
            g.setClip(0, 0, 320, 240);
            g.setColor(0);
            g.fillRect(0, 0, 320, 240);
            g.drawImage(game.loadingImage0, 320 - game.loadingImage0.getWidth() >> 1, 240 - game.loadingImage0.getHeight() >> 1, 0);
            g.setClip(320 - game.loadingImage1.getWidth() >> 1, (240 - game.loadingImage1.getHeight() >> 1) + game.loadingImage1.getHeight() - game.loadingImage1.getHeight() / phaseLength * phase, game.loadingImage1.getWidth(), game.loadingImage1.getHeight());
            g.drawImage(game.loadingImage1, 320 - game.loadingImage1.getWidth() >> 1, 240 - game.loadingImage1.getHeight() >> 1, 0);
            GameCanvas.glyphFont.drawString(g, GameText.loadingLabel, 160, 210, 17, GameCanvas.fontImage, 9, 17);
        }

        private void ignoreKeyDown(int key) {
        }

        private void ignoreKeyUp(int key) {
        }

        // 输入完成后：先按输入顺序播放命中的目标，再处理未命中的目标
        public void resolveInput() {
            if (currentTarget == targetCount) {
                if (!sequenceReady) {
                    for (int i = 0; i < targetCount; i++) {
                        for (int j = 0; j < targetCount; j++) {
                            // Zeroing targetSprites[j] after a match means a target is matched at
                            // most once, even if the same key is entered twice.
                            if (targetSprites[j] > 0 && inputSequence[i] == sprites[targetSprites[j]].markerKey) {
                                answerOrder[answerIndex] = targetSprites[j];
                                targetSprites[j] = 0;
                                answerIndex++;
                            }
                        }
                    }
                    // Unmatched targets are appended as negative indexes after the hits, so the
                    // hit playback can stop at the first negative entry.
                    for (int i = 0; i < targetCount; i++) {
                        if (targetSprites[i] > 0) {
                            answerOrder[answerIndex] = -targetSprites[i];
                            targetSprites[i] = 0;
                            answerIndex++;
                        }
                    }
                    // answerIndex is reused as the playback cursor.
                    answerIndex = 0;
                    sequenceReady = true;
                } else {
                    // Each hit marks the player busy, arms the target's 3-frame hitDelay, counts a
                    // pending hit and picks the player's strike state from the target's key. The
                    // next hit waits until the player is free again.
                    if (playbackIndex == 0) {
                        if (answerIndex < targetCount) {
                            if (!sprites[0].busy) {
                                if (answerOrder[answerIndex] > 0) {
                                    sprites[0].busy = true;
                                    sprites[answerOrder[answerIndex]].hitDelay = 3;
                                    pendingHits++;
                                    playHitAnimation(sprites[answerOrder[answerIndex]].markerKey);
                                    answerIndex++;
                                } else {
                                    playbackIndex++;
                                }
                            }
                        } else {
                            playbackIndex++;
                        }
                    } else if (playbackIndex == 1) {
                        // If every entry was a hit, the round ends here; otherwise the misses play
                        // next.
                        if (pendingHits == 0 && !sprites[0].busy) {
                            if (answerIndex == targetCount) {
                                currentTarget = -1;
                                answerIndex = 0;
                                playbackIndex = 0;
                                chooseDifficulty();
                            } else {
                                playbackIndex++;
                            }
                        }
                    } else if (playbackIndex == 2) {
                        // Each miss plays the player's miss state, puts the target in state 3,
                        // takes a life (icon number lives goes to state 2) and resets the combo to
                        // 0 with a 10-frame label.
                        if (answerIndex < targetCount) {
                            if (!sprites[0].busy && answerOrder[answerIndex] < 0) {
                                sprites[0].busy = true;
                                setSpriteState(0, (byte) (5 + sprites[Math.abs(answerOrder[answerIndex])].layout));
                                setSpriteState(Math.abs(answerOrder[answerIndex]), (byte) 3);
                                if (lives > 0) {
                                    if (game.soundOn) {
                                        GameCanvas.sound.select(8);
                                        GameCanvas.sound.setVolume(game.savedVolume);
                                        GameCanvas.sound.play(1);
                                    }
                                    setSpriteState(lives, (byte) 2);
                                    lives--;
                                }
                                comboTimer = 10;
                                comboSlide = 0;
                                comboCount = 0;
                                answerIndex++;
                            }
                        } else {
                            playbackIndex++;
                        }
                    } else if (playbackIndex == 3 && !sprites[0].busy && answerIndex == targetCount) {
                        currentTarget = -1;
                        answerIndex = 0;
                        playbackIndex = 0;
                        chooseDifficulty();
                    }
                    // Landing of a hit: hitDelay counts 3, 2, 1, 0, lands once, then goes to -1. A
                    // landing freezes one frame, scores 80, raises the combo (wrapping from 99 to
                    // 1) and shows the label from a combo of 3 on. The last of several hits
                    // flashes the screen, and with three targets the ground shakes for 8 frames.
                    // The target returns to its start x and hides, and hit effect index + 6
                    // starts.
                    for (int i = 0; i < targetCount; i++) {
                        if (answerOrder[i] > 0) {
                            if (sprites[answerOrder[i]].hitDelay > 0) {
                                sprites[answerOrder[i]].hitDelay--;
                            } else if (sprites[answerOrder[i]].hitDelay == 0) {
                                sprites[answerOrder[i]].hitDelay--;
                                pauseTimer = 1;
                                if (i == targetCount - 1 && targetCount > 1) {
                                    flashScreen = true;
                                    if (targetCount == 3) {
                                        shakeTimer = 8;
                                    }
                                }
                                GameCanvas.stageScore += 80;
                                comboCount++;
                                if (comboCount > 99) {
                                    comboCount = 1;
                                }
                                if (comboCount > 2) {
                                    comboTimer = 10;
                                    comboSlide = 0;
                                }
                                if (game.soundOn) {
                                    GameCanvas.sound.select(8);
                                    GameCanvas.sound.setVolume(game.savedVolume);
                                    GameCanvas.sound.play(1);
                                }
                                sprites[answerOrder[i]].posX = sprites[answerOrder[i]].leftX;
                                setSpriteState(answerOrder[i], (byte) 0);
                                setSpriteState(answerOrder[i] + 6, (byte) 1);
                            }
                        }
                    }
                }
            }
        }

        /**
         * Player strike state for each answer key. A key not listed leaves the player unchanged.
         */
        public void playHitAnimation(int key) {
            switch (key) {
                case 1:
                    setSpriteState(0, (byte) 4);
                    break;
                case 3:
                    setSpriteState(0, (byte) 12);
                    break;
                case 4:
                    setSpriteState(0, (byte) 3);
                    break;
                case 6:
                    setSpriteState(0, (byte) 11);
                    break;
                case 7:
                    setSpriteState(0, (byte) 2);
                    break;
                case 9:
                    setSpriteState(0, (byte) 10);
                    break;
                default:
                    break;
            }
        }

        // 按分数决定下一轮的目标数量与速度
        public void chooseDifficulty() {
            // Roll values above 6 take the first count, 5 and 6 the second, and the rest the
            // third. Score bands run from 800 (one target, step 2) up to 8800, and each band shows
            // the level-up banner the first time it is reached. Below 800 nothing changes, so
            // targetCount stays 1 and difficultyLevel 3; at 80 points per hit, 800 takes ten hits.
            int roll = RandomUtil.next(10);
            if (GameCanvas.stageScore >= 8800) {
                if (roll > 6) {
                    targetCount = 1;
                } else if (roll > 4) {
                    targetCount = 3;
                } else {
                    targetCount = 2;
                }
                difficultyLevel = 1;
                if (!thresholdReached[0]) {
                    transition = 32;
                    slideCount = 10;
                    thresholdReached[0] = true;
                }
            } else if (GameCanvas.stageScore >= 8000) {
                if (roll > 6) {
                    targetCount = 3;
                } else if (roll > 4) {
                    targetCount = 2;
                } else {
                    targetCount = 1;
                }
                difficultyLevel = 1;
                if (!thresholdReached[1]) {
                    transition = 32;
                    slideCount = 10;
                    thresholdReached[1] = true;
                }
            } else if (GameCanvas.stageScore >= 7200) {
                if (roll > 6) {
                    targetCount = 1;
                } else if (roll > 4) {
                    targetCount = 3;
                } else {
                    targetCount = 2;
                }
                difficultyLevel = 2;
                if (!thresholdReached[2]) {
                    transition = 32;
                    slideCount = 10;
                    thresholdReached[2] = true;
                }
            } else if (GameCanvas.stageScore >= 6400) {
                if (roll > 6) {
                    targetCount = 3;
                } else if (roll > 4) {
                    targetCount = 2;
                } else {
                    targetCount = 1;
                }
                difficultyLevel = 2;
                if (!thresholdReached[3]) {
                    transition = 32;
                    slideCount = 10;
                    thresholdReached[3] = true;
                }
            } else if (GameCanvas.stageScore >= 5600) {
                if (roll > 6) {
                    targetCount = 1;
                } else if (roll > 4) {
                    targetCount = 3;
                } else {
                    targetCount = 2;
                }
                difficultyLevel = 3;
                if (!thresholdReached[4]) {
                    transition = 32;
                    slideCount = 10;
                    thresholdReached[4] = true;
                }
            } else if (GameCanvas.stageScore >= 4800) {
                if (roll > 6) {
                    targetCount = 3;
                } else if (roll > 4) {
                    targetCount = 2;
                } else {
                    targetCount = 1;
                }
                difficultyLevel = 3;
                if (!thresholdReached[5]) {
                    transition = 32;
                    slideCount = 10;
                    thresholdReached[5] = true;
                }
            } else if (GameCanvas.stageScore >= 4000) {
                if (roll > 6) {
                    targetCount = 2;
                } else {
                    targetCount = 1;
                }
                difficultyLevel = 1;
                if (!thresholdReached[6]) {
                    transition = 32;
                    slideCount = 10;
                    thresholdReached[6] = true;
                }
            } else if (GameCanvas.stageScore >= 3200) {
                if (roll > 6) {
                    targetCount = 2;
                } else {
                    targetCount = 1;
                }
                difficultyLevel = 2;
                if (!thresholdReached[7]) {
                    transition = 32;
                    slideCount = 10;
                    thresholdReached[7] = true;
                }
            } else if (GameCanvas.stageScore >= 2400) {
                if (roll > 6) {
                    targetCount = 2;
                } else {
                    targetCount = 1;
                }
                difficultyLevel = 3;
                if (!thresholdReached[8]) {
                    transition = 32;
                    slideCount = 10;
                    thresholdReached[8] = true;
                }
            } else if (GameCanvas.stageScore >= 1600) {
                targetCount = 1;
                difficultyLevel = 1;
                if (!thresholdReached[9]) {
                    transition = 32;
                    slideCount = 10;
                    thresholdReached[9] = true;
                }
            } else if (GameCanvas.stageScore >= 800) {
                targetCount = 1;
                difficultyLevel = 2;
                if (!thresholdReached[10]) {
                    transition = 32;
                    slideCount = 10;
                    thresholdReached[10] = true;
                }
            }
        }

        /**
         * Draws a red disc of the given radius centered 16 px right of and below (x, y), the key
         * digit beside it, then the marker image on top. Since the caller passes the timer as the
         * radius, the disc shrinks from 32 px across to nothing.
         */
        public void drawTargetMarker(Graphics g, int x, int y, int radius, int index) {
            g.setClip(0, 0, 320, 240);
            g.setColor(16711680);
            g.fillArc(x - radius + 16, y - radius + 16, radius << 1, radius << 1, 0, 360);
            GameCanvas.glyphFont.drawString(g, index + "", x + 25, y + 2, 24, GameCanvas.bigFontImage, 17, 30);
            g.setClip(0, 0, 320, 240);
            g.drawImage(markerImage, x, y, 0);
        }

        /**
         * Opens a round: picks targetCount distinct targets, puts each in state 1 with a 16-step
         * timer, opens input at slot 0 and clears the previous answer order.
         */
        public void startTargets() {
            if (currentTarget == -1 && !sprites[0].busy) {
                shuffleSlots(targetSprites, targetCount);
                for (int i = 0; i < targetCount; i++) {
                    setSpriteState(targetSprites[i], (byte) 1);
                    sprites[targetSprites[i]].timer = 16;
                }
                currentTarget = 0;
                for (int i = 0; i < answerOrder.length; i++) {
                    answerOrder[i] = 0;
                }
                sequenceReady = false;
            }
        }

        // 生成互不重复的目标精灵下标（4..9）
        public void shuffleSlots(int[] list, int count) {
            // Draws RandomUtil.next(6) + 4 for slot i and restarts the scan whenever another of
            // the first count slots holds the same value. Slots after i are 0 at this point,
            // because resolveInput zeroes every entry it uses, so they never match.
            for (int i = 0; i < count; i++) {
                list[i] = RandomUtil.next(6) + 4;
                int j = -1;
                while (j < count - 1) {
                    if (i != ++j && list[i] == list[j]) {
                        list[i] = RandomUtil.next(6) + 4;
                        j = -1;
                    }
                }
            }
        }

        /**
         * Runs in paint and also times the targets. For each target in state 2, the timer counts
         * down and the target drifts 1 px on every difficultyLevel-th frame, and the marker
         * shrinks with the timer. The first timer to reach 0 closes input by setting currentTarget
         * to targetCount, which hands over to resolveInput.
         */
        public void drawTargets(Graphics g) {
            if (currentTarget != targetCount) {
                for (int i = 4; i < spriteKinds.length; i++) {
                    if (sprites[i].state == 2) {
                        if (sprites[i].timer > 0) {
                            if (GameCanvas.frameTick % difficultyLevel == 0) {
                                sprites[i].timer--;
                                if (sprites[i].layout == 0) {
                                    sprites[i].posX++;
                                } else {
                                    sprites[i].posX--;
                                }
                            }
                            drawTargetMarker(g, sprites[i].markerX, sprites[i].markerY, sprites[i].timer, sprites[i].markerKey);
                        } else {
                            currentTarget = targetCount;
                        }
                    }
                }
            }
        }

        /**
         * Shown while comboTimer runs, sliding left 30 px per frame for its first two frames. The
         * combo digits come from digitImage, a strip of ten digit frames, drawn at x 215 (tens)
         * and one frame width further right (ones). A count of 0 shows comboTexts[0] instead.
         */
        public void drawComboText(Graphics g) {
            g.setClip(0, 0, 320, 240);
            if (comboTimer > 0) {
                if (comboSlide < 2) comboSlide++;
                if (comboCount > 0) {
                    // Picks the combo label by tens: 0..9 is comboLabelIndex[0], 30 and above is
                    // comboLabelIndex[3]. The tens digit is drawn only from 10 upward.
                    int level = comboCount / 10;
                    if (level > 3) level = 3;
                    GameCanvas.glyphFont.drawString(g, GameText.comboTexts[comboLabelIndex[level]], 310 - comboSlide * 30, 50, 20, GameCanvas.fontImage2, 9, 17);
                    int tens = comboCount / 10, ones = comboCount % 10;
                    if (comboCount >= 10) {
                        g.setClip(215, 45, digitImage.getWidth() / 10, digitImage.getHeight());
                        g.drawImage(digitImage, 215 - tens * (digitImage.getWidth() / 10), 45, 0);
                    }
                    g.setClip(215 + digitImage.getWidth() / 10, 45, digitImage.getWidth() / 10, digitImage.getHeight());
                    g.drawImage(digitImage, 215 + digitImage.getWidth() / 10 - ones * (digitImage.getWidth() / 10), 45, 0);
                } else {
                    GameCanvas.glyphFont.drawString(g, GameText.comboTexts[0], 320 - comboSlide * 30, 50, 20, GameCanvas.fontImage2, 9, 17);
                }
                comboTimer--;
            }
        }

        public void drawTransition(Graphics g) {
            if (slideCount > 0 || transition != 0) {
                g.setClip(0, 0, 320, 240);
                if (slideCount > 0) {
                    if (transition < 320) transition += 32;
                    else { transition = 320; slideCount--; }
                } else {
                    if (transition < 640) transition += 32;
                    else transition = 0;
                }
                g.drawImage(levelUpImage, (320 - levelUpImage.getWidth() >> 1) + 320 - transition, 240 - levelUpImage.getHeight() >> 1, 0);
            }
        }

        public void drawScoreHud(Graphics g) {
            GameCanvas.glyphFont.drawString(g, GameCanvas.stageScore + "", 314, 7, 24, GameCanvas.fontImage2, 9, 17);
        }
    }

    /**
     * 关卡 - map10
     */
    public final class Stage10 {

        /**
         * Start (x, y) pairs: sprite 0 (160, 192), 1 (352, 10), 2 (-32, 200), 3 (352, 200), 4 and
         * 5 (160, 120), 6 (40, -80), and life icons 7..9 at (4, 9), (20, 9) and (36, 9).
         */
        public int[] positions = {160, 192, 352, 10, -32, 200, 352, 200,
                160, 120, 160, 120, 40, -80, 4, 9, 20, 9, 36, 9};
        /**
         * Sheet of 12 cards, 4 across and 3 down; card c sits at column c % 4, row c / 4. Board
         * cells are the same size as one card.
         */
        public Image gridImage;
        public Image scrollImage;
        public Image penImage;
        /**
         * The left half is a tick and the right half a cross.
         */
        public Image tickCrossImage;
        /**
         * Number of scroll tiles unrolled, from 0 up to 352 / tile width.
         */
        public int scrollTimer;
        /**
         * True while the scroll rolls back up.
         */
        public boolean scrollReversed;
        /**
         * Cards to find, in the order they are revealed; only the first targetCount entries are
         * used.
         */
        public int[] cellTargets = new int[9];
        /**
         * Card shown in each of the nine board cells; all nine are distinct.
         */
        public int[] cellAnswers = new int[9];
        /**
         * Frames left in the current card's reveal, counting down from 50.
         */
        public int pauseFrames;
        public int targetCount;
        /**
         * Number of cards revealed so far this round.
         */
        public int revealed;
        /**
         * 0 while sprites 2 and 3 slide in, 1 while cards are revealed, 2 while the scroll opens
         * or closes, 3 while the board is dealt and picked.
         */
        public byte phaseState;
        /**
         * Board cell 0..8 in row-major order.
         */
        public int cursor;
        /**
         * -1 for a cell not yet picked, otherwise the cell's own index once it has been picked
         * correctly.
         */
        public int[] cellStates = new int[9];
        public int pickedCount;
        /**
         * Set by a wrong pick; the cross blinks at the cursor until wrongTimer runs out.
         */
        public boolean wrongFlag;
        public int wrongTimer;
        /**
         * 30-frame wait after a round clears or the game ends.
         */
        public int hideTimer;
        public int roundCount;

        public void releaseAssets() {
            if (world != null) {
                world.release();
            }
            sprites = null;
            spriteKinds = null;
            background = null;
            energyBar = null;
            readyImage = null;
            goImage = null;
            gameOverImage = null;
            perfectImage = null;
            awesomeImage = null;
            goodImage = null;
            gridImage = null;
            scrollImage = null;
            penImage = null;
            tickCrossImage = null;
            levelUpImage = null;
            System.gc();
        }

        public void enterState() {
            if (nextState != state && nextState >= 40) {
                GameCanvas.frameTick = 0;
                switch (nextState) {
                    case 40: initLoading(); break;
                    case 41: resetPhase(); break;
                    default: break;
                }
                state = nextState;
            }
        }

        public int advance() {
            result = -1;
            switch (state) {
                case 40: loadPhase(); break;
                case 41: updatePlay(); break;
                default: break;
            }
            if (nextState < 40) {
                result = nextState;
                nextState = state;
            }
            return result;
        }

        public void paint(Graphics g) {
            switch (state) {
                case 40: drawLoadingScreen(g); break;
                case 41: paintPlay(g); break;
                default: break;
            }
        }

        public void onKeyDown(int key) {
            switch (state) {
                case 40: ignoreKeyDown(key); break;
                case 41: onPlayKey(key); break;
                default: break;
            }
        }

        public void onKeyUp(int key) {
            switch (state) {
                case 40: ignoreKeyUp(key); break;
                case 41: onPlayKeyUp(key); break;
                default: break;
            }
        }

        public void resetPhase() {
            phase = 0;
        }

        /**
         * Starts the music once and, during play, runs the phase checks. The reveal, scroll and
         * board steps are driven from paint, by drawReveal, drawScroll and drawBoard.
         */
        public void updatePlay() {
            if (game.soundOn && game.soundState != 1) {
                GameCanvas.sound.select(5);
                GameCanvas.sound.setVolume(game.savedVolume);
                GameCanvas.sound.play(-1);
                game.soundState = 1;
            }
            if (started && !gameOver) {
                updateIntro();
                checkRoundClear();
                checkGameOver();
            }
            for (int i = 0; i < spriteKinds.length; i++) {
                sprites[i].update();
            }
        }

        /**
         * Sprite 1 is drawn by drawScroll, and sprites 4 and 5 inside the scroll and board pass.
         * Life icons 7..9 are drawn over the score.
         */
        public void paintPlay(Graphics g) {
            g.setClip(0, 0, 320, 240);
            g.setColor(0);
            g.fillRect(0, 0, 320, 240);
            drawBackdrop(g);
            drawHeldCard(g);
            for (int i = 0; i < 4; i++) {
                if (i != 1) {
                    sprites[i].draw(g, sprites[i].posX, sprites[i].posY);
                }
            }
            drawReveal(g);
            drawScroll(g);
            drawScoreHud(g);
            for (int i = 7; i < 10; i++) {
                sprites[i].draw(g, sprites[i].posX, sprites[i].posY);
            }
            drawTransition(g);
            drawIntroOutro(g);
            RandomUtil.drawLabel(g, game.altImage, GameText.buttonLabels[0], 1);
            RandomUtil.drawLabel(g, game.altImage, GameText.buttonLabels[1], 2);
        }

        /**
         * Sprite 6 is painted as part of the backdrop.
         */
        public void drawBackdrop(Graphics g) {
            g.setClip(0, 0, 320, 240);
            g.drawImage(background, 0, 0, 0);
            sprites[6].draw(g, sprites[6].posX, sprites[6].posY);
        }

        /**
         * Board keys need targets still unpicked and all nine cells dealt (placed >= 9). Keys 2
         * and 8 move the cursor one row; 4 and 6 move it one index, so key 4 from cell 3 lands on
         * cell 2, the end of the row above. All of them are blocked while the wrong mark blinks.
         */
        public void onPlayKey(int key) {
            switch (key) {
                case 2:
                case Canvas.KEY_NUM2:
                    if (targetCount != pickedCount && placed >= cellAnswers.length && !wrongFlag && cursor / 3 > 0) {
                        cursor -= 3;
                    }
                    break;
                case 3:
                    GameCanvas.nextState = -23;
                    break;
                case 4:
                case Canvas.KEY_NUM4:
                    if (targetCount != pickedCount && placed >= cellAnswers.length && !wrongFlag && cursor > 0) {
                        cursor--;
                    }
                    break;
                case 5:
                    // Picking is allowed while lives remain, not during the wrong blink and not on
                    // a cell already picked. The pen sprite is moved to the cell's corner first.
                    // For a 240 x 180 gridImage, cells are 60 x 60 and cell 4 (column 1, row 1)
                    // starts at (130, 90).
                    if (targetCount != pickedCount && placed >= cellAnswers.length && lives > 0) {
                        int col = cursor % 3, row = cursor / 3;
                        if (!wrongFlag && cellStates[cursor] == -1) {
                            moveCursorTo((320 - (gridImage.getWidth() >> 2) * 3 >> 1)
                                    + col * (gridImage.getWidth() >> 2), (240 - gridImage.getHeight() >> 1)
                                    + row * (gridImage.getHeight() / 3));
                            tryPickCell(cursor, pickedCount);
                        }
                    }
                    break;
                case 6:
                case Canvas.KEY_NUM6:
                    if (targetCount != pickedCount && placed >= cellAnswers.length && !wrongFlag && cursor < 8) {
                        cursor++;
                    }
                    break;
                case 8:
                case Canvas.KEY_NUM8:
                    if (targetCount != pickedCount && placed >= cellAnswers.length && !wrongFlag && cursor / 3 < 2) {
                        cursor += 3;
                    }
                    break;
                case 10:
                    game.resetPending = true;
                    GameCanvas.nextState = -13;
                    break;
                default:
                    break;
            }
        }

        public void onPlayKeyUp(int key) {
            switch (key) {
                default:
            }
        }

        private void initLoading() {
            phaseLength = 34;
            phase = 0;
        }

        private void loadPhase() {
            if (phase <= phaseLength - 10) {
                phase++;
            } else if (phase == phaseLength - 9) {
                world = new World();
                sprites = new Sprite[10];
                spriteKinds = new short[10];
                for (int i = 0; i < spriteKinds.length; i++) {
                    if (i < 7) {
                        spriteKinds[i] = (short) i;
                        sprites[i] = new Sprite((short) i);
                    } else {
                        spriteKinds[i] = 7;
                        sprites[i] = new Sprite((short) 7);
                    }
                }
                world.setSpriteKinds(spriteKinds.length, spriteKinds);
                for (int i = 0; i < spriteKinds.length; i++) {
                    sprites[i].bind(world);
                    if (i == 4 || i == 5) setSpriteState(i, (byte) 0);
                    else setSpriteState(i, (byte) 1);
                    sprites[i].action = (byte) i;
                    sprites[i].leftX = positions[i * 2];
                    sprites[i].posX = sprites[i].leftX;
                    sprites[i].bottomY = positions[i * 2 + 1];
                    sprites[i].posY = sprites[i].bottomY;
                }
                phase++;
            } else if (phase == phaseLength - 8) {
                background = GameCanvas.loader.loadImage("map10");
                energyBar = GameCanvas.loader.loadImage("nuqi");
                readyImage = GameCanvas.loader.loadImage("ready");
                goImage = GameCanvas.loader.loadImage("go");
                gameOverImage = GameCanvas.loader.loadImage("gameover" + game.languageIndex);
                perfectImage = GameCanvas.loader.loadImage("Perfect" + game.languageIndex);
                awesomeImage = GameCanvas.loader.loadImage("Awesome" + game.languageIndex);
                goodImage = GameCanvas.loader.loadImage("good" + game.languageIndex);
                phase++;
            } else if (phase == phaseLength - 7) {
                GameCanvas.stageScore = 0;
                power = 0;
                introStep = 0;
                slideX = -64;
                slideDelay = 0;
                started = false;
                gameOver = false;
                resultSlide = -64;
                phase++;
            } else if (phase == phaseLength - 6) {
                // The card sheet is chosen by GameCanvas.phase, a different counter from this
                // class's phase.
                gridImage = GameCanvas.loader.loadImage("quanshu"
                        + (GameCanvas.phase - 1));
                scrollImage = GameCanvas.loader.loadImage("zhujuan1");
                penImage = GameCanvas.loader.loadImage("maobi");
                tickCrossImage = GameCanvas.loader.loadImage("duicuo");
                scrollTimer = 0;
                scrollReversed = false;
                pauseFrames = 0;
                targetCount = 1;
                revealed = 0;
                for (int i = 0; i < cellAnswers.length; i++) {
                    cellAnswers[i] = -1;
                    cellTargets[i] = -1;
                    cellStates[i] = -1;
                }
                // Picks the first round's single target card.
                fillRandomTargets(cellTargets, targetCount);
                phaseState = 0;
                placed = 0;
                cursor = 0;
                pickedCount = 0;
                wrongFlag = false;
                wrongTimer = 10;
                hideTimer = 0;
                lives = 3;
                roundCount = 0;
                transition = 0;
                levelUpImage = GameCanvas.loader.loadImage("levelup"
                        + game.languageIndex);
                phase++;
            } else if (phase == phaseLength - 5) {
                phase++;
            } else if (phase == phaseLength - 4) {
                phase++;
            } else if (phase == phaseLength - 3) {
                phase++;
            } else if (phase == phaseLength - 2) {
                phase++;
            } else if (phase == phaseLength - 1) {
                phase++;
            } else {
                nextState = 41;
            }
        }

        private void drawLoadingScreen(Graphics g) {
            g.setClip(0, 0, 320, 240);
            g.setColor(0);
            g.fillRect(0, 0, 320, 240);
            g.drawImage(game.loadingImage0, 320 - game.loadingImage0.getWidth() >> 1, 240 - game.loadingImage0.getHeight() >> 1, 0);
            g.setClip(320 - game.loadingImage1.getWidth() >> 1, (240 - game.loadingImage1.getHeight() >> 1) + game.loadingImage1.getHeight() - game.loadingImage1.getHeight() / phaseLength * phase, game.loadingImage1.getWidth(), game.loadingImage1.getHeight());
            g.drawImage(game.loadingImage1, 320 - game.loadingImage1.getWidth() >> 1, 240 - game.loadingImage1.getHeight() >> 1, 0);
            GameCanvas.glyphFont.drawString(g, GameText.loadingLabel, 160, 210, 17, GameCanvas.fontImage, 9, 17);
        }

        private void ignoreKeyDown(int key) {
        }

        private void ignoreKeyUp(int key) {
        }

        public void drawTransition(Graphics g) {
            if (slideCount > 0 || transition != 0) {
                g.setClip(0, 0, 320, 240);
                if (slideCount > 0) {
                    if (transition < 320) transition += 32;
                    else { transition = 320; slideCount--; }
                } else {
                    if (transition < 640) transition += 32;
                    else transition = 0;
                }
                g.drawImage(levelUpImage, (320 - levelUpImage.getWidth() >> 1) + 320 - transition, 240 - levelUpImage.getHeight() >> 1, 0);
            }
        }

        /**
         * With no lives left, waits for the pen sprite to return to state 0, rolls the scroll
         * back, puts sprites 2 and 3 in state 5, and ends the stage 30 frames later.
         */
        public void checkGameOver() {
            if (lives == 0) {
                if (hideTimer == 0 && sprites[4].state == 0) {
                    scrollReversed = true;
                    phaseState = 2;
                    pickedCount = 0;
                    setSpriteState(2, (byte) 5);
                    setSpriteState(3, (byte) 5);
                    hideTimer = 30;
                }
                if (hideTimer > 0) {
                    hideTimer--;
                    if (hideTimer == 0) {
                        gameOver = true;
                    }
                }
            }
        }

        /**
         * Once the pen sprite is back in state 0 and every target has been picked, the round
         * scores 50 per target, is counted, and the scroll rolls back. Rounds 2, 7, 12, 17 and 22
         * add a target, up to 6, with the level-up banner. Board and targets are rebuilt at once.
         * Sprites 2 and 3 show state 4 for 30 frames and then return to state 2, which lets
         * drawReveal go on.
         */
        public void checkRoundClear() {
            if (lives > 0) {
                if (sprites[4].state == 0 && pickedCount == targetCount) {
                    scrollReversed = true;
                    phaseState = 2;
                    pickedCount = 0;
                    GameCanvas.stageScore += targetCount * 50;
                    pauseFrames = 0;
                    roundCount++;
                    if ((roundCount == 2 || (roundCount - 2) % 5 == 0) && targetCount < 6) {
                        targetCount++;
                        slideCount = 10;
                        transition = 32;
                    }
                    revealed = 0;
                    for (int i = 0; i < cellAnswers.length; i++) {
                        cellAnswers[i] = -1;
                        cellTargets[i] = -1;
                        cellStates[i] = -1;
                    }
                    fillRandomTargets(cellTargets, targetCount);
                    placed = 0;
                    cursor = 0;
                    pickedCount = 0;
                    setSpriteState(2, (byte) 4);
                    setSpriteState(3, (byte) 4);
                    hideTimer = 30;
                }
                if (hideTimer > 0) {
                    hideTimer--;
                    if (hideTimer == 0) {
                        setSpriteState(2, (byte) 2);
                        setSpriteState(3, (byte) 2);
                    }
                }
            }
        }

        /**
         * Picked cells get the tick half of tickCrossImage, 16 px right and 24 px down inside the
         * cell. After a wrong pick, the cross half blinks at the cursor on even wrongTimer values
         * while the timer counts from 10 to 0; then the flag clears and the timer is rearmed.
         */
        public void drawCells(Graphics g) {
            int y = 0, x = 0, offX = 16, offY = 24;
            g.setClip(0, 0, 320, 240);
            for (int i = 0; i < cellStates.length; i++) {
                if (cellStates[i] > -1) {
                    x = cellStates[i] % 3;
                    y = cellStates[i] / 3;
                    g.setClip((320 - (gridImage.getWidth() >> 2) * 3 >> 1)
                            + x * (gridImage.getWidth() >> 2) + offX, (240 - gridImage.getHeight() >> 1)
                            + y * (gridImage.getHeight() / 3) + offY, tickCrossImage.getWidth() >> 1,
                            tickCrossImage.getHeight());
                    g.drawImage(tickCrossImage, (320 - (gridImage.getWidth() >> 2) * 3 >> 1)
                            + x * (gridImage.getWidth() >> 2) + offX, (240 - gridImage.getHeight() >> 1)
                            + y * (gridImage.getHeight() / 3) + offY, 0);
                }
            }
            if (wrongFlag) {
                if (wrongTimer > 0) {
                    wrongTimer--;
                } else {
                    wrongFlag = false;
                    wrongTimer = 10;
                }
                x = cursor % 3;
                y = cursor / 3;
                // 选错时闪烁错误标记
                if (wrongTimer % 2 == 0) {
                    g.setClip((320 - (gridImage.getWidth() >> 2) * 3 >> 1)
                            + x * (gridImage.getWidth() >> 2) + offX, (240 - gridImage.getHeight() >> 1)
                            + y * (gridImage.getHeight() / 3) + offY, tickCrossImage.getWidth() >> 1,
                            tickCrossImage.getHeight());
                    g.drawImage(tickCrossImage, (320 - (gridImage.getWidth() >> 2) * 3 >> 1)
                            + x * (gridImage.getWidth() >> 2) + offX - (tickCrossImage.getWidth() >> 1),
                            (240 - gridImage.getHeight() >> 1) + y * (gridImage.getHeight() / 3) + offY, 0);
                }
            }
        }

        /**
         * Cards must be found in reveal order: a cell is right only if it holds
         * cellTargets[pickedCount]. Example: with targets 5 then 9 and card 9 in cell 4, picking
         * cell 4 first is wrong and costs a life. A wrong pick also marks icon 6 + lives as lost,
         * starting with icon 9.
         */
        public void tryPickCell(int cellIndex, int targetIndex) {
            if (cellAnswers[cellIndex] == cellTargets[targetIndex]) {
                cellStates[cellIndex] = cellIndex;
                if (pickedCount < targetCount) {
                    pickedCount++;
                }
            } else {
                if (sprites[6 + lives].state == 1) {
                    setSpriteState(6 + lives, (byte) 2);
                }
                lives--;
                wrongFlag = true;
            }
        }

        /**
         * The static pen image is drawn only while the pen sprite is idle; during a pick, the
         * animated sprite takes its place.
         */
        public void drawPen(Graphics g, int x, int y) {
            if (sprites[4].state == 0) {
                g.setClip(0, 0, 320, 240);
                g.drawImage(penImage, x + 24, y, 0);
            }
        }

        /**
         * Puts the pen sprite 32 px right and 40 px down of the cell corner, and starts it only if
         * it is idle.
         */
        public void moveCursorTo(int x, int y) {
            sprites[4].posX = x + 32;
            sprites[4].posY = y + 40;
            if (sprites[4].state == 0) {
                setSpriteState(4, (byte) 1);
            }
        }

        // 只填充值为 -1 的位置，且保证互不重复
        public void fillRandomTargets(int[] list, int count) {
            // Draws RandomUtil.next(12) for each empty slot and rescans from the start on any
            // duplicate among the first count entries. Empty slots hold -1, which never matches a
            // card, and 12 cards are enough to fill the 9 slots with distinct values.
            for (int i = 0; i < count; i++) {
                if (list[i] == -1) {
                    list[i] = RandomUtil.next(12);
                    int j = -1;
                    while (j < count - 1) {
                        if (i != ++j && list[i] == list[j]) {
                            list[i] = RandomUtil.next(12);
                            j = -1;
                        }
                    }
                }
            }
        }

        /**
         * Places each target card in a random empty cell, then fills the remaining cells with
         * other cards, so the nine cells hold distinct cards that include every target.
         */
        public void shuffleBoard() {
            for (int j = 0; j < targetCount; j++) {
                int slot = RandomUtil.next(9);
                while (cellAnswers[slot] > -1) {
                    slot = RandomUtil.next(9);
                }
                cellAnswers[slot] = cellTargets[j];
            }
            fillRandomTargets(cellAnswers, cellAnswers.length);
        }

        /**
         * Cells 0 to placed-1 show their cards, 3 x 3 in row-major order. While fewer than nine
         * cells are dealt and sprite 5 is idle, sprite 5 is placed over the next cell and started.
         * Once all nine are dealt, the marks, the pen and the number of targets still to find are
         * drawn.
         */
        public void drawBoard(Graphics g) {
            if (phaseState == 3) {
                int x = 0, y = 0, col = 0, row = 0;
                for (int i = 0; i < placed; i++) {
                    col = cellAnswers[i] % 4;
                    row = cellAnswers[i] / 4;
                    x = i % 3;
                    y = i / 3;
                    g.setClip((320 - (gridImage.getWidth() >> 2) * 3 >> 1) + x
                            * (gridImage.getWidth() >> 2), (240 - gridImage.getHeight() >> 1)
                            + y * (gridImage.getHeight() / 3), gridImage.getWidth() >> 2,
                            gridImage.getHeight() / 3);
                    g.drawImage(gridImage, (320 - (gridImage.getWidth() >> 2) * 3 >> 1)
                            + x * (gridImage.getWidth() >> 2) - (gridImage.getWidth() >> 2) * col,
                            (240 - gridImage.getHeight() >> 1) + y * (gridImage.getHeight() / 3)
                            - gridImage.getHeight() / 3 * row, 0);
                }
                x = cursor % 3;
                y = cursor / 3;
                if (placed < cellAnswers.length && sprites[5].state == 0) {
                    col = placed % 3;
                    row = placed / 3;
                    sprites[5].posX = (320 - (gridImage.getWidth() >> 2) * 3 >> 1)
                            + col * (gridImage.getWidth() >> 2) + 25 + 8;
                    sprites[5].posY = (240 - gridImage.getHeight() >> 1)
                            + row * (gridImage.getHeight() / 3) + 28 + 10;
                    setSpriteState(5, (byte) 1);
                }
                if (placed >= cellAnswers.length) {
                    drawCells(g);
                    drawPen(g, (320 - (gridImage.getWidth() >> 2) * 3 >> 1)
                            + x * (gridImage.getWidth() >> 2), (240 - gridImage.getHeight() >> 1)
                            + y * (gridImage.getHeight() / 3));
                    GameCanvas.glyphFont.drawString(g, (targetCount - pickedCount) + "", 160, 220, 33, GameCanvas.bigFontImage, 17, 30);
                }
                sprites[5].draw(g, sprites[5].posX, sprites[5].posY);
            }
        }

        /**
         * Runs in paint. Each reveal starts when sprite 2 is back in state 2: sprites 2 and 3 go
         * to state 3 and a 50-frame card timer starts. The count shows for roughly the first 20
         * frames and the card (drawHeldCard) for the last 30. At 30, sprites 2 and 3 return to
         * state 2. After the last card, the next start moves on to the scroll.
         */
        public void drawReveal(Graphics g) {
            if (phaseState == 1) {
                g.setClip(0, 0, 320, 240);
                if (pauseFrames == 0) {
                    if (sprites[2].state == 2) {
                        setSpriteState(2, (byte) 3);
                        setSpriteState(3, (byte) 3);
                        if (sprites[0].state != 1) {
                            setSpriteState(0, (byte) 1);
                        }
                        if (revealed < targetCount) {
                            revealed++;
                            pauseFrames = 50;
                        } else {
                            phaseState = 2;
                        }
                    }
                } else {
                    pauseFrames--;
                    if (pauseFrames == 30 && sprites[2].state == 3) {
                        setSpriteState(2, (byte) 2);
                        setSpriteState(3, (byte) 2);
                    }
                }
                if (pauseFrames > 30) {
                    GameCanvas.glyphFont.drawString(g, revealed + "", 158, 150, 17, GameCanvas.bigFontImage, 17, 30);
                }
            }
        }

        /**
         * Sprite 2 slides right 8 px per frame from -32 and stops at 102 after 17 frames, while
         * sprite 3 slides left to 218. The reveal starts when sprite 2 arrives while it is still
         * in state 1.
         */
        public void updateIntro() {
            if (phaseState == 0) {
                sprites[2].posX += 8;
                if (sprites[2].posX > 102) {
                    sprites[2].posX = 102;
                    if (sprites[2].state == 1) {
                        setSpriteState(2, (byte) 2);
                        phaseState = 1;
                    }
                }
                sprites[3].posX -= 8;
                if (sprites[3].posX < 218) {
                    sprites[3].posX = 218;
                    if (sprites[3].state == 1) {
                        setSpriteState(3, (byte) 2);
                    }
                }
            }
        }

        /**
         * Shows card cellTargets[revealed - 1] above sprite 0, centered on its x, and puts sprite
         * 0 in state 0 while the card shows. revealed is at least 1 here, because drawReveal sets
         * pauseFrames only after raising revealed.
         */
        public void drawHeldCard(Graphics g) {
            if (pauseFrames > 0 && pauseFrames <= 30) {
                if (sprites[0].state != 0) setSpriteState(0, (byte) 0);
                g.setClip(0, 0, 320, 240);
                int i = cellTargets[revealed - 1] % 4;
                int j = cellTargets[revealed - 1] / 4;
                g.setClip(sprites[0].posX - (gridImage.getWidth() >> 3), sprites[0].posY
                        - gridImage.getHeight() / 3, gridImage.getWidth() >> 2, gridImage.getHeight() / 3);
                g.drawImage(gridImage, sprites[0].posX - (gridImage.getWidth() >> 3)
                                - (gridImage.getWidth() >> 2) * i, sprites[0].posY - gridImage.getHeight() / 3
                        - gridImage.getHeight() / 3 * j, 0);
            }
        }

        /**
         * Unrolls one scroll tile per frame from the right edge until 352 / tile width tiles show,
         * then deals the board (phase 3). When rolled back to 0, it returns to phase 1 for the
         * next reveal. Sprite 1 rides at the scroll's open end. A 32-px tile gives 11 tiles.
         */
        public void drawScroll(Graphics g) {
            if (phaseState >= 2) {
                g.setClip(0, 0, 320, 240);
                if (phaseState == 2) {
                    if (!scrollReversed) {
                        if (scrollTimer < 352 / scrollImage.getWidth()) scrollTimer++;
                        else {
                            shuffleBoard();
                            placed = 0;
                            phaseState = 3;
                        }
                    } else {
                        if (scrollTimer > 0) scrollTimer--;
                        else {
                            scrollReversed = false;
                            phaseState = 1;
                        }
                    }
                }
                for (int i = 352 / scrollImage.getWidth() - scrollTimer; i < 352 / scrollImage.getWidth(); i++) {
                    g.drawImage(scrollImage, i * scrollImage.getWidth(), 240 - scrollImage.getHeight() >> 1, 0);
                }
                sprites[1].draw(g, sprites[1].posX, sprites[1].posY);
                if (!scrollReversed) sprites[1].posX = scrollImage.getWidth()
                        * (352 / scrollImage.getWidth() - scrollTimer - 1);
                else sprites[1].posX = scrollImage.getWidth() * (352 / scrollImage.getWidth() - scrollTimer + 1);
                sprites[1].posY = 240 - scrollImage.getHeight() >> 1;
                drawBoard(g);
                sprites[4].draw(g, sprites[4].posX, sprites[4].posY);
            }
        }

        public void drawScoreHud(Graphics g) {
            GameCanvas.glyphFont.drawString(g, GameCanvas.stageScore + "", 314, 7, 24, GameCanvas.fontImage2, 9, 17);
        }
    }

    /**
     * 关卡 - map11
     */
    public final class Stage11 {

        public Image skyImage;
        public Image aimImage;
        public Image aimImage2;
        public Image chargeImage;
        public Image chargeImage2;
        public Image portraitImage;
        public Image crackImage;
        public Image wordImage;
        public Image wheelImage;
        public Image wheelImage2;
        public Image wheelImage3;
        public Image shuffleImage;
        public Image secondImage;
        public Image finalImage;

        /**
         * Player start (160, 220).
         */
        public int[] anchorXY = {160, 220};
        /**
         * Width of the aim box. The x sweep moves in tenths of it, 19 px.
         */
        public int cellWidth;
        /**
         * Height of the aim box. The y step is an eighth of it, 10 px, and the slider falls by
         * half a step.
         */
        public int boardHeight;
        /**
         * Width of the charge plate; plateOffsetY is its height.
         */
        public int plateWidth;
        public int plateOffsetY;
        /**
         * Width and height of the reel box that counts up the score.
         */
        public int brickBoxWidth;
        public int brickBoxHeight;
        /**
         * Aim x inside the box, 0..190 in steps of 19, bouncing between the ends while aiming.
         */
        public int fillX;
        public boolean reversed;
        /**
         * Aim y, falling 5 px per frame from 84 and wrapping back to 84.
         */
        public int sliderY;
        /**
         * Height of the charge-bar line: +10 per frame while charging, back to 0 once past the bar
         * height. It is added into the score.
         */
        public int tally;
        /**
         * Level-ups gained while charging in this attempt.
         */
        public int streak;
        /**
         * Charge pips shown, 0 to 10.
         */
        public int spinCount;
        /**
         * Crack frame: -1 for none, otherwise 0 to 2.
         */
        public int crackFrame;
        public int flashTicks;
        /**
         * Five RGB fills for the charge bar's bands, top to bottom.
         */
        public int[] ringColors = {16766977, 16761857, 16755713, 16749570, 16744706};
        public int shakeDir;
        /**
         * Countdown from 12, one step per 16 frames while aiming or charging; reaching 0 scores
         * the attempt as timed out.
         */
        public int timer;
        public int slideSpeed;
        /**
         * y positions of ten stacked wheel images, half a wheel height apart.
         */
        public int[] ringY = new int[10];
        /**
         * Frame indexes for the two reel windows; -1 hides them.
         */
        public int[] slotStyles = new int[2];
        public int shownScore;
        /**
         * 0 while aiming, 1 while charging, 2 once the score is locked in.
         */
        public int subState;
        public boolean finishing;
        /**
         * Number of finished attempts, 0 to 2; it also selects the banner drawTransition shows.
         */
        public byte finishKind;
        /**
         * Total of the attempts finished so far.
         */
        public int rewardScore;
        /**
         * Frames to wait between attempts once the count has finished.
         */
        public byte endTimer;

        /**
         * Drops the shared images, the sprite set and the fourteen images this stage loads.
         */
        public void releaseAssets() {
            if (world != null) {
                world.release();
            }
            sprites = null;
            spriteKinds = null;
            background = null;
            energyBar = null;
            readyImage = null;
            goImage = null;
            gameOverImage = null;
            perfectImage = null;
            awesomeImage = null;
            goodImage = null;
            skyImage = null;
            aimImage = null;
            aimImage2 = null;
            chargeImage = null;
            chargeImage2 = null;
            portraitImage = null;
            crackImage = null;
            wordImage = null;
            wheelImage = null;
            wheelImage2 = null;
            wheelImage3 = null;
            shuffleImage = null;
            secondImage = null;
            finalImage = null;
            System.gc();
        }

        public void enterState() {
            if (nextState != state && nextState >= 40) {
                GameCanvas.frameTick = 0;
                switch (nextState) {
                    case 40: initLoading(); break;
                    case 41: resetPhase(); break;
                    default: break;
                }
                state = nextState;
            }
        }

        public int advance() {
            result = -1;
            switch (state) {
                case 40: loadPhase(); break;
                case 41: updatePlay(); break;
                default: break;
            }
            if (nextState < 40) {
                result = nextState;
                nextState = state;
            }
            return result;
        }

        public void paint(Graphics g) {
            switch (state) {
                case 40: drawLoadingScreen(g); break;
                case 41: paintPlay(g); break;
                default: break;
            }
        }

        public void onKeyDown(int key) {
            switch (state) {
                case 40: ignoreKeyDown(key); break;
                case 41: onPlayKey(key); break;
                default: break;
            }
        }

        public void onKeyUp(int key) {
            switch (state) {
                case 40: ignoreKeyUp(key); break;
                case 41: onPlayKeyUp(key); break;
                default: break;
            }
        }

        public void resetPhase() {
            phase = 0;
        }

        /**
         * Only the music and sprite updates run here. The aim, charge, timer and score count are
         * driven from paint by drawAim, drawCharge and drawBricks.
         */
        public void updatePlay() {
            if (game.soundOn && game.soundState != 1) {
                GameCanvas.sound.select(4);
                GameCanvas.sound.setVolume(game.savedVolume);
                GameCanvas.sound.play(-1);
                game.soundState = 1;
            }
            for (int i = 0; i < spriteKinds.length; i++) {
                sprites[i].update();
            }
        }

        /**
         * The aim, charge and reel panels are skipped while a banner shows, which also pauses
         * their logic.
         */
        public void paintPlay(Graphics g) {
            g.setClip(0, 0, 320, 240);
            g.setColor(0);
            g.fillRect(0, 0, 320, 240);
            drawBackdrop(g);
            sprites[0].draw(g, sprites[0].posX, sprites[0].posY);
            if (transition == 0) {
                drawAim(g);
                drawCharge(g);
            }
            for (int i = 1; i < spriteKinds.length; i++) {
                sprites[i].draw(g, sprites[i].posX, sprites[i].posY);
            }
            if (transition == 0) {
                drawBricks(g);
            }
            drawTransition(g);
            drawRewardScore(g);
            drawIntroOutro(g);
            RandomUtil.drawLabel(g, game.altImage, GameText.buttonLabels[0], 1);
            RandomUtil.drawLabel(g, game.altImage, GameText.buttonLabels[1], 2);
        }

        /**
         * Anchor 36 is LEFT | BOTTOM, so the background sits on the bottom edge. The running total
         * is drawn here and again by paintPlay.
         */
        public void drawBackdrop(Graphics g) {
            g.setClip(0, 0, 320, 240);
            g.drawImage(skyImage, 0, 0, 0);
            g.drawImage(background, 0, 240, 36);
            drawRewardScore(g);
        }

        /**
         * Key 5 moves an attempt on: the first press locks the aim and starts charging, the second
         * press scores. It is accepted only while the attempt's score is still 0 and no banner
         * shows.
         */
        public void onPlayKey(int key) {
            switch (key) {
                case 3:
                    GameCanvas.nextState = -23;
                    break;
                case 5:
                    if (started && !gameOver) {
                        if (GameCanvas.stageScore == 0 && transition == 0 && subState < 2) {
                            subState++;
                            if (subState == 2) {
                                computeScore();
                            }
                        }
                    }
                    break;
                case 10:
                    game.resetPending = true;
                    GameCanvas.nextState = -13;
                    break;
                default:
                    break;
            }
        }

        public void onPlayKeyUp(int key) {
            switch (key) {
                default:
            }
        }

        private void initLoading() {
            phaseLength = 34;
            phase = 0;
        }

        private void loadPhase() {
            if (phase <= phaseLength - 10) {
                phase++;
            } else if (phase == phaseLength - 9) {
                // Builds eleven slots: the player and ten charge pips of kind 1. The pips stay
                // hidden at (0, 0) until drawCharge places them.
                world = new World();
                sprites = new Sprite[11];
                spriteKinds = new short[11];
                for (int i = 0; i < spriteKinds.length; i++) {
                    if (i == 0) {
                        spriteKinds[i] = (short) i;
                        sprites[i] = new Sprite((short) i);
                    } else {
                        spriteKinds[i] = 1;
                        sprites[i] = new Sprite((short) 1);
                    }
                }
                world.setSpriteKinds(spriteKinds.length, spriteKinds);
                for (int i = 0; i < spriteKinds.length; i++) {
                    sprites[i].bind(world);
                    if (i == 0) {
                        setSpriteState(i, (byte) 1);
                    } else {
                        setSpriteState(i, (byte) 0);
                    }
                    sprites[i].action = (byte) i;
                    if (i == 0) {
                        sprites[i].leftX = anchorXY[i * 2];
                        sprites[i].posX = sprites[i].leftX;
                        sprites[i].bottomY = anchorXY[i * 2 + 1];
                        sprites[i].posY = sprites[i].bottomY;
                    } else {
                        sprites[i].leftX = 0;
                        sprites[i].posX = sprites[i].leftX;
                        sprites[i].bottomY = 0;
                        sprites[i].posY = sprites[i].bottomY;
                    }
                }
                phase++;
            } else if (phase == phaseLength - 8) {
                background = GameCanvas.loader.loadImage("map11");
                energyBar = GameCanvas.loader.loadImage("nuqi");
                readyImage = GameCanvas.loader.loadImage("ready");
                goImage = GameCanvas.loader.loadImage("go");
                gameOverImage = GameCanvas.loader.loadImage("gameover" + game.languageIndex);
                perfectImage = GameCanvas.loader.loadImage("Perfect" + game.languageIndex);
                awesomeImage = GameCanvas.loader.loadImage("Awesome" + game.languageIndex);
                goodImage = GameCanvas.loader.loadImage("good" + game.languageIndex);
                phase++;
            } else if (phase == phaseLength - 7) {
                GameCanvas.stageScore = 0;
                power = 0;
                introStep = 0;
                slideX = -64;
                slideDelay = 0;
                started = false;
                gameOver = false;
                resultSlide = -64;
                phase++;
            } else if (phase == phaseLength - 6) {
                // Attempt state: ten wheels stacked from just below the reel box, timer 12, and
                // the first of three attempts (finishKind 0).
                skyImage = GameCanvas.loader.loadImage("sky7");
                aimImage = GameCanvas.loader.loadImage("miaozhun");
                aimImage2 = GameCanvas.loader.loadImage("miaozhun2");
                chargeImage = GameCanvas.loader.loadImage("xuli");
                chargeImage2 = GameCanvas.loader.loadImage("xuli2");
                portraitImage = GameCanvas.loader.loadImage("touxiang");
                crackImage = GameCanvas.loader.loadImage("polie");
                wordImage = GameCanvas.loader.loadImage("word2");
                wheelImage = GameCanvas.loader.loadImage("zhuantou");
                wheelImage2 = GameCanvas.loader.loadImage("zhuantou2");
                wheelImage3 = GameCanvas.loader.loadImage("zhuantou3");
                shuffleImage = GameCanvas.loader.loadImage("suishi");
                secondImage = GameCanvas.loader.loadImage("second" + game.languageIndex);
                finalImage = GameCanvas.loader.loadImage("final" + game.languageIndex);
                cellWidth = 190;
                boardHeight = 84;
                plateWidth = 190;
                plateOffsetY = 62;
                brickBoxWidth = 85;
                brickBoxHeight = 121;
                fillX = 0;
                sliderY = boardHeight;
                reversed = false;
                tally = 0;
                streak = 0;
                spinCount = 0;
                crackFrame = -1;
                flashTicks = 0;
                shakeDir = 0;
                timer = 12;
                for (int i = 0; i < ringY.length; i++) {
                    ringY[i] = (240 - brickBoxHeight >> 1) + brickBoxHeight + i * (wheelImage.getHeight() >> 1);
                }
                slotStyles[0] = 1;
                slotStyles[1] = 3;
                slideSpeed = 0;
                shownScore = 0;
                subState = 0;
                finishing = false;
                finishKind = 0;
                rewardScore = 0;
                endTimer = 10;
                phase++;
            } else if (phase == phaseLength - 5) {
                phase++;
            } else if (phase == phaseLength - 4) {
                phase++;
            } else if (phase == phaseLength - 3) {
                phase++;
            } else if (phase == phaseLength - 2) {
                phase++;
            } else if (phase == phaseLength - 1) {
                phase++;
            } else {
                nextState = 41;
            }
        }

        private void drawLoadingScreen(Graphics g) {
            g.setClip(0, 0, 320, 240);
            g.setColor(0);
            g.fillRect(0, 0, 320, 240);
            g.drawImage(game.loadingImage0, 320 - game.loadingImage0.getWidth() >> 1, 240 - game.loadingImage0.getHeight() >> 1, 0);
            g.setClip(320 - game.loadingImage1.getWidth() >> 1, (240 - game.loadingImage1.getHeight() >> 1) + game.loadingImage1.getHeight() - game.loadingImage1.getHeight() / phaseLength * phase, game.loadingImage1.getWidth(), game.loadingImage1.getHeight());
            g.drawImage(game.loadingImage1, 320 - game.loadingImage1.getWidth() >> 1, 240 - game.loadingImage1.getHeight() >> 1, 0);
            GameCanvas.glyphFont.drawString(g, GameText.loadingLabel, 160, 210, 17, GameCanvas.fontImage, 9, 17);
        }

        private void ignoreKeyDown(int key) {
        }

        private void ignoreKeyUp(int key) {
        }

        // 根据瞄准位置、蓄力次数与等级计算得分；超时则给随机低分
        public void computeScore() {
            int[] xScores = {1, 1, 3, 5, 7, 10, 7, 5, 3, 1, 1};
            int[] yScores = {1, 3, 5, 7, 10, 7, 5, 3, 1};
            int xStep = cellWidth / 10;
            int yStep = boardHeight / 8;
            if (timer <= 0) {
                GameCanvas.stageScore = 5 + RandomUtil.next(10);
            } else {
                GameCanvas.stageScore = (xScores[fillX / xStep] + yScores[sliderY / yStep] + spinCount + tally) * 5 + streak * 10;
            }
            scoreComputed = true;
            setSpriteState(0, (byte) 7);
        }

        // 向随机方向偏移，产生抖动效果
        public int[] shake(int x, int y, int amount) {
            int[] pos = new int[2];
            pos[0] = x;
            pos[1] = y;
            int last = shakeDir;
            while (shakeDir == last) {
                shakeDir = RandomUtil.next(9);
            }
            switch (shakeDir) {
                case 0:
                    pos[0] = x - amount;
                    pos[1] = y - amount;
                    break;
                case 1:
                    pos[0] = x + amount;
                    pos[1] = y + amount;
                    break;
                case 2:
                    pos[0] = x - amount;
                    pos[1] = y + amount;
                    break;
                case 3:
                    pos[0] = x + amount;
                    pos[1] = y - amount;
                    break;
                case 4:
                    pos[0] = x - amount;
                    break;
                case 5:
                    pos[0] = x + amount;
                    break;
                case 6:
                    pos[1] = y - amount;
                    break;
                case 7:
                    pos[1] = y + amount;
                    break;
                default:
                    break;
            }
            return pos;
        }

        /**
         * Fills a rectangle 1 px larger on each side in borderColor, then the inside in fillColor,
         * leaving a 1-px frame.
         */
        public void drawFramedBox(Graphics g, int x, int y, int w, int h, int borderColor, int fillColor) {
            g.setClip(0, 0, 320, 240);
            g.setColor(borderColor);
            g.fillRect(x - 1, y - 1, w + 2, h + 2);
            g.setColor(fillColor);
            g.fillRect(x, y, w, h);
        }

        /**
         * While aiming, x sweeps 19 px per frame across and back (0 to 190 in 10 frames) and y
         * drops 5 px per frame. The box sits at x 65, y 2. The red lines cross at (fillX,
         * sliderY), and once the aim is locked a red ring with a yellow center marks the point.
         */
        public void drawAim(Graphics g) {
            if (started) {
                int top = 2;
                int xStep = cellWidth / 10;
                int yStep = boardHeight / 8;
                if (subState == 0 && !finishing) {
                    if (!reversed) {
                        if (fillX < cellWidth) {
                            fillX += xStep;
                            if (fillX == cellWidth) {
                                reversed = true;
                            }
                        }
                    } else if (fillX > 0) {
                        fillX -= xStep;
                        if (fillX == 0) {
                            reversed = false;
                        }
                    }
                    if (sliderY > 0) {
                        sliderY -= yStep >> 1;
                    } else {
                        sliderY = boardHeight;
                    }
                }
                drawFramedBox(g, 320 - cellWidth >> 1, top, cellWidth, boardHeight, 16777215, 0);
                g.setColor(16711680);
                if (subState > 0) {
                    g.drawImage(aimImage2, 320 - aimImage2.getWidth() >> 1, top + boardHeight, 36);
                }
                g.drawImage(aimImage, 320 - aimImage.getWidth() >> 1, top + boardHeight, 36);
                g.drawLine(320 - cellWidth >> 1, top + sliderY, 320 - (320 - cellWidth >> 1) - 1, top + sliderY);
                g.drawLine((320 - cellWidth >> 1) + fillX, top, (320 - cellWidth >> 1) + fillX, top + boardHeight - 1);
                if (subState > 0) {
                    g.fillArc((320 - cellWidth >> 1) + fillX - 5, top + sliderY - 5, 10, 10, 0, 360);
                    g.setColor(16776960);
                    g.fillArc((320 - cellWidth >> 1) + fillX - 3, top + sliderY - 3, 6, 6, 0, 360);
                }
            }
        }

        /**
         * While charging (subState 1), the plate shakes from streak 2 on, pips fill on every third
         * frame, and the bar's red line climbs. Each new pip's state follows the streak: 2 below
         * 1, 3 for 1 or 2, 4 from 3 on.
         */
        public void drawCharge(Graphics g) {
            if (subState > 0) {
                int top = 90;
                int barTop = top + plateOffsetY + 4;
                int[] pos = new int[2];
                if (streak >= 2 && subState <= 1 && !finishing) {
                    pos = shake(320 - plateWidth >> 1, top, 1);
                } else {
                    pos[0] = 320 - plateWidth >> 1;
                    pos[1] = top;
                }
                drawFramedBox(g, pos[0], pos[1], plateWidth, plateOffsetY, 16777215, 0);
                if (!finishing) {
                    drawCrack(g, pos[0], pos[1], crackFrame);
                }
                if (subState == 1) {
                    g.drawImage(portraitImage, pos[0], pos[1] + plateOffsetY, 36);
                }
                if (flashTicks > 0) {
                    flashTicks--;
                    GameCanvas.glyphFont.drawString(g, "LEVEL UP", 175, top + 15, 17, GameCanvas.fontImage2, 9, 17);
                }
                g.setClip(0, 0, 320, 240);
                g.drawImage(chargeImage2, 320 - ((320 - plateWidth >> 1) + 10), top + plateOffsetY - 4, 40);
                if (subState == 1 && !finishing) {
                    for (int i = 0; i < spinCount; i++) {
                        if (sprites[i + 1].state == 0) {
                            if (streak < 1) {
                                setSpriteState(i + 1, (byte) 2);
                            } else if (streak < 3) {
                                setSpriteState(i + 1, (byte) 3);
                            } else {
                                setSpriteState(i + 1, (byte) 4);
                            }
                        }
                        // Pips run right to left from the right end of chargeImage2, one tenth of
                        // its width apart.
                        sprites[i + 1].posX = 320 - ((320 - plateWidth >> 1) + 10) - 5 - chargeImage2.getWidth() / 10 * i;
                        sprites[i + 1].posY = top + plateOffsetY - 8;
                    }
                    // A new charge pip every third frame up to 10. crackFrame then plays the crack
                    // frames 0 and 1. After that the pips clear, streak rises and the player
                    // sprite steps up, up to state 6.
                    if (spinCount < 10) {
                        if (GameCanvas.frameTick % 3 == 0) {
                            spinCount++;
                        }
                    } else if (crackFrame < 1) {
                        crackFrame++;
                    } else {
                        // 蓄满后升级
                        for (int i = 0; i < spinCount; i++) {
                            setSpriteState(i + 1, (byte) 0);
                        }
                        spinCount = 0;
                        streak++;
                        crackFrame = -1;
                        flashTicks = 10;
                        if (streak < 6) {
                            setSpriteState(0, (byte) (1 + streak));
                        }
                    }
                } else if (crackFrame < 2) {
                    // After charging ends, the crack plays on to its last frame, 2.
                    crackFrame++;
                }
                int[] barPos = new int[2];
                if (streak >= 2 && subState <= 1 && !finishing) {
                    barPos = shake(320 - plateWidth >> 1, barTop, 1);
                } else {
                    barPos[0] = 320 - plateWidth >> 1;
                    barPos[1] = barTop;
                }
                // Four bands each take a fifth of the bar, and the last band takes whatever height
                // remains, so rounding leaves no gap. A 53-px bar gives bands of 10 and a last
                // band of 13.
                for (int i = 0; i < ringColors.length - 1; i++) {
                    g.setColor(ringColors[i]);
                    g.fillRect(barPos[0], barPos[1] + i * (chargeImage.getHeight() / 5), chargeImage.getWidth(),
                            chargeImage.getHeight() / 5);
                }
                g.setColor(ringColors[ringColors.length - 1]);
                g.fillRect(barPos[0], barPos[1] + (ringColors.length - 1) * (chargeImage.getHeight() / 5), chargeImage.getWidth(),
                        chargeImage.getHeight() - (ringColors.length - 1) * (chargeImage.getHeight() / 5));
                if (subState == 1 && !finishing) {
                    tally += 10;
                    if (tally > chargeImage.getHeight()) {
                        tally = 0;
                    }
                }
                g.setColor(16711680);
                // The red line is drawn tally pixels up from the bottom of the bar, under the bar
                // image drawn next.
                g.drawLine(barPos[0], barPos[1] + chargeImage.getHeight() - 1 - tally, barPos[0] + chargeImage.getWidth() - 1,
                        barPos[1] + chargeImage.getHeight() - 1 - tally);
                g.drawImage(chargeImage, barPos[0], barPos[1], 0);
            }
        }

        /**
         * While the first wheel is below limit, all wheels move up: 20 px per frame when
         * slideSpeed is 5 or more, otherwise slideSpeed. When the first wheel reaches the limit,
         * the entries shift down and the last wheel is placed half a wheel lower, so ten evenly
         * spaced wheels remain.
         */
        public void scrollRings(int limit) {
            if (ringY[0] > limit) {
                for (int i = ringY.length - 1; i > -1; i--) {
                    if (slideSpeed / 5 > 0) {
                        ringY[i] -= 20;
                    } else {
                        ringY[i] -= slideSpeed;
                    }
                }
            } else {
                for (int i = 0; i < ringY.length - 1; i++) {
                    ringY[i] = ringY[i + 1];
                }
                ringY[ringY.length - 1] += wheelImage.getHeight() >> 1;
            }
        }

        /**
         * Draws frame number frame of a four-frame horizontal strip. Frame -1 places the strip
         * just right of the clip, so nothing shows.
         */
        public void drawFrame(Graphics g, Image image, int x, int y, int frame) {
            g.setClip(x, y, image.getWidth() >> 2, image.getHeight());
            g.drawImage(image, x - frame * (image.getWidth() >> 2), y, 0);
        }

        /**
         * Counts the timer down one step every 16 frames while the attempt is open; reaching 0
         * scores the attempt as timed out and sets finishing. From scoring on, the reel box counts
         * shownScore up to the score, scrolling the wheels, and shakes while more than 15 points
         * remain.
         */
        public void drawBricks(Graphics g) {
            int left = 320 - brickBoxWidth >> 1;
            int top = 240 - brickBoxHeight >> 1;
            int timerY = 95 + plateOffsetY + 30;
            if (started && timer > 0) {
                if (timer > 0 && subState < 2) {
                    if (GameCanvas.frameTick % 16 == 0) {
                        timer--;
                    }
                }
                if (timer == 0) {
                    computeScore();
                    finishing = true;
                }
                drawNumber(g, timer, 320 - ((320 - plateWidth >> 1) + 40) + 20, timerY, false);
            }
            if (subState == 2 || finishing) {
                updateCount();
                int[] pos = new int[2];
                if (!finishing) {
                    if (shownScore < GameCanvas.stageScore - 15 && !gameOver) {
                        pos = shake(left, top, 1);
                    } else {
                        pos[0] = left;
                        pos[1] = top;
                    }
                } else {
                    pos[0] = left;
                    pos[1] = top;
                }
                drawFramedBox(g, pos[0], pos[1], brickBoxWidth, brickBoxHeight, 16777215, 0);
                g.drawImage(shuffleImage, pos[0], pos[1] + (brickBoxHeight - shuffleImage.getHeight() >> 1), 0);
                if (!gameOver && shownScore != GameCanvas.stageScore) {
                    scrollRings(top + 80 - slideSpeed);
                }
                g.setClip(left, top, brickBoxWidth, brickBoxHeight);
                for (int i = 9; i > -1; i--) {
                    if (i % 2 == 0) {
                        g.drawImage(wheelImage, left + (brickBoxWidth >> 1) - 1, ringY[i], 17);
                    } else {
                        g.drawImage(wheelImage, left + (brickBoxWidth >> 1) + 1, ringY[i], 17);
                    }
                }
                drawFrame(g, wheelImage2, left + (brickBoxWidth - (wheelImage2.getWidth() >> 2) >> 1), top + 80 - 20 - slideSpeed, slotStyles[1]);
                drawFrame(g, wheelImage3, left + (brickBoxWidth - (wheelImage3.getWidth() >> 2) >> 1), top + 80 - 40 - slideSpeed, slotStyles[0]);
                if (shownScore < GameCanvas.stageScore - 15 && !gameOver) {
                    drawNumber(g, shownScore, left + (brickBoxWidth >> 1) + 8, top - 10, true);
                } else {
                    drawNumber(g, shownScore, left + (brickBoxWidth >> 1) + 8, top - 10, false);
                }
            }
        }

        // 分数逐步滚动到目标值，结束后进入下一回合或结束游戏
        public void updateCount() {
            // Counts shownScore toward the score: +10 per frame while more than 10 away, then +1
            // every 4th frame within 10, then +1 every 8th frame within 5. For 290 it runs fast to
            // 280, slower to 285 and slowest to 290. On arrival the reel windows hide (style -1).
            if (!gameOver) {
                if (shownScore < GameCanvas.stageScore - 10) {
                    for (int i = 0; i < 2; i++) {
                        if (i == 1) {
                            if (slotStyles[i] == 3) {
                                slotStyles[i] = 2;
                            } else {
                                slotStyles[i] = 3;
                            }
                        } else if (slotStyles[i] == 1) {
                            slotStyles[i] = 3;
                        } else {
                            slotStyles[i] = 1;
                        }
                    }
                    slideSpeed = 15;
                    shownScore += 10;
                } else if (shownScore < GameCanvas.stageScore - 5) {
                    for (int i = 0; i < 2; i++) {
                        if (slotStyles[i] < 3) {
                            slotStyles[i]++;
                        } else {
                            slotStyles[i] = 0;
                        }
                    }
                    slideSpeed = 5;
                    if (GameCanvas.frameTick % 4 == 0) {
                        shownScore++;
                    }
                } else if (shownScore < GameCanvas.stageScore) {
                    if (GameCanvas.frameTick % 2 == 0) {
                        for (int i = 0; i < 2; i++) {
                            if (slotStyles[i] < 3) {
                                slotStyles[i]++;
                            } else {
                                slotStyles[i] = 0;
                            }
                        }
                    }
                    slideSpeed = 2;
                    if (GameCanvas.frameTick % 8 == 0) {
                        shownScore++;
                    }
                } else {
                    for (int i = 0; i < 2; i++) {
                        slotStyles[i] = -1;
                    }
                    if (GameCanvas.stageScore > 0) {
                        // finishKind counts finished attempts, and the third one (finishKind 2)
                        // ends the stage with the total as the stage score. Otherwise, after
                        // endTimer's 10 frames, the next attempt starts with its banner and a full
                        // reset. Scores 120, 200 and 90 give rewardScore 120, then 320, and a
                        // final stage score of 410.
                        if (finishKind >= 2) {
                            gameOver = true;
                            rewardScore += GameCanvas.stageScore;
                            GameCanvas.stageScore = rewardScore;
                        } else if (endTimer == 0) {
                            slideCount = 10;
                            transition = 32;
                            finishKind++;
                            rewardScore += GameCanvas.stageScore;
                            for (int i = 0; i < spriteKinds.length; i++) {
                                if (i == 0) {
                                    setSpriteState(i, (byte) 1);
                                } else {
                                    setSpriteState(i, (byte) 0);
                                }
                            }
                            fillX = 0;
                            sliderY = boardHeight;
                            reversed = false;
                            tally = 0;
                            streak = 0;
                            spinCount = 0;
                            crackFrame = -1;
                            flashTicks = 0;
                            shakeDir = 0;
                            timer = 12;
                            for (int i = 0; i < ringY.length; i++) {
                                ringY[i] = (240 - brickBoxHeight >> 1) + brickBoxHeight + i * (wheelImage.getHeight() >> 1);
                            }
                            slotStyles[0] = 1;
                            slotStyles[1] = 3;
                            slideSpeed = 0;
                            shownScore = 0;
                            subState = 0;
                            finishing = false;
                            GameCanvas.stageScore = 0;
                            endTimer = 10;
                        } else {
                            endTimer--;
                        }
                    }
                }
            }
        }

        public void drawCrack(Graphics g, int x, int y, int frame) {
            if (frame > -1) {
                g.setClip(x, y, crackImage.getWidth(), crackImage.getHeight() / 3);
                g.drawImage(crackImage, x, y - crackImage.getHeight() / 3 * frame, 0);
            }
        }

        /**
         * Shows secondImage when finishKind is 1 and finalImage when it is 2; at 0 the banner
         * moves but draws nothing.
         */
        public void drawTransition(Graphics g) {
            if (slideCount > 0 || transition != 0) {
                g.setClip(0, 0, 320, 240);
                if (slideCount > 0) {
                    if (transition < 320) transition += 32;
                    else { transition = 320; slideCount--; }
                } else {
                    if (transition < 640) transition += 32;
                    else transition = 0;
                }
                if (finishKind == 1) {
                    g.drawImage(secondImage, (320 - secondImage.getWidth() >> 1) + 320 - transition, 240 - secondImage.getHeight() >> 1, 0);
                } else if (finishKind == 2) {
                    g.drawImage(finalImage, (320 - finalImage.getWidth() >> 1) + 320 - transition, 240 - finalImage.getHeight() >> 1, 0);
                }
            }
        }

        // 绘制四位数字，省略前导零
        public void drawNumber(Graphics g, int value, int x, int y, boolean shaking) {
            int[] digits = new int[4];
            int shown = 0;
            digits[0] = value / 1000;
            digits[1] = value % 1000 / 100;
            digits[2] = value % 100 / 10;
            digits[3] = value % 10;
            for (int i = 0; i < digits.length; i++) {
                for (int j = i; j > -1; j--) {
                    if (digits[j] > 0) {
                        shown = 1;
                        break;
                    }
                }
                if (shown != 0) {
                    int[] pos = new int[2];
                    if (!shaking) {
                        pos[0] = x - (digits.length - 1 - i) * (wordImage.getWidth() / 10);
                        pos[1] = y;
                    } else {
                        pos = shake(x - (digits.length - 1 - i) * (wordImage.getWidth() / 10), y, 1);
                    }
                    g.setClip(pos[0], pos[1], wordImage.getWidth() / 10, wordImage.getHeight());
                    g.drawImage(wordImage, pos[0] - digits[i] * (wordImage.getWidth() / 10), pos[1], 0);
                }
            }
        }

        /**
         * Running total of finished attempts, drawn at the top right.
         */
        public void drawRewardScore(Graphics g) {
            GameCanvas.glyphFont.drawString(g, rewardScore + "", 314, 0, 24, GameCanvas.fontImage2, 9, 17);
        }
    }
}
