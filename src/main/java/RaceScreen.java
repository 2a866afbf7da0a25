/*
 * Runs a race screen as a state machine: loadStep builds the world and sprites over several calls,
 * update advances the state by elapsed time, paint draws the world with an overlay picked by
 * subState, and handleKey turns presses into bit masks and a pending command that update consumes.
 * Changes of screenState are queued in nextState and applied at the start of the next update.
 * During the race, advanceTrack steps a point-and-link mesh with verlet integration and repeated
 * link relaxation. Much state is static and shared with BattleScene, GameHud and GameScreen.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class RaceScreen
{
    /**
     * The loader calls loadStep with each index below this count: eight world stages followed by
     * six asset steps, so 8 + 6 = 14.
     */
    public static int getLoadStepCount()
    {
        return 14;
    }

    public final void loadStep(int s)
    {
        // Steps 0 to 7 go straight to the world. From here on s is rebased, so step 11 becomes 3
        // and loads the gauge, the title text, the countdown digits and the particle assets.
        if(s < 8)
        {
            world.setStage(s);
            return;
        }
        s -= 8;
        if(s == 0)
        {
            // Sprites made by createSprite are recorded in disposables, and release frees their
            // frames through that list.
            playerBodyA = createSprite(65630, false);
            playerBodyB = createSprite(65628, false);
        } else
        if(s == 1)
        {
            opponentBodyA = createSprite(65685, false);
            opponentBodyB = createSprite(65684, false);
        } else
        if(s == 2)
        {
            // There is one icon per team id, in the same order as GameScreen.teamIconIds, so
            // shuffleOrder entries can select them directly.
            numberSprites = new AnimationPlayer[GameScreen.teamIconIds.length];
            for(int i = 0; i < GameScreen.teamIconIds.length; i++)
                numberSprites[i] = createSprite(GameScreen.teamIconIds[i], false);

        } else
        if(s == 3)
        {
            gaugeImage = createSprite(65768, false);
            titleText = Display2.getText(110);
            digitSprites = new AnimationPlayer[3];
            digitSprites[0] = createSprite(66007, false);
            digitSprites[1] = createSprite(66009, false);
            digitSprites[2] = createSprite(66008, false);
            ParticleSystem.loadAssets();
        } else
        if(s == 4)
        {
            bigSprite = createSprite(65852, true);
            int frameIds[] = {
                65660, 65652, 65658, 65639, 65668, 65657, 65671, 65664, 65655
            };
            // These panel frames are built with the constructor rather than createSprite, so they
            // are not in disposables and release does not touch them.
            panelImage = new AnimationPlayer[frameIds.length];
            for(int i = 0; i < frameIds.length; i++)
                panelImage[i] = new AnimationPlayer(ImageCache.loadFrames(frameIds[i]), false);

            // margin is half the height of the first panel frame. Every overlay insets its content
            // by this amount on each side.
            margin = panelImage[0].getHeight() >> 1;
        } else
        if(s == 5)
        {
            // The last step leaves both states at -1. Updates after loading then neither apply a
            // transition nor match any screenState case until a state is queued, as init does when
            // resumeFlag is set.
            nextState = screenState = -1;
            return;
        }
    }

    public final void release()
    {
        // Each registered sprite frees its frames before the list is dropped. createSprite starts
        // a new list on the next load.
        if(disposables != null)
        {
            for(int i = 0; i < disposables.size(); i++)
                ((AnimationPlayer)disposables.elementAt(i)).releaseFrames();

            disposables = null;
        }
        playerBodyA = null;
        playerBodyB = null;
        opponentBodyA = null;
        opponentBodyB = null;
        numberSprites = null;
        digitSprites = null;
        ParticleSystem.releaseAssets();
        gaugeImage = null;
        bigSprite = null;
        titleText = null;
        labels = null;
        messageText = null;
        world.release();
    }

    public final void init()
    {
        // resumeFlag is set by resume(). Only then is the world re-initialised and state 1 queued,
        // so a plain init keeps the current state and only reloads the labels and soft keys.
        if(resumeFlag)
        {
            resumeFlag = false;
            world.init();
            GameHud.startSlide();
            nextState = 1;
            showCars = true;
            setSubState(0);
        }
        labels = new String[3];
        labels[0] = Display2.getText(117);
        labels[1] = Display2.getText(118);
        labels[2] = Display2.getText(10);
        // clearKeys resets defaultKey, so updateSoftKeys has to follow it to bind the default key
        // again for the current screenState.
        clearKeys();
        updateSoftKeys();
    }

    public final int update(int dt)
    {
        // A queued transition consumes the whole call. The sub-state and timers for the new state
        // are set up, keys and soft keys are reset, and 0 is returned without advancing any time.
        if(nextState != -1)
        {
            // subState is reset to 0 first, so a state that sets no overlay of its own shows none.
            setSubState(0);
            switch(nextState)
            {
            case 1: // '\001'
                setCountdown(true);
                // In mode 0 the intro overlay with the two team rows is shown. Otherwise bestScore
                // is restored from savedProgress, which setSubState(5) stores before the score
                // count-up.
                if(mode == 0)
                    setSubState(1);
                else
                    GameScreen.bestScore = GameScreen.savedProgress;
                break;

            case 2: // '\002'
                setSubState(2);
                break;

            case 3: // '\003'
                // The collected count is remembered before the race. After GridMenu.applyUnlocks
                // on the results screen, a larger count shows that something new was collected.
                levelIndex = GridMenu.countCollected();
                break;

            case 4: // '\004'
                setSubState(3);
                break;

            case 5: // '\005'
                setCountdown(false);
                if(mode == 0)
                {
                    // outcome is 0 for a win, 1 for a loss and 2 for a draw. For scores of 40 and
                    // 40 it is 2: neither win count rises, but both totals still gain their
                    // scores.
                    int outcome;
                    won = false;
                    if(GameHud.scores[0] > GameHud.scores[1])
                    {
                        outcome = 0;
                        won = true;
                    } else
                    if(GameHud.scores[0] == GameHud.scores[1])
                        outcome = 2;
                    else
                        outcome = 1;
                    if(outcome == 0)
                        GameScreen.winCounts[0]++;
                    else
                    if(outcome == 1)
                        GameScreen.winCounts[GameScreen.currentPairs[1]]++;
                    GameScreen.scoreTotals[0] += GameHud.scores[0];
                    GameScreen.scoreTotals[GameScreen.currentPairs[1]] += GameHud.scores[1];
                    if(mode == 0)
                    {
                        // sessionMillis is added in whole seconds, so 125400 ms adds 125 and the
                        // remainder is dropped.
                        Counters.secondsFishing += Counters.sessionMillis / 1000;
                        switch(outcome)
                        {
                        case 0: // '\0'
                            Counters.matchesWon++;
                            break;

                        case 1: // '\001'
                            Counters.matchesLost++;
                            break;

                        case 2: // '\002'
                            Counters.matchesDrawn++;
                            break;
                        }
                    }
                    // Mode 0 goes to the win/lose panel and any other mode to the score count-up.
                    // setSubState initialises the count-up only when nextState is 5, as it is
                    // here.
                    setSubState(4);
                } else
                {
                    setSubState(5);
                }
                break;

            case 6: // '\006'
                setSubState(6);
                break;

            case 7: // '\007'
                // State 7 reuses the results overlay of the current mode. Because nextState is 7
                // here, setSubState(5) leaves the count-up values as they were.
                if(mode == 0)
                    setSubState(4);
                else
                    setSubState(5);
                break;
            }
            screenState = nextState;
            nextState = -1;
            // Clearing currentMusic makes the check below play music again on a restart, because
            // getMusicId never returns -1.
            if(restartFlag && screenState == 1)
            {
                restartFlag = false;
                GameScreen.currentMusic = -1;
            }
            switch(screenState)
            {
            default:
                break;

            case 1: // '\001'
            {
                int music;
                if(GameScreen.currentMusic != (music = getMusicId()))
                {
                    GameScreen.currentMusic = music;
                    // States 1 and 5 each start their track only when it differs from the one
                    // already playing, so re-entering with the same music does not restart it.
                    Display2.playMusic(music, -1);
                }
                break;
            }

            case 5: // '\005'
            {
                int music;
                if(GameScreen.currentMusic != (music = getMusicId()))
                {
                    GameScreen.currentMusic = music;
                    Display2.playMusic(music, 1);
                }
                break;
            }
            }
            clearKeys();
            updateSoftKeys();
            return 0;
        }
        // needsRefresh is set by restart and resume. The soft keys are rebuilt on the first update
        // that has no pending transition.
        if(needsRefresh)
        {
            updateSoftKeys();
            needsRefresh = false;
        }
        // pendingKey holds one command key, either from a key event 3 or from '5' mapped to
        // defaultKey. It is consumed here exactly once, and all keys are cleared before it is
        // acted on.
        if(pendingKey != -1)
        {
            int key = pendingKey;
            clearKeys();
            // Key 9 is the soft key bound in state 3, and it returns 1 to the caller at once.
            if(key == 9)
                return 1;
            // Setting timer to 1 makes the next updateSubState drop it to zero and report done.
            // This ends the pause panel, or in state 2 the countdown, on the next tick.
            if(screenState == 4 && key == 14)
                timer = 1;
            if(screenState == 6 && key == 15)
            {
                nextState = screenState = -1;
                if(mode == 0)
                    return 2;
                else
                    return 10;
            }
            if(screenState == 5 || screenState == 7)
                if(mode == 0)
                {
                    // In mode 0 both results states accept only key 15. If the collected count has
                    // not grown past levelIndex, the screen leaves with 2; otherwise a message is
                    // shown first in state 6.
                    if(key == 15)
                    {
                        GridMenu.applyUnlocks();
                        int levels_count = GridMenu.countCollected();
                        if(levelIndex >= levels_count)
                        {
                            nextState = screenState = -1;
                            return 2;
                        }
                        // Text 188 is chosen when exactly one item was added and 189 when more
                        // were. With levelIndex 3, a count of 4 gives 188 and a count of 5 gives
                        // 189.
                        messageText = Display2.getText(levelIndex + 1 != levels_count ? 189 : 188);
                        nextState = 6;
                    }
                } else
                if(key == 23)
                    return 8;
                else
                if(key == 13)
                {
                    GridMenu.applyUnlocks();
                    int levels_count = GridMenu.countCollected();
                    if(levelIndex >= levels_count)
                    {
                        nextState = screenState = -1;
                        return 10;
                    }
                    messageText = Display2.getText(levelIndex + 1 != levels_count ? 189 : 188);
                    nextState = 6;
                } else
                if(key == 14)
                {
                    // Doubling the target makes the next count-up tick compute at least
                    // targetScore * 64. For a target of 5000 that is 320000, which is still above
                    // the target after rounding to thousands, so the shown score snaps to the
                    // target and scoreDone is set.
                    scoreAccum = targetScore << 1;
                }
            // Key 14 in the intro sets phase 3, which isFinished reports as finished at once.
            if(screenState == 1 && key == 14)
                phase = 3;
            if(screenState == 2 && key == 14)
                timer = 1;
        }
        // Game logic runs only once at least 16 ms have built up. A 10 ms call followed by another
        // 10 ms call gives one tick of 20 ms.
        frameAccumulator += dt;
        if(frameAccumulator < 16)
            return 0;
        int elapsed = frameAccumulator;
        // Long stalls are clamped, so a single tick never sees more than 333 ms.
        if(elapsed > 333)
            elapsed = 333;
        frameAccumulator = 0;
        // heldKeys latches presses between ticks, and each latched bit is cleared as a tick
        // consumes it. The else chains clear only one of bits 4 and 8, and only one of bits 1 and
        // 2, per tick.
        if((pressedKeys & 4) != 0 || (heldKeys & 4) != 0)
            heldKeys &= -5;
        else
        if((pressedKeys & 8) != 0 || (heldKeys & 8) != 0)
            heldKeys &= -9;
        if((pressedKeys & 1) != 0 || (heldKeys & 1) != 0)
            heldKeys &= -2;
        else
        if((pressedKeys & 2) != 0 || (heldKeys & 2) != 0)
            heldKeys &= -3;
        // Bit 16 is the '5' key. fireHeld is true on a tick if the key is down or was pressed and
        // released since the last tick, so a brief tap still counts for one tick.
        if((pressedKeys & 0x10) != 0 || (heldKeys & 0x10) != 0)
        {
            BattleScene.players[0].fireHeld = true;
            heldKeys &= -17;
        } else
        {
            BattleScene.players[0].fireHeld = false;
        }
        // State 0 moves straight to 1. State 1 runs the intro, 2 the countdown, 3 the race and 4
        // the pause panel. State 5 runs the closing sequence begun by setCountdown(false), and
        // states 6 and 7 keep the world moving while an overlay waits for input.
        switch(screenState)
        {
        case 0: // '\0'
            nextState = 1;
            break;

        case 1: // '\001'
            GameHud.advanceSlide(elapsed);
            // Only state 3 passes false to advanceTrack; every other state passes true.
            advanceTrack(elapsed, true);
            Counters.startFrame();
            if(isFinished())
            {
                showCars = false;
                nextState = 2;
            }
            break;

        case 2: // '\002'
            GameHud.advanceSlide(elapsed);
            advanceTrack(elapsed, true);
            if(updateSubState(elapsed))
            {
                GameHud.finishSlide();
                Counters.startFrame();
                nextState = 3;
            }
            break;

        case 3: // '\003'
            // world.update reports 1 when the race ends. Both scores are then rounded down to
            // tens, so 1237 becomes 1230, before the leader is decided.
            if(advanceTrack(elapsed, false) == 1)
            {
                if(mode == 0)
                    GameScreen.raceFinished = true;
                GameHud.scores[0] -= GameHud.scores[0] % 10;
                GameHud.scores[1] -= GameHud.scores[1] % 10;
                playerLeads = GameHud.scores[0] > GameHud.scores[1];
                nextState = 4;
            }
            break;

        case 4: // '\004'
            advanceTrack(elapsed, true);
            if(updateSubState(elapsed))
                nextState = 5;
            break;

        case 5: // '\005'
            advanceTrack(elapsed, true);
            updateSubState(elapsed);
            if(isFinished())
                nextState = 7;
            break;

        case 6: // '\006'
            advanceTrack(elapsed, true);
            updateSubState(elapsed);
            break;

        case 7: // '\007'
            advanceTrack(elapsed, true);
            updateSubState(elapsed);
            break;
        }
        // A fade that has run its course is stopped here. In phase 2, isFinished relies on this
        // when it waits for fader.running to go false.
        if(fader.running && fader.isFinished())
            fader.running = false;
        return 0;
    }

    private static int advanceTrack(int dt, boolean paused)
    {
        // res stays 0 when no step runs, so the end of the race can only be seen on a call that
        // performs a step.
        int res = 0;
        timeAccum += dt;
        // timeAccum counts all time given and stepAccum the time already simulated. At most one 60
        // ms step runs per call, and the rest stays in their difference: 130 ms pending gives a
        // step of 2, capped to 1, leaving 70 ms.
        int step = (timeAccum - stepAccum) / stepMillis;
        if(step != 0)
        {
            if(step > 1)
                step = 1;
            for(; step > 0; step--)
            {
                stepAccum += stepMillis;
                // integrate the movable points of the mesh
                Mesh mesh = BattleScene.physics;
                // The constant is squared once per step and used as the squared time step for
                // every point.
                int delta_squared = FixedPoint.square(78643);
                for(int k = 0; k < 100; k++)
                    if(mesh.pointUsed[k] && mesh.invMass[k] != 0)
                    {
                        int oldX = mesh.pointX[k];
                        int oldY = mesh.pointY[k];
                        // Damping opposes the velocity implied by the last move, scaled by damping
                        // over inverse mass. It is divided by the squared step so it can be added
                        // to the force.
                        int dampX = -FixedPoint.multiply(mesh.pointX[k] - mesh.prevX[k], FixedPoint.divide(mesh.dampingX[k], mesh.invMass[k]));
                        int dampY = -FixedPoint.multiply(mesh.pointY[k] - mesh.prevY[k], FixedPoint.divide(mesh.dampingY[k], mesh.invMass[k]));
                        int totalX = mesh.forceX[k] + FixedPoint.divide(dampX, delta_squared);
                        int totalY = mesh.forceY[k] + FixedPoint.divide(dampY, delta_squared);
                        int accelX = FixedPoint.multiply(totalX, mesh.invMass[k]);
                        int accelY = FixedPoint.multiply(totalY, mesh.invMass[k]);
                        // This is the verlet step: the new position is the current one plus the
                        // last displacement plus acceleration times the squared step. The old
                        // current position then becomes the previous one.
                        mesh.pointX[k] += mesh.pointX[k] - mesh.prevX[k] + FixedPoint.multiply(accelX, delta_squared);
                        mesh.pointY[k] += mesh.pointY[k] - mesh.prevY[k] + FixedPoint.multiply(accelY, delta_squared);
                        mesh.prevX[k] = oldX;
                        mesh.prevY[k] = oldY;
                    }

                // step is 1 inside the loop, so the world always receives exactly stepMillis.
                res = world.update(stepMillis / step, paused);
                // physics is fetched again after world.update, so relaxation works on whatever
                // mesh BattleScene holds at that point.
                mesh = BattleScene.physics;
                // relax the links, alternating the direction of each pass
                for(int pass = 0; pass < 15; pass++)
                {
                    int begin = 0;
                    int end = 100;
                    int increment = 1;
                    // Even passes walk the 100 link slots from 99 down to 0 and odd passes walk
                    // from 0 up to 99, so the order of corrections alternates across the 15
                    // passes.
                    if(pass % 2 == 0)
                    {
                        begin = 99;
                        end = -1;
                        increment = -1;
                    }
                    for(int k = begin; k != end; k += increment)
                    {
                        if(!mesh.edgeUsed[k])
                            continue;
                        int first = mesh.edgeA[k];
                        int second = mesh.edgeB[k];
                        if(!mesh.pointUsed[first] || !mesh.pointUsed[second])
                            continue;
                        // A link whose ends are both pinned is skipped, since neither end can
                        // move.
                        if(mesh.invMass[first] != 0 || mesh.invMass[second] != 0)
                        {
                            int dx = mesh.pointX[second] - mesh.pointX[first];
                            int dy = mesh.pointY[second] - mesh.pointY[first];
                            int dist = Mesh.estimateDistance(dx, dy);
                            int nx, ny;
                            // A zero length gives a zero direction. A pinned end then puts the
                            // free point on top of it, and two free points are left where they
                            // are.
                            if (dist == 0)
                            {
                                nx = ny = 0;
                            }
                            else
                            {
                                nx = FixedPoint.divide(dx, dist);
                                ny = FixedPoint.divide(dy, dist);
                            }
                            // With one end pinned, the free end is placed exactly the rest length
                            // away along the current direction, and stiffness is ignored.
                            if(mesh.invMass[first] == 0)
                                mesh.setPosition(second, mesh.pointX[first] + FixedPoint.multiply(nx, mesh.edgeRest[k]), mesh.pointY[first] + FixedPoint.multiply(ny, mesh.edgeRest[k]));
                            else
                            if(mesh.invMass[second] == 0)
                            {
                                mesh.setPosition(first, mesh.pointX[second] - FixedPoint.multiply(nx, mesh.edgeRest[k]), mesh.pointY[second] - FixedPoint.multiply(ny, mesh.edgeRest[k]));
                            } else
                            {
                                // With both ends free, half of the stretch, scaled by stiffness,
                                // is shared out by inverse mass, and share and otherShare add up
                                // to 0x40000. When the link is too long, the first point moves
                                // toward the second and the second toward the first.
                                int half = (dist - mesh.edgeRest[k]) / 2;
                                nx = FixedPoint.multiply(FixedPoint.multiply(nx, half), mesh.edgeStiffness[k]);
                                ny = FixedPoint.multiply(FixedPoint.multiply(ny, half), mesh.edgeStiffness[k]);
                                int share = FixedPoint.divide(mesh.invMass[first], mesh.invMass[first] + mesh.invMass[second]);
                                int otherShare = 0x40000 - share;
                                mesh.setPosition(first, mesh.pointX[first] + FixedPoint.multiply(nx, share), mesh.pointY[first] + FixedPoint.multiply(ny, share));
                                mesh.setPosition(second, mesh.pointX[second] - FixedPoint.multiply(nx, otherShare), mesh.pointY[second] - FixedPoint.multiply(ny, otherShare));
                            }
                        }
                    }

                }

            }

            // The camera follows the first point of player 0 after each call that ran a step,
            // except when that player's mode is 3.
            int px = FixedPoint.toInt(BattleScene.physics.pointX[BattleScene.players[0].pointIds[0]]);
            int py = FixedPoint.toInt(BattleScene.physics.pointY[BattleScene.players[0].pointIds[0]]);
            if(BattleScene.players[0].mode != 3)
                BattleScene.camera.setPosition(px - BattleScene.originX - BattleScene.panelWidth, py - BattleScene.originY - BattleScene.panelHeight);
        }
        return res;
    }

    public final void paint(Graphics g)
    {
        world.paint(g);
        // The world is drawn first and the overlay for the current subState on top. Panels are
        // centred with (screen height - panel height) >> 1, because the subtraction binds before
        // the shift.
        switch(subState)
        {
        case 3: // '\003'
        {
            // The side inset scales with screen width from 12 pixels at 240 wide: a 176-pixel
            // screen gives 12 * 176 / 240 = 8.
            int pad = (12 * Display2.getScreenWidth()) / 240;
            int width = Display2.getScreenWidth() - (pad << 1);
            String ls[] = ScrollMenu.wrapText(Display2.getText(9), labelFont, width - (margin << 1));
            int height = labelFont.getHeight() * ls.length + (margin << 1);
            int y = Display2.getScreenHeight() - height >> 1;
            GameUtils.drawTiledFrame(g, panelImage, pad, y, width, height);
            TextDraw.drawLines(g, ls, labelFont, Display2.getScreenWidth() >> 1, y + (height >> 1), 3);
            break;
        }

        case 2: // '\002'
        {
            int height = (labelFont.getHeight() << 1) + (margin << 1);
            int y = Display2.getScreenHeight() - height >> 1;
            // timer starts at 1649 in setSubState(2) and counts down. The index is 2 from 1649 to
            // 1100, 1 from 1099 to 550, and 0 below that.
            digitSprites[timer / 550].paintAt(g, Display2.getScreenWidth() >> 1, y + (height >> 1));
            break;
        }

        case 1: // '\001'
            // The intro panel is drawn only during state 1; in other states this subState shows
            // nothing.
            if(screenState == 1)
            {
                int iconW = numberSprites[0].getWidth() + numberSprites[0].getWidth() / 3;
                int nameH = numberSprites[0].getHeight() + (numberSprites[0].getHeight() >> 2);
                int scoreH = nameH + labelFont.getHeight() / 2;
                int rowsH = (scoreH << 1) - (scoreH >> 2) + (bigSprite.getHeight() - bigSprite.getHeight() / 3);
                int pad = (12 * Display2.getScreenWidth()) / 240;
                int width = Display2.getScreenWidth() - (pad << 1);
                int titleH = labelFont.getHeight() + font.getHeight() + rowsH + (margin << 1);
                int top = Display2.getScreenHeight() - titleH >> 1;
                int maxW = width / 5 * 3;
                GameUtils.drawTiledFrame(g, panelImage, pad, top, width, font.getHeight() + (margin << 1));
                int ly = top + margin;
                // The header shows the race number as n/total, for example 3/5. The final race of
                // the cup uses text 109 instead.
                String s1 = Display2.format(Display2.getText(108), new String[] {
                    new StringBuffer().append(GameScreen.raceIndex + 1).append("/").append(GameScreen.racesPerCup[GameScreen.level]).toString()
                });
                if(GameScreen.raceIndex + 1 == GameScreen.racesPerCup[GameScreen.level])
                    s1 = Display2.getText(109);
                TextDraw.drawTextAnchored(g, s1, font, Display2.getScreenWidth() >> 1, ly, 17);
                ly += font.getHeight();
                ly += labelFont.getHeight();
                // The scroll offset shifts the opponent row and the player row in opposite
                // directions by the same amount as the tween runs.
                int sc = scroll.getOffset();
                drawResultRow(g, GameScreen.currentPairs[1], (pad - margin + width - maxW) + sc, ly + rowsH - scoreH, maxW, scoreH, false, iconW);
                drawResultRow(g, GameScreen.currentPairs[0], (pad + margin) - sc, ly, maxW, scoreH, true, iconW);
                bigSprite.paintAt(g, pad + (width >> 1), ly + (rowsH >> 1));
                TextDraw.drawAlignedText(g, titleText, labelFont, pad, ly, width, rowsH, 3);
            }
            break;

        case 4: // '\004'
            if(screenState == 7 || screenState == 5 && phase == 2)
            {
                // result starts as 0 when the player led after rounding and 1 otherwise. It is
                // then set to 2 on equal scores, choosing among the three texts loaded in
                // setSubState(4).
                int result = playerLeads ? 0 : 1;
                int maxH = Math.max(numberSprites[0].getHeight(), font.getHeight());
                int rowH = maxH + (font.getHeight() >> 1);
                int pad = (12 * Display2.getScreenWidth()) / 240;
                int width = Display2.getScreenWidth() - (pad << 1);
                int height = (labelFont.getHeight() << 1) + rowH + (labelFont.getHeight() << 1) + (margin << 1);
                // A loss or draw adds one line of height for text 116, which is drawn below the
                // team row.
                if(result != 0)
                    height += labelFont.getHeight();
                int y = Display2.getScreenHeight() - height >> 1;
                GameUtils.drawTiledFrame(g, panelImage, pad, y, width, height);
                int cy = y + margin;
                TextDraw.drawTextAnchored(g, Display2.getText(111), font, Display2.getScreenWidth() >> 1, cy, 17);
                cy += font.getHeight();
                OutlinedFont valueFont = font;
                numberSprites[GameScreen.shuffleOrder[GameScreen.currentPairs[0]]].paintAt(g, Display2.getScreenWidth() / 3, cy + (rowH >> 1));
                if(GameHud.scores[0] == GameHud.scores[1])
                    result = 2;
                TextDraw.drawTextAnchored(g, resultLabels[result], valueFont, Display2.getScreenWidth() - Display2.getScreenWidth() / 3, cy + (rowH >> 1), 3);
                cy += rowH;
                if(result != 0)
                {
                    TextDraw.drawTextAnchored(g, Display2.getText(116), labelFont, pad + (width >> 1), cy, 17);
                    cy += labelFont.getHeight();
                }
                TextDraw.drawText(g, new StringBuffer().append(Display2.getText(115)).append("  ").append(GameScreen.formatNumber(GameHud.scores[0])).append(" ").append(labels[2]).toString(), valueFont, pad + margin, cy, width - (margin << 1), font.getHeight(), true);
                cy += valueFont.getHeight();
                TextDraw.drawText(g, new StringBuffer().append(labels[0]).append(" ").append(GameScreen.formatNumber(GameScreen.scoreTotals[0])).append(" ").append(labels[2]).append("  ").toString(), textFont, pad + margin, cy, width - (margin << 1), font.getHeight(), true);
                TextDraw.drawText(g, new StringBuffer().append(labels[1]).append("  ").append(GameScreen.winCounts[0]).append(" ").toString(), textFont, pad + margin, cy + textFont.getHeight(), width - (margin << 1), font.getHeight(), true);
            }
            break;

        case 5: // '\005'
            if(screenState == 7 || screenState == 5 && phase == 2)
            {
                int maxH = Math.max(gaugeImage.getHeight(), font.getHeight());
                int pad = (12 * Display2.getScreenWidth()) / 240;
                int width = Display2.getScreenWidth() - (pad << 1);
                int totalH = font.getHeight() + maxH + labelFont.getHeight() + (margin << 1);
                int y = Display2.getScreenHeight() - totalH >> 1;
                GameUtils.drawTiledFrame(g, panelImage, pad, y, width, totalH);
                int cy = y + margin;
                TextDraw.drawTextAnchored(g, Display2.getText(111), font, Display2.getScreenWidth() >> 1, cy, 17);
                cy += font.getHeight();
                int gaugeW = gaugeImage.getWidth();
                // The score column is sized from a fixed sample string, so it keeps its width
                // while the number counts up.
                int numW = font.stringWidth(new StringBuffer().append("888.88").append(labels[2]).toString());
                int scWidths[] = {
                    gaugeW, numW
                };
                int columnX[] = GameUtils.centerItems(scWidths, width);
                int col = 0;
                // The gauge frame is shownScore scaled onto the frame range. A target of 0 is not
                // scaled and leaves frame 0.
                if(targetScore > 0)
                    col = GameUtils.scale(shownScore, targetScore, gaugeImage.getFrameCount() - 1);
                gaugeImage.startAt(col);
                gaugeImage.paintAt(g, pad + columnX[0] + (scWidths[0] >> 1), cy + gaugeImage.getPivotY());
                String scoreStr = new StringBuffer().append(GameScreen.formatNumber(shownScore)).append(" ").append(labels[2]).toString();
                TextDraw.drawAlignedText(g, scoreStr, font, pad + columnX[1], cy, scWidths[1], maxH, 10);
                cy += maxH;
                // The rating line appears only once the count-up has reached the target.
                if(scoreDone)
                {
                    int labelIdx = ratingText(targetScore);
                    TextDraw.drawAlignedText(g, Display2.getText(labelIdx), labelFont, pad + margin, cy, width - (margin << 1), labelFont.getHeight(), 3);
                }
            }
            break;

        case 6: // '\006'
        {
            int pad = (12 * Display2.getScreenWidth()) / 240;
            int width = Display2.getScreenWidth() - (pad << 1);
            String lines[] = ScrollMenu.wrapText(messageText, labelFont, width - (margin << 1));
            int height = labelFont.getHeight() * lines.length + (margin << 1);
            int y = Display2.getScreenHeight() - height >> 1;
            GameUtils.drawTiledFrame(g, panelImage, pad, y, width, height);
            TextDraw.drawLines(g, lines, labelFont, Display2.getScreenWidth() >> 1, y + (height >> 1), 3);
            break;
        }
        }
        // While the fader runs, the fade is drawn over everything using the fader's current offset
        // and distance.
        if(fader.running)
            gameScreen.drawFade(0xffffff, fader.getOffset(), fader.distance, g);
    }

    public final void handleKey(int key, int event)
    {
        // Event 0 is a press and event 1 a release. A press sets the bit in both masks, while a
        // release clears only pressedKeys, so heldKeys keeps the press until update consumes it.
        if(event == 0 || event == 1)
        {
            int btn = 0;
            switch(Display2.mapKey(key))
            {
            case 52: // '4'
                btn = 1;
                break;

            case 54: // '6'
                btn = 2;
                break;

            case 50: // '2'
                btn = 4;
                break;

            case 56: // '8'
                btn = 8;
                break;

            case 53: // '5'
                btn = 16;
                break;

            default:
                btn = 0;
                break;
            }
            if(event == 0)
            {
                pressedKeys |= btn;
                heldKeys |= btn;
            } else
            {
                pressedKeys &= ~btn;
            }
            // The '5' key also queues the current defaultKey as a command. When no default is
            // bound this queues -1, which update ignores.
            if(event == 0 && Display2.mapKey(key) == 53)
                pendingKey = defaultKey;
            // After reset() has set started, raw key 48 clears bonusProgress. In mode 0 it also
            // puts player 0 1000 points ahead, so against 2500 the player's score becomes 3500.
            if(started && event == 0 && key == 48)
            {
                GameHud.bonusProgress = 0;
                if(mode == 0)
                    GameHud.scores[0] = GameHud.scores[1] + 1000;
            } else
            if(started && event == 0 && key == 42 && mode == 1)
            {
                // In mode 1, raw key 42 sets the score to 64990 and remaining to 1999, and sets
                // accumulated to 64990 % 10000 = 4990.
                GameHud.scores[0] = 64990;
                GameHud.remaining = 1999;
                GameHud.accumulated = GameHud.scores[0] % 10000;
            }
        } else
        if(event == 3)
            pendingKey = key;
    }

    public static int getMusicId()
    {
        int code = 0;
        // Mode 1 always uses one track, and the results states choose a track by whether player 0
        // led. Otherwise races alternate: an even raceIndex gives 65541 and an odd one 65542.
        if(mode == 1)
            code = 65541;
        else
        if(screenState == 5 || screenState == 7 || screenState == 6)
            code = playerLeads ? 65543 : 65544;
        else
            code = GameScreen.raceIndex % 2 == 0 ? 65541 : 65542;
        return code;
    }

    public final void reset()
    {
        // started enables the two key shortcuts in handleKey. The three life counters and
        // pointsSpent get their starting values.
        started = true;
        lifeCountA = 5;
        lifeCountB = 5;
        lifeCountC = 5;
        GameScreen.pointsSpent = 15;
    }

    public final void restart()
    {
        // needsRefresh makes the next update rebuild the soft keys after the HUD and midlet are
        // reset.
        clearKeys();
        needsRefresh = true;
        GameHud.reset();
        GameMidlet.instance.reset();
    }

    public final void resume()
    {
        needsRefresh = true;
        // The flag is read by the next init, which then restarts the world and queues state 1.
        resumeFlag = true;
    }

    private void clearKeys()
    {
        // defaultKey is reset along with the keys, so updateSoftKeys must run afterwards to bind
        // it again.
        defaultKey = pendingKey = -1;
        pressedKeys = heldKeys = 0;
    }

    private void updateSoftKeys()
    {
        // Each state binds the soft keys it accepts and sets defaultKey to the command that '5'
        // sends. State 3 binds key 9 but leaves defaultKey at -1, so '5' does nothing there.
        defaultKey = -1;
        Display2.clearCommands();
        switch(screenState)
        {
        case 1: // '\001'
        case 2: // '\002'
        case 4: // '\004'
            defaultKey = 14;
            Display2.setSoftKey(defaultKey, 0);
            break;

        case 3: // '\003'
            Display2.setSoftKey(9, 0);
            break;

        case 5: // '\005'
        case 7: // '\007'
            // In mode 1 the results screen first offers key 14, which ends the count-up. Once
            // scoreDone is set, it offers keys 23 and 13 instead.
            if(mode == 0)
            {
                defaultKey = 15;
                Display2.setSoftKey(defaultKey, 1);
            } else
            if(scoreDone)
            {
                defaultKey = 23;
                Display2.setSoftKey(defaultKey, 1);
                Display2.setSoftKey(13, 3);
            } else
            {
                defaultKey = 14;
                Display2.setSoftKey(defaultKey, 1);
            }
            break;

        case 6: // '\006'
            defaultKey = 15;
            Display2.setSoftKey(defaultKey, 0);
            break;
        }
    }

    private void setCountdown(boolean forward)
    {
        // The forward path starts slideX toward minus the width of player 0's base sprite and
        // stops any fade. The other path enters phase 1 and starts a fade. Both paths restart
        // slideY and show the cars.
        if(forward)
        {
            phase = 0;
            int dst = -BattleScene.players[0].baseSprite.getWidth();
            slideX.start(dst, 2000, false, 2);
            fader.running = false;
        } else
        {
            phase = 1;
            fader.start(1000, 500, true, 1);
        }
        slideY.start(6, 1000, true, 3);
        showCars = true;
    }

    private boolean isFinished()
    {
        // Phases 0 and 2 restart slideY until slideX is done. Phase 0 then starts a fade, and when
        // that fade ends it starts another and reports done. Phase 1 waits for its fade, recentres
        // the world and starts a long slide, and phase 3 reports done at once.
        switch(phase)
        {
        case 0: // '\0'
            if(slideY.isFinished())
            {
                if(slideX.isFinished())
                {
                    if(!fader.running)
                        fader.start(1000, 500, true, 1);
                } else
                {
                    slideY.restart();
                }
            }
            if(fader.running && fader.isFinished())
            {
                fader.start(1000, 500, false, 2);
                return true;
            }
            break;

        case 1: // '\001'
            if(fader.isFinished())
            {
                world.recenter();
                // The slide runs to ten screen widths over 15000 ms.
                int dst = Display2.getScreenWidth() * 10;
                slideX.start(dst, 15000, true, 1);
                phase = 2;
                fader.start(1000, 500, false, 2);
            }
            break;

        case 2: // '\002'
            if(slideY.isFinished())
                if(slideX.isFinished())
                {
                    if(!fader.running)
                        return true;
                } else
                {
                    slideY.restart();
                }
            break;

        case 3: // '\003'
            return true;
        }
        return false;
    }

    public static void paintCars(Graphics g)
    {
        // Cars are drawn only in states 1 and 5 and only while showCars is set. Each car is offset
        // by both slide tweens and converted with GameScreen.toScreen.
        if(screenState != 1 && screenState != 5)
            return;
        if(!showCars)
            return;
        for(int k = 0; k < BattleScene.playerCount; k++)
        {
            int carX = BattleScene.players[k].screenX + slideX.getOffset();
            int carY = BattleScene.players[k].screenY + slideY.getOffset();
            int screenX = GameScreen.toScreen(carX);
            int screenY = GameScreen.toScreen(carY);
            // Player 0 uses the player sprites and every other player the opponent sprites. Each
            // car is drawn as two layered sprites at one point.
            if(k == 0)
            {
                playerBodyA.paintAt(g, screenX, screenY);
                playerBodyB.paintAt(g, screenX, screenY);
            } else
            {
                opponentBodyA.paintAt(g, screenX, screenY);
                opponentBodyB.paintAt(g, screenX, screenY);
            }
        }

    }

    private void setSubState(int stage)
    {
        subState = stage;
        // Each sub-state sets up what its overlay needs. The count-up in sub-state 5 is
        // initialised only when entered for state 5, so entering it again for state 7 keeps the
        // final count.
        if(subState == 1)
        {
            scroll.start(Display2.getScreenWidth(), 500, false, 2);
            return;
        }
        if(subState == 3)
        {
            // The pause panel lasts 2000 ms unless key 14 cuts it short.
            timer = 2000;
            pendingStart = false;
            return;
        }
        if(subState == 4)
        {
            if(resultLabels == null)
                resultLabels = (new String[] {
                    Display2.getText(112), Display2.getText(113), Display2.getText(114)
                });
            return;
        }
        if(subState == 2)
        {
            // All three digits restart from frame 0. The timer of 1649 gives three slots of about
            // 550 ms each for the digit index used in paint.
            digitSprites[0].setFrame(0, 1, false);
            digitSprites[1].setFrame(0, 1, false);
            digitSprites[2].setFrame(0, 1, false);
            timer = 1649;
            return;
        }
        if(subState == 5 && nextState == 5)
        {
            GameScreen.savedProgress = GameScreen.bestScore;
            targetScore = GameHud.scores[0];
            shownScore = 0;
            scoreAccum = 0;
            scoreDone = false;
            // The soft keys are rebuilt now because scoreDone has just been cleared, which changes
            // the mode 1 results keys.
            updateSoftKeys();
            gameScreen.onResultsShown();
        } else
        if(subState == 6 && pendingStart)
            Display2.playMusic(getMusicId(), 1);
    }

    private boolean updateSubState(int dt)
    {
        // When the timer runs out, the sub-state is cleared and true is returned at once. A timer
        // of 0 means no timed sub-state is running.
        if(timer > 0)
        {
            timer -= dt;
            if(timer <= 0)
            {
                timer = 0;
                subState = 0;
                return true;
            }
        }
        switch(subState)
        {
        case 2: // '\002'
            digitSprites[timer / 550].advance(dt);
            break;

        case 5: // '\005'
            // The shown score grows by 32 per millisecond and is rounded down to thousands: 100 ms
            // gives 3200, which is shown as 3000.
            scoreAccum += dt;
            shownScore = scoreAccum << 5;
            shownScore -= shownScore % 1000;
            if(shownScore > targetScore)
            {
                shownScore = targetScore;
                // scoreDone is set only once, and the soft keys are rebuilt so mode 1 offers its
                // keys for after the count-up.
                if(!scoreDone)
                {
                    scoreDone = true;
                    updateSoftKeys();
                }
            }
            break;
        }
        return false;
    }

    private static void drawResultRow(Graphics g, int slot, int left, int top, int width, int height, boolean pinLeft, int arrowSlot)
    {
        String text = Display2.getText(GameScreen.teamNameIds[GameScreen.shuffleOrder[slot]]);
        // The row widens to fit the padding, the icon slot and the name. A row pinned right grows
        // to the left so its right edge stays put; a row 20 pixels short moves 20 pixels left.
        int minWidth = GameScreen.rowPadding + arrowSlot + labelFont.stringWidth(text);
        if(width < minWidth)
        {
            if(!pinLeft)
                left -= minWidth - width;
            width = minWidth;
        }
        // Slot 0 is drawn with the focus frame and all other slots with the item frame.
        GameUtils.drawTiledFrame(g, slot == 0 ? GameScreen.focusFrame : GameScreen.itemFrame, left, top, width, height);
        // The name sits after the icon slot in a left-pinned row and before it in a right-pinned
        // row, with the icon centred in its slot.
        if(pinLeft)
        {
            TextDraw.drawAlignedText(g, text, labelFont, left + arrowSlot, top, 0, height, 6);
            if(numberSprites != null)
                numberSprites[GameScreen.shuffleOrder[slot]].paintAt(g, left + (arrowSlot >> 1), top + (height >> 1));
        } else
        {
            TextDraw.drawAlignedText(g, text, labelFont, left + width - arrowSlot, top, 0, height, 10);
            if(numberSprites != null)
                numberSprites[GameScreen.shuffleOrder[slot]].paintAt(g, (left + width) - (arrowSlot >> 1), top + (height >> 1));
        }
    }

    // the rating of a free-fishing score: text 156..160
    static int ratingText(int targetScore)
    {
        int labelIdx = 0;
        // The first threshold the score stays below picks the text, so a score at or above
        // scoreThresholds[3] gets 160. The bands hold only while the thresholds ascend.
        if(targetScore < LevelData.scoreThresholds[0])
            labelIdx = 156;
        else
        if(targetScore < LevelData.scoreThresholds[1])
            labelIdx = 157;
        else
        if(targetScore < LevelData.scoreThresholds[2])
            labelIdx = 158;
        else
        if(targetScore < LevelData.scoreThresholds[3])
            labelIdx = 159;
        else
            labelIdx = 160;
        return labelIdx;
    }

    public static AnimationPlayer createSprite(int imageId, boolean looping)
    {
        // The single id is wrapped in an array for ImageCache.loadAllFrames.
        int ids[] = {
            imageId
        };
        FrameSet frames[] = ImageCache.loadAllFrames(ids);
        AnimationPlayer sprite = new AnimationPlayer(frames, looping);
        // The disposables list is created on first use, including after release has dropped it.
        if(disposables == null)
            disposables = new Vector();
        disposables.addElement(sprite);
        return sprite;
    }

    public RaceScreen(GameScreen game, OutlinedFont mainFont, OutlinedFont smallFont, OutlinedFont hudFont)
    {
        gameScreen = game;
        font = mainFont;
        // hudFont becomes labelFont and smallFont becomes textFont. GameHud receives the hud and
        // main fonts.
        labelFont = hudFont;
        textFont = smallFont;
        GameHud.setFonts(hudFont, mainFont);
        world = new BattleScene();
    }

    /**
     * In mode 0 the results count wins, losses and draws; in other modes the score count-up is
     * shown instead.
     */
    public static int mode = 0;
    public static OutlinedFont font;
    public static OutlinedFont labelFont;
    public static OutlinedFont textFont;
    private static String labels[] = null;
    public static boolean won;
    private static AnimationPlayer digitSprites[];
    /**
     * The fader is used by the intro and closing sequences, and update stops it once it has
     * finished.
     */
    private TweenAnimator fader = new TweenAnimator();
    private static AnimationPlayer gaugeImage;
    private static boolean playerLeads;
    public static int lifeCountA;
    public static int lifeCountC;
    public static int lifeCountB;
    public static BattleScene world;
    private GameScreen gameScreen;
    private static boolean resumeFlag;
    private int levelIndex;
    public static boolean pendingStart = false;
    public static boolean restartFlag = false;
    /**
     * Bits 1, 2, 4, 8 and 16 stand for keys '4', '6', '2', '8' and '5'. pressedKeys holds the keys
     * down now, and heldKeys latches presses until a tick consumes them.
     */
    private int pressedKeys;
    private int heldKeys;
    private int pendingKey = -1;
    private int defaultKey = -1;
    /**
     * A value of -1 means no transition is pending.
     */
    private int nextState;
    /**
     * screenState is -1 after loading until a state is queued, and then 0 to 7 as handled in
     * update.
     */
    public static int screenState;
    private int frameAccumulator;
    private boolean started;
    private boolean needsRefresh;
    /**
     * timeAccum and stepAccum grow together, so their difference is the time not yet simulated.
     */
    private static int timeAccum = 0;
    private static int stepAccum = 0;
    private static int stepMillis = 60;
    private static TweenAnimator slideX = new TweenAnimator();
    private static TweenAnimator slideY = new TweenAnimator();
    private static AnimationPlayer playerBodyA;
    private static AnimationPlayer playerBodyB;
    private static AnimationPlayer opponentBodyA;
    private static AnimationPlayer opponentBodyB;
    /**
     * phase selects the step that isFinished checks.
     */
    private int phase;
    public static boolean showCars = false;
    public static AnimationPlayer numberSprites[];
    private int subState;
    private static String titleText;
    /**
     * The timer counts milliseconds for the timed sub-states 2 and 3; 0 means none is running.
     */
    private int timer;
    private TweenAnimator scroll = new TweenAnimator();
    private static AnimationPlayer bigSprite;
    private int targetScore;
    private int shownScore;
    /**
     * scoreAccum holds the milliseconds spent in the count-up, which updateSubState turns into
     * shownScore.
     */
    private int scoreAccum;
    private boolean scoreDone;
    private AnimationPlayer panelImage[];
    private int margin;
    private String messageText;
    private static String resultLabels[];
    private static Vector disposables;

}
