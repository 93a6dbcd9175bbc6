/**
 * Runs the player's per-frame game logic and draws the player, a following partner sprite and
 * floating reward text. update handles death first and returns early while dead. Otherwise it
 * applies passive energy, input, strikes and attacks when no script wait (commandState 4) holds,
 * then moves the player and scans active and background actors to set contactFlags, touchedNpc,
 * target and targetRole. After that it runs contact damage, invulnerability, knockback and
 * script-zone triggers, undoes the move when blocked and opens interaction menus. The static
 * targetRole, hitCount, level and energy are shared class-wide: a target found in one update's
 * scan is only resolved in a later update, once the strike animation 32..35 finishes. render reads
 * deathTicks, invulnTimer and the text state that update and showText leave behind.
 */
public final class Player extends Actor {

    /**
     * Bit 1 means a kind-7 actor overlaps at margin 0, bit 2 means the player is blocked (overlap
     * at margin 1), and bit 4 means the hurt animation was started this update. All bits are
     * cleared on each live update before the actor scan.
     */
    private int contactFlags = 0; //碰撞标记
    /**
     * Stays true for as long as the player remains inside any zone, so each entry loads only one
     * command list. It is cleared only when no zone contains the player.
     */
    private boolean zoneTriggered = false; //是否已触发脚本区域事件
    private boolean inZone = false; //角色是否在触发区域内
    /**
     * Compared against SceneManager.frameCounter and starts at 0, so the first bonus comes once
     * the map clock passes 600.
     */
    private long lastBonusTick;    //上次自动加分的时刻
    /**
     * Set to the most recent blocking actor of kind below 9. update never resets it.
     */
    public static Actor lastTouched; //最后碰到的对象
    /**
     * Filled during the actor scans when a kind-5 actor with body action 8..23 overlaps at margin
     * 0, where the last match wins. It is consumed and nulled once the strike animation finishes,
     * and also nulled as soon as a walk animation starts.
     */
    public static Actor targetRole;  //要攻击的角色
    /**
     * Counts qualifying strikes toward the next level and is capped at 70. It returns to 0 each
     * time it equals hitLimit.
     */
    public static int hitCount = 0; //攻击次数计数器
    /**
     * Level 1 starts at 20. Reaching the limit raises level and sets the next limit: 45 at level
     * 2, 70 at level 3 and 4 from level 4 on.
     */
    public static int hitLimit = 20;//当前级别下最多攻击的次数
    public static int level = 1;    //游戏级别
    /**
     * Stored in world pixels (already shifted out of fixed point). render subtracts the camera
     * offset when it draws.
     */
    private int textX;              //要绘制的字符串的x坐标
    private int textY;              //要绘制的字符串的y坐标
    /**
     * Counts renders from 0. The text rises textTimer/2 pixels and hides once the counter passes
     * 20.
     */
    private int textTimer = 0;      //绘制文字所消耗的时间
    /**
     * Passed to GameEngine.drawNumber. update uses 0 for energy gains, 1 for hp losses and 2 for
     * hp gains.
     */
    private int textStyle = 0;      //文字样式
    private boolean textVisible = false;
    private String text;
    /**
     * Scratch values used to work out the change actually applied after clamping in addEnergy,
     * addMoney and addPower.
     */
    private static int prevEnergy = 0; //记录上次改变之前的值
    private static int prevMoney = 0;
    private static int prevPower = 0;
    public static int energy = 0;      //energy: each attack costs 5, +5 every 600 ticks
    /**
     * The upper clamp used by addEnergy. The attack cost is subtracted directly, but only after
     * checking energy >= 5, so energy cannot drop below 0 there.
     */
    public static int maxEnergy = 100;
    /**
     * Cleared at the start of each scan. When several kind-7 actors overlap, the last one scanned
     * is kept.
     */
    public static Actor touchedNpc;   //the kind-7 actor the player touches, null when none
    private boolean vulnerable = true; //false for the invulnerability window after a hit
    private int invulnTimer = 0;
    /**
     * Shifted left by 8 into the fixed-point velocity, so a speed of 2 adds 512, which is 2 pixels
     * per update.
     */
    public static int speed = 0;      //agility: added to the walk velocity when an animation starts
    public static int luck = 0;
    /**
     * Recomputed on every live update from GameEngine.commandState, so a script wait takes effect
     * on the next frame.
     */
    private boolean controllable = true; //false while a script holds (walks, dialogs, waits)
    /**
     * Clamped to 0..999999 by addPower.
     */
    private int power = 0;

    /**
     * Forces facing 0 and re-applies the current body and effect actions with the flag true.
     */
    public final void playAll() {
        direction = 0;
        playAnim(bodySprite.action, true);
        effectSprite.setAction(effectSprite.action, true);
    }

    public final void update() {
        if (dead) {
            // Set on every dead update, so input stays locked for the whole death sequence.
            GameEngine.keysLocked = true;
            // Death plays animations 36..39 (36 plus direction). Only once that animation has
            // finished does deathTicks count up, and the state switch fires after deathTickLimit
            // further frames.
            if (bodySprite.finished(36, 39)) {
                deathTicks++;
                if (deathTicks >= deathTickLimit) {
                    // The script list is ended before scene 47 is set, in that order.
                    onDeath();
                    GameEngine.setScene(47);
                }
            }
            // deathTicks stays 0 until the death animation finishes, so this restarts the death
            // animation every frame until then.
            if (deathTicks == 0) {
                playAnim(36 + direction, false);
            }
            return;
        }

        // Once the hero effect (actions 1..3) is no longer running, the effect slot drops to
        // action 0. A script waiting on that effect in commandState 4 then resumes with state 3.
        if (effectSprite.notRunning(1, 3)) {
            effectSprite.setAction(0, false);
            if (GameEngine.waitingForHeroEffect && GameEngine.commandState == 4) {
                GameEngine.waitingForHeroEffect = false;
                GameEngine.setCommandState(3);
            }
        }

        // A passive bonus of 5 energy every 600 ticks of the map clock (SceneManager.frameCounter,
        // which setScene does not reset). lastBonusTick moves forward by the full elapsed gap, so
        // missed intervals are not paid out twice.
        if (SceneManager.frameCounter - lastBonusTick > 600) {
            // The test is strictly greater than 600, so a bonus needs a gap of at least 601 ticks.
            // Setting lastBonusTick to the current tick means one update pays at most 5, however
            // large the gap was.
            lastBonusTick = SceneManager.frameCounter;
            addEnergy(5);
        }
        controllable = GameEngine.commandState != 4;
        if (!GameEngine.paused && controllable) {
            // When animation 120..123 has finished, it chains into 124 plus the facing direction.
            if (bodySprite.finished(120, 123)) {
                playAnim(124 + direction, true);
            }
            // A strike is resolved only after the strike animation 32..35 has finished. targetRole
            // is then nulled whatever the outcome, so one strike scores once.
            if (targetRole != null && bodySprite.finished(32, 35)) {
                // A target in action 8 does not count toward hitCount. Instead it sets the script
                // variable "pangzi", plays 16+direction and sets the shared Actor.actionOffset to
                // 8, which shifts every later stand and walk animation chosen in update.
                if (targetRole.bodySprite.action == 8) {
                    GameEngine.updateVariable("pangzi", 1, "");
                    playAnim(16 + direction, true);
                    actionOffset = 8;
                } else if (isTargetable()) {
                    int targetAction = targetRole.bodySprite.action;
                    // The cap keeps hitCount at most 70, the highest limit used.
                    if (hitCount >= 70) {
                        hitCount = 70;
                    } else {
                        hitCount++;
                    }
                    // Example: at level 1 the 20th qualifying strike makes level 2, sets hitLimit
                    // to 45 and resets hitCount. At level 3, reaching 70 makes level 4 with a
                    // limit of 4.
                    if (hitCount == hitLimit) {
                        ++level;
                        if (level >= 4) {
                            hitLimit = 4;
                        }
                        hitLimit = level == 1 ? 20 : (level == 2 ? 45 : (level == 3 ? 70 : hitLimit));
                        hitCount = 0;
                    }
                    //根据目标类型随机给出奖励或惩罚
                    int rand = Math.abs(random.nextInt() % 100);
                    // Switches on the action captured before targetRole is touched. An action with
                    // no case, such as 21 (targetable at level 4), still counted above but gives
                    // no effect.
                    switch (targetAction) {
                        case 9: //(9,10)类别的角色共享一组逻辑
                        case 10: {
                            // Roughly a third each: 0..32 gives +10 energy, 33..65 costs 1 hp, and
                            // 66..99 plays 36+direction. 36..39 is the range the death sequence
                            // uses, and it also blocks turning and walking while it runs.
                            if (rand < 33) {
                                addEnergy(10);
                                showText("+10", posX, posY, 0);
                            } else if (rand < 66) {
                                // The hp > 1 guard keeps a 1-point loss from reaching 0 hp. The
                                // "-1" text is shown even when no hp was taken.
                                if (hp > 1) {
                                    adjustHp(-1);
                                }
                                showText("-1", posX, posY, 1);
                            } else if (rand < 100) {
                                playAnim(36 + direction, true);
                            }
                            break;
                        }

                        case 11:
                        case 12: {
                            // 0..49 gives +5 energy and 50..99 gives +2 hp.
                            if (rand < 50) {
                                addEnergy(5);
                                showText("+5", posX, posY, 0);
                            } else if (rand < 100) {
                                adjustHp(2);
                                showText("+2", posX, posY, 2);
                            }
                            break;
                        }


                        case 13: {
                            // Four equal bands of 25: +20 energy, -1 hp (guarded at 1), +2 hp, or
                            // the 36..39 animation.
                            if (rand < 25) {
                                addEnergy(20);
                                showText("+20", posX, posY, 0);
                            } else if (rand < 50) {
                                if (hp > 1) {
                                    adjustHp(-1);
                                }
                                showText("-1", posX, posY, 1);
                            } else if (rand < 75) {
                                adjustHp(2);
                                showText("+2", posX, posY, 2);
                            } else if (rand < 100) {
                                playAnim(36 + direction, true);
                            }
                            break;
                        }


                        case 14: //group2   (14,15)类别的角色共享一组逻辑
                        case 15: {
                            if (rand < 0) {
                                addEnergy(5);
                                showText("+5", posX, posY, 0);
                                break;
                            } else if (rand < 50) {
                                // Losses are floored at 1 hp by setting hp directly instead of
                                // going through adjustHp. For example, 3 hp ends at 1 and 6 hp
                                // ends at 2.
                                if (hp <= 4) {
                                    hp = 1;
                                } else {
                                    adjustHp(-4);
                                }
                                showText("-4", posX, posY, 1);
                            } else if (rand < 100) {
                                adjustHp(8);
                                showText("+8", posX, posY, 2);
                            }
                            break;
                        }

                        case 16: //group3  (16,17)类别的角色共享一组逻辑
                        case 17: {
                            // 0..49 gives +40 energy and 50..99 plays the 36..39 animation.
                            if (rand < 50) {
                                addEnergy(40);
                                showText("+40", posX, posY, 0);
                            } else if (rand < 100) {
                                playAnim(36 + direction, true);
                            }
                            break;
                        }


                        case 18: {
                            if (rand < 0) {
                                addEnergy(5);
                                showText("+5", posX, posY, 0);
                            } else if (rand < 33) {
                                if (hp > 1) {
                                    adjustHp(-1);
                                }
                                showText("-1", posX, posY, 1);
                            } else if (rand < 66) {
                                adjustHp(4);
                                showText("+4", posX, posY, 2);
                            } else if (rand < 100) {
                                playAnim(36 + direction, true);
                            }
                            break;
                        }

                        case 19: {
                            // Bands are 33, 16, 19 and 32 values wide: +25 energy, -4 hp (floored
                            // at 1), +4 hp, or the 36..39 animation.
                            if (rand < 33) {
                                addEnergy(25);
                                showText("+25", posX, posY, 0);
                            } else if (rand < 49) {
                                if (hp <= 4) {
                                    hp = 1;
                                } else {
                                    adjustHp(-4);
                                }
                                showText("-4", posX, posY, 1);
                            } else if (rand < 68) {
                                adjustHp(4);
                                showText("+4", posX, posY, 2);
                            } else if (rand < 100) {
                                playAnim(36 + direction, true);
                            }
                            break;
                        }

                        case 20: {
                            // Bands are 16, 33, 34 and 17 values wide: +30 energy, -6 hp (floored
                            // at 1), +6 hp, or the 36..39 animation.
                            if (rand < 16) {
                                addEnergy(30);
                                showText("+30", posX, posY, 0);
                            } else if (rand < 49) {
                                if (hp <= 6) {
                                    hp = 1;
                                } else {
                                    adjustHp(-6);
                                }
                                showText("-6", posX, posY, 1);
                            } else if (rand < 83) {
                                adjustHp(6);
                                showText("+6", posX, posY, 2);
                            } else if (rand < 100) {
                                playAnim(36 + direction, true);
                            }
                            break;
                        }

                        case 22: {
                            // Same bands as case 19 (33, 16, 19, 32), with a 2-point hp loss or
                            // gain.
                            if (rand < 33) {
                                addEnergy(25);
                                showText("+25", posX, posY, 0);
                            } else if (rand < 49) {
                                if (hp <= 2) {
                                    hp = 1;
                                } else {
                                    adjustHp(-2);
                                }
                                showText("-2", posX, posY, 1);
                            } else if (rand < 68) {
                                adjustHp(2);
                                showText("+2", posX, posY, 2);
                            } else if (rand < 100) {
                                playAnim(36 + direction, true);
                            }
                            break;
                        }

                        case 23: {
                            // Bands are 16, 33, 19 and 32 values wide: +30 energy, -3 hp (floored
                            // at 1), +3 hp, or the 36..39 animation.
                            if (rand < 16) {
                                addEnergy(30);
                                showText("+30", posX, posY, 0);
                            } else if (rand < 49) {
                                if (hp <= 3) {
                                    hp = 1;
                                } else {
                                    adjustHp(-3);
                                }
                                showText("-3", posX, posY, 1);
                            } else if (rand < 68) {
                                adjustHp(3);
                                showText("+3", posX, posY, 2);
                            } else if (rand < 100) {
                                playAnim(36 + direction, true);
                            }
                            break;
                        }
                    }
                }
                targetRole = null;
            }

            // 方向键输入检测
            if ((GameEngine.keyState & 0xf) != 0) {
                // Turning and walking are allowed only when no attack/special (40..127), hurt
                // (24..27), strike (32..35), 16..19 or 36..39 animation is running.
                if (bodySprite.notRunning(40, 127) && bodySprite.notRunning(24, 27) && bodySprite.notRunning(32, 35) && bodySprite.notRunning(16, 19) && bodySprite.notRunning(36, 39)) {
                    // Checked in the order 8, 4, 1, 2, giving facings 0, 1, 2, 3. When several
                    // direction keys are held, the first in this order wins.
                    if (GameEngine.isKeyHeld(8)) {
                        if (direction != 0) {
                            // partnerSliding restarts the partner's slide in render.
                            partnerSliding = true;
                        }
                        direction = 0;
                    } else if (GameEngine.isKeyHeld(4)) {
                        if (direction != 1) {
                            partnerSliding = true;
                        }
                        direction = 1;
                    } else if (GameEngine.isKeyHeld(1)) {
                        if (direction != 2) {
                            partnerSliding = true;
                        }
                        direction = 2;
                    } else if (GameEngine.isKeyHeld(2)) {
                        if (direction != 3) {
                            partnerSliding = true;
                        }
                        direction = 3;
                    }
                    // 切换为行走动作
                    playAnim(walkAnimBase + direction + Actor.actionOffset, false);
                    if (targetRole != null) {
                        targetRole = null;
                    }
                } else // 攻击动作停在最后一帧
                if ((bodySprite.inRange(40 + Actor.weaponOffset + Actor.weaponLevelOffset, 43 + Actor.weaponOffset + Actor.weaponLevelOffset)) && bodySprite.step == bodySprite.data.actionStepCounts[bodySprite.action] - 1) {
                    bodySprite.frameTime = bodySprite.data.actionSteps[bodySprite.action][(bodySprite.step << 1) + 1];
                }
            } // 没有方向键时恢复站立动作

            else if (bodySprite.notRunning(8, 127)) {
                playAnim(0 + direction + Actor.actionOffset, true);
            }
            // Key 256 attacks only from the stand/walk range 0..lastWalkAnim, and not while a
            // touched NPC's prompt is in 4..5. In that case the same key is used for talking
            // instead.
            if ((GameEngine.isKeyPressed(256) || GameEngine.isKeyHeld(256)) && (touchedNpc == null || touchedNpc.promptSprite == null || !touchedNpc.promptSprite.inRange(4, 5)) && bodySprite.inRange(0, lastWalkAnim)) {
                // Each attack costs 5 energy. With less than 5 energy, nothing happens.
                if (energy >= 5) {
                    energy -= 5;
                    // The attack animation index combines facing with both weapon offsets.
                    playAnim(40 + direction + Actor.weaponOffset + Actor.weaponLevelOffset, false);
                }
            }
        }

        // In engine state 40, a script waits for an actor's action. A wait on actor type 0 id 0
        // completes at once, and any other actor completes when its body finishes waitAction. Both
        // paths resume commandState 3 and clear the wait.
        if (GameEngine.state == 40 && !dead && GameEngine.waitActor != null) {
            if (GameEngine.waitActor.type == 0 && GameEngine.waitActor.id == 0) {
                if (GameEngine.waitingForAction) {
                    GameEngine.setCommandState(3);
                    GameEngine.waitingForAction = false;
                    GameEngine.waitActor = null;
                    GameEngine.waitAction = 0;
                }
            } else if (GameEngine.waitActor.bodySprite.finished(GameEngine.waitAction, GameEngine.waitAction) && GameEngine.waitingForAction) {
                GameEngine.setCommandState(3);
                GameEngine.waitingForAction = false;
                GameEngine.waitActor = null;
                GameEngine.waitAction = 0;
            }
        }

        // 碰撞检测等
        if (speedBonusPendingX) {
            if (velX > 0) {
                velX += speed << 8;
                speedBonusPendingX = false;
            } else if (velX < 0) {
                velX -= speed << 8;
                speedBonusPendingX = false;
            }
        }
        if (speedBonusPendingY) {
            if (this.velY > 0) {
                this.velY += speed << 8;
                speedBonusPendingY = false;
            } else if (this.velY < 0) {
                this.velY -= speed << 8;
                speedBonusPendingY = false;
            }
        }
        // The velocity is copied so that the same displacement can be subtracted at the end of
        // update if the scan finds the player blocked.
        int moveX = velX;
        int moveY = this.velY;
        if (canMove(moveX, moveY)) {
            posX += moveX;
            posY += moveY;
        }
        // dead is recomputed after moving. A player found dead here enters the death branch on the
        // next update.
        dead = isDead();
        // Clearing deathTicks here assumes a live player. A dead player returns early above and
        // never reaches this line.
        deathTicks = 0;
        // Per-frame contact state is cleared before the scan rebuilds it.
        contactFlags = 0;
        touchedNpc = null;
        target = null;
        for (int i = 0; i < SceneManager.activeCount; ++i) {
            // Only living, active, on-screen actors other than the player take part.
            if (!SceneManager.activeActors[i].dead && SceneManager.activeActors[i].isActive() && this != SceneManager.activeActors[i] && SceneManager.activeActors[i].isOnScreen()) {
                Actor other = SceneManager.activeActors[i];
                //这里让每个对象各自处理与主角的接触
                if (overlapsWithin(other, 0)) {
                    // A kind-7 actor's prompt moves 0..3 to 4 when overlapping at margin 1, and
                    // from a finished 4 to 5 on contact. continue then skips blocking, strike and
                    // damage checks for it.
                    if (other.type == 7) { // 类型7：可交互的对象
                        if (other.promptSprite != null && other.promptSprite.finished(4, 4)) {
                            other.promptSprite.setAction(5, false);
                        }
                        contactFlags |= 1;
                        touchedNpc = other;
                        if (overlapsWithin(other, 1)) {
                            if (other.promptSprite != null && other.promptSprite.inRange(0, 3)) {
                                other.promptSprite.setAction(4, false);
                            }
                            contactFlags |= 2;
                            target = other;
                            continue;
                        }
                    }
                } else if (other.promptSprite != null) {
                    other.promptSprite.setAction(other.promptIdleAction, true);
                }
                if (other.bodySprite.action >= 8 && other.bodySprite.action <= 23 && other.type == 5 && overlapsWithin(other, 0)) //类型5：可被攻击的对象
                {
                    targetRole = other;
                }
                // Actors of kind below 9 that overlap at margin 1 block the player and become
                // target.
                if (other.type < 9 && overlapsWithin(other, 1)) {
                    contactFlags |= 2;
                    target = other;
                    lastTouched = other;
                    // A pending step moves the blocker one pixel back against the player's facing
                    // direction, once.
                    if (target.pushBlocked) {
                        if (SceneManager.player.direction == 0) {
                            target.posY -= 256;
                            target.direction = 0;
                        } else if (SceneManager.player.direction == 1) {
                            target.posY += 256;
                            target.direction = 1;
                        } else if (SceneManager.player.direction == 2) {
                            target.posX += 256;
                            target.direction = 2;
                        } else if (SceneManager.player.direction == 3) {
                            target.posX -= 256;
                            target.direction = 3;
                        }
                        target.pushBlocked = false;
                    }
                    // A pushable blocker in the variant range is shifted one pixel, then tested
                    // with canMove. If it cannot move, it stops being pushable and is shifted
                    // back.
                    if (target.type == 5 && target.id >= minBlockId && target.id <= maxBlockId && target.pushable) {
                        // dx and dy are a one-unit direction opposite to the shift, passed to the
                        // blocker's canMove.
                        int dx = 0;
                        int dy = 0;
                        if (SceneManager.player.direction == 0) {
                            target.posY += 256;
                            dy = -1;
                            target.direction = 0;
                        } else if (SceneManager.player.direction == 1) {
                            target.posY -= 256;
                            dy = 1;
                            target.direction = 1;
                        } else if (SceneManager.player.direction == 2) {
                            target.posX -= 256;
                            dx = 1;
                            target.direction = 2;
                        } else if (SceneManager.player.direction == 3) {
                            target.posX += 256;
                            dx = -1;
                            target.direction = 3;
                        }
                        if (!other.canMove(dx, dy)) {
                            // Once a blocker fails to move, it is no longer pushable, so later
                            // frames skip this shove.
                            target.pushable = false;
                            if (SceneManager.player.direction == 0) {
                                target.posY -= 512;
                            } else if (SceneManager.player.direction == 1) {
                                target.posY += 256;
                            } else if (SceneManager.player.direction == 2) {
                                target.posX += 256;
                            } else if (SceneManager.player.direction == 3) {
                                target.posX -= 512;
                            }
                        }
                    }
                    // Touching a kind-3 blocker locks the keys.
                    if (target.type == 3) {
                        GameEngine.keysLocked = true;
                    }
                } else {
                    pushable = true;
                }
                // Kinds 9..25 deal contact damage unless the player is already in the hurt
                // animation 24..27. A hit needs a new attacker frame (lastContactStep) and a
                // vulnerable player.
                if (bodySprite.notRunning(24, 27) && other.type >= 9) {
                    if (other.type <= 25) {
                        // lastContactStep limits damage to one hit per attacker animation step,
                        // and vulnerable limits it to one hit per invulnerability window.
                        if (other.lastContactStep != other.bodySprite.step && overlaps(other) && vulnerable) {
                            vulnerable = false;
                            System.out.println("role is attacked..");
                            other.lastContactStep = other.bodySprite.step;
                            // Damage is attack minus defense with a floor of 1. For example,
                            // attack 7 against defense 10 deals 1, and attack 12 against defense 5
                            // deals 7.
                            if ((lastDamage = other.attack - defense) <= 0) {
                                lastDamage = 1;
                            }
                            adjustHp(-lastDamage);
                            // Death is checked immediately so a fatal hit starts the death branch
                            // on the next update.
                            dead = isDead();
                            deathTicks = 0;
                            if (bodySprite.notRunning(24, 27)) {
                                contactFlags |= 4;
                                playAnim(24 + direction, true);
                            }
                            // Starts the knockback sequence handled after the scans.
                            knockedBack = true;
                        }
                    }
                }
            }
        }
        // Background actors can only become strike targets. They never block or damage.
        for (int i = 0; i < SceneManager.backgroundCount; ++i) {
            if (!SceneManager.backgroundActors[i].dead && SceneManager.backgroundActors[i].isActive() && this != SceneManager.backgroundActors[i] && SceneManager.backgroundActors[i].isOnScreen()) {
                Actor other = SceneManager.backgroundActors[i];
                if (other.bodySprite.action >= 8 && other.bodySprite.action <= 23 && other.type == 5 && overlapsWithin(other, 0)) { //类型5：可被攻击的对象
                    targetRole = other;
                }
            }
        }

        if (!vulnerable) {
            // The invulnerability window lasts 32 updates: the timer counts 0..31 and then
            // vulnerability returns. render flickers on odd timer values.
            if (invulnTimer > 30) {
                vulnerable = true;
                invulnTimer = 0;
            } else {
                invulnTimer++;
            }
        }
        if (knockedBack) {
            // moveCounter counts updates since the hit. The knock vector is rebuilt on each update
            // from the current facing.
            moveCounter++;
            knockX = 0;
            knockY = 0;
            knockDir = direction;
            // Knockback is one moveStepTable[0] step against the current facing: facing 0 (+y)
            // is knocked up and facing 3 (+x) to the left.
            switch (direction) {
                case 0: {
                    knockY = -moveStepTable[0];
                    break;
                }
                case 1: {
                    knockY = moveStepTable[0];
                    break;
                }
                case 2: {
                    knockX = moveStepTable[0];
                    break;
                }
                case 3: {
                    knockX = -moveStepTable[0];
                }
            }
            // The knockback move starts on the 7th update after the hit and repeats each update
            // until moveLevel 1 ends it once the hurt animation is over. If the player is
            // blocked, the move is undone.
            if (moveCounter >= 7) {
                savedDirection = direction;
                direction = knockDir;
                if (canMove(knockX, knockY)) {
                    posX += knockX;
                    posY += knockY;
                }
                direction = savedDirection;
                if ((contactFlags & 2) != 0) {
                    posX -= knockX;
                    posY -= knockY;
                }
                if (moveLevel == 1 && bodySprite.notRunning(24, 27)) {
                    knockedBack = false;
                    moveCounter = 0;
                }
            }
        }

        //若角色进入排程表中所定义的区域就会触发事件
        if (SceneManager.scriptMap != null) {
            inZone = false;
            for (int i = 0; i < SceneManager.scriptMap.length; ++i) {
                // The first test keeps only zones near the camera: the allowed x distance is the
                // zone width when the zone starts left of cameraX and 240 (screen width)
                // otherwise, and the y distance is the zone height or 320 in the same way.
                rangeW = SceneManager.scriptMap[i][0] < SceneManager.cameraX ? (int) SceneManager.scriptMap[i][2] : 240;
                rangeH = SceneManager.scriptMap[i][1] < SceneManager.cameraY ? (int) SceneManager.scriptMap[i][3] : 320;
                boolean nearCamera = (Math.abs(SceneManager.cameraX - SceneManager.scriptMap[i][0]) <= rangeW
                        && Math.abs(SceneManager.cameraY - SceneManager.scriptMap[i][1]) <= rangeH);
                if (nearCamera) {
                    // The player's hitbox edge is compared with the zone corner. The allowed gap
                    // is the player's hitbox width when the player starts before the zone and the
                    // zone width otherwise, which tests whether the two spans overlap. Example:
                    // zone x 100 width 50 matches hitbox left 80 with width 24 (gap 20), but not
                    // left 160 (gap 60).
                    boolean beforeZoneX = (posX >> 8) + hitBox[0] < SceneManager.scriptMap[i][0];
                    boolean beforeZoneY = (posY >> 8) + hitBox[1] < SceneManager.scriptMap[i][1];
                    rangeW = beforeZoneX ? (hitBox[2] - hitBox[0]) : (int) SceneManager.scriptMap[i][2]; //节点3是区域的宽
                    rangeH = beforeZoneY ? (hitBox[3] - hitBox[1]) : (int) SceneManager.scriptMap[i][3]; //节点4是区域的高
                    boolean nearX = Math.abs(SceneManager.scriptMap[i][0] - ((posX >> 8) + hitBox[0])) <= rangeW;
                    boolean nearY = Math.abs(SceneManager.scriptMap[i][1] - ((posY >> 8) + hitBox[1])) <= rangeH;

                    if (nearX && nearY) {
                        inZone = true;
                        // Only the first matching zone loads its command list, and the loop stops
                        // there. Later updates inside a zone do nothing further.
                        if (!zoneTriggered) {
                            GameEngine.loadCommandList(SceneManager.scriptMap[i][4]);
                            zoneTriggered = true;
                            break;
                        }
                    }
                }
            }
            // Leaving every zone re-arms the trigger and marks the camera dirty.
            if (!inZone) {
                zoneTriggered = false;
                SceneManager.cameraDirty = true;
            }
        }//...end of if scriptMap != null


        // A blocked player returns to the position from before this update's velocity step.
        if ((contactFlags & 2) != 0) {
            posX -= moveX;
            posY -= moveY;
        }
        if ((contactFlags & 1) != 0) {
            // Mask 4352 includes the attack key bit 256. Talking needs the player in the
            // stand/walk range and the NPC prompt at action 5. The NPC's body action picks the
            // menu: 0..2 gives menu 2, 14 gives menu 7, and anything else gives menu 1. All three
            // open scene 8.
            if (GameEngine.isKeyPressed(4352) && bodySprite.inRange(0, lastWalkAnim) && touchedNpc != null && touchedNpc.promptSprite != null && touchedNpc.promptSprite.inRange(5, 5)) {
                if (touchedNpc.bodySprite.action >= 0 && touchedNpc.bodySprite.action <= 2) {
                    GameEngine.menuType = 2;
                    GameEngine.menuCursor = 0;
                    GameEngine.setScene(8);
                    return;
                }
                if (touchedNpc.bodySprite.action == 14) {
                    GameEngine.menuType = 7;
                    GameEngine.menuCursor = 0;
                    GameEngine.setScene(8);
                    return;
                }
                GameEngine.menuType = 1;
                GameEngine.menuCursor = 0;
                GameEngine.setScene(8);
            }
        }
    }


    /**
     * fixedX and fixedY are fixed-point positions. The text is placed 8 pixels left of and 30
     * pixels above the player.
     */
    private void showText(String s, int fixedX, int fixedY, int style) {
        text = s;           //字符串内容
        textVisible = true; //允许绘制字符串
        textStyle = style; //添加选项
        textX = (fixedX >> 8) - 8;
        textY = (fixedY >> 8) - 30;
        // A new call replaces any text still showing and restarts its rise.
        textTimer = 0; //在字符串上停驻的时间
    }

    /**
     * 绘制主角
     */
    final void render(int offsetX, int offsetY) {
        // Skipping odd deathTicks makes the player blink during the death countdown.
        if (deathTicks % 2 == 1) {
            return;
        }
        // The blink is suppressed while knockedBack, so the player stays visible during knockback.
        if (invulnTimer % 2 == 1 && !knockedBack) {
            return;
        }

        // Fixed-point position shifted to pixels, minus the camera offset.
        drawX = (posX >> 8) - offsetX;
        drawY = (posY >> 8) - offsetY;

        bodySprite.draw(SceneManager.animImages, drawX, drawY);
        if (effectSprite.inRange(1, 3)) {
            effectSprite.draw(SceneManager.animImages, drawX, drawY);
        }
        /***绘制阴影****/
        if (partnerSprite != null && partnerEnabled) {
            int x = 0;
            int y = 0;
            if (direction == 0) {
                x = drawX;
                y = drawY - partnerOffsetsDown[partnerSlideStep];
                // The partner slides through its offset table once per turn, then rests at index 0,
                // which is set to the final offset.
                if (partnerSlideStep < partnerOffsetsDown.length - 1 && partnerSliding) {
                    ++partnerSlideStep;
                } else {
                    partnerSlideStep = 0;
                    partnerOffsetsDown[partnerSlideStep] = partnerOffsetsDown[partnerOffsetsDown.length - 1];
                    partnerSliding = false;
                }
            } else if (direction == 1) {
                x = drawX;
                y = drawY + partnerOffsetsUp[partnerSlideStep];
                if (partnerSlideStep < partnerOffsetsUp.length - 1 && partnerSliding) {
                    ++partnerSlideStep;
                } else {
                    partnerSlideStep = 0;
                    partnerOffsetsUp[partnerSlideStep] = partnerOffsetsUp[partnerOffsetsUp.length - 1];
                    partnerSliding = false;
                }
            } else if (direction == 2) {
                x = drawX + partnerOffsetsLeft[partnerSlideStep];
                y = drawY;
                if (partnerSlideStep < partnerOffsetsLeft.length - 1 && partnerSliding) {
                    ++partnerSlideStep;
                } else {
                    partnerSlideStep = 0;
                    partnerOffsetsLeft[partnerSlideStep] = partnerOffsetsLeft[partnerOffsetsUp.length - 1];
                    partnerSliding = false;
                }
            } else if (direction == 3) {
                x = drawX - partnerOffsetsRight[partnerSlideStep];
                y = drawY;
                if (partnerSlideStep < partnerOffsetsRight.length - 1 && partnerSliding) {
                    ++partnerSlideStep;
                } else {
                    partnerSlideStep = 0;
                    partnerOffsetsRight[partnerSlideStep] = partnerOffsetsRight[partnerOffsetsUp.length - 1];
                    partnerSliding = false;
                }
            }
            partnerSprite.draw(SceneManager.animImages, x, y);
            // Resets the partner sprite to partnerId after each draw.
            partnerSprite.setAction(partnerId, false);
        }

        drawHitEffects(offsetX, offsetY);
        // The clip and view offsets go back to the full 240x320 screen before the text, which is
        // placed by subtracting the camera offset itself.
        GameEngine.graphics.setClip(0, 0, 240, 320);
        GameEngine.viewX = 0;
        GameEngine.viewY = 0;
        if (textVisible) {
            // The text is drawn for 21 renders (timer 0..20) and rises at most 10 pixels.
            GameEngine.drawNumber(text, textX - offsetX, textY - offsetY - textTimer / 2, 1, textStyle);
            if (++textTimer > 20) {
                textVisible = false;
                textTimer = 0;
            }
        }
    }

    /**
     * The energy is clamped to 0..maxEnergy. The method returns the change actually applied, which
     * can be smaller than delta; for example, 98 plus 5 with a max of 100 returns 2.
     */
    private static int addEnergy(int delta) {
        prevEnergy = energy;
        // The lower clamp makes losses partial too. For example, energy 3 minus 5 gives 0 and
        // returns -3.
        if ((energy += delta) < 0) {
            energy = 0;
        }
        if (energy > maxEnergy) {
            energy = maxEnergy;
        }

        return energy - prevEnergy;
    }


    /**
     * Money is clamped to 0..999999 and the call returns the change applied. For example, 999990
     * plus 20 stores 999999 and returns 9.
     */
    final int addMoney(int delta) {
        prevMoney = money;
        money += delta;
        if (money < 0) {
            money = 0;
        }
        if (money > 999999) {
            money = 999999;
        }
        return money - prevMoney;
    }


    /**
     * The rewards of a defeated enemy: gold, a heart (hp) and, from bosses, a raised hp cap. Each
     * returns the value shown in the reward message.
     */
    final int gainMoney(int delta) {
        return addMoney(delta);
    }

    final int gainHp(int delta) {
        return adjustHp(delta);
    }

    final int gainHpCap(int delta) {
        return adjustMaxHp(delta);
    }

    /**
     * Runs once when the death countdown ends, before the banner: the running script list is
     * ended so that it cannot change the scene during the banner and the return to the menu.
     */
    private void onDeath() {
        GameEngine.setCommandState(5);
    }

    /**
     * Script command 82: items go into or out of the bag, skills 1 and 2 are learned or lost.
     */
    final void addItem(int id) {
        // Adding passes the item id to changeItem, while removing passes a bag slot index found by
        // search.
        GameEngine.changeItem(0, id, 1);
    }

    final void removeItem(int id) {
        // Only the first slot holding id is removed. An id not in the bag changes nothing.
        for (int slot = 0; slot < GameEngine.bagItems.length; ++slot) {
            if (GameEngine.bagItems[slot] == id) {
                GameEngine.changeItem(1, slot, 1);
                return;
            }
        }
    }

    final void addSkill(int id) {
        // Ids other than 1 and 2 are ignored, here and in removeSkill.
        if (id == 1) {
            firstAbility = true;
        } else if (id == 2) {
            secondAbility = true;
        }
    }

    final void removeSkill(int id) {
        if (id == 1) {
            firstAbility = false;
        } else if (id == 2) {
            secondAbility = false;
        }
    }

    /**
     * Same clamp and return rule as addMoney, applied to power.
     */
    final int addPower(int delta) {
        prevPower = power;
        power += delta;
        if (power < 0) {
            power = 0;
        }
        if (power > 999999) {
            power = 999999;
        }
        return power - prevPower;
    }

    public static boolean isTargetable() {
        // Reads targetRole without a null check, so callers must ensure it is set, as update does.
        int targetAction = targetRole.bodySprite.action;
        boolean canTarget = false;

        // Each level widens the set of target actions that count. Any level other than 1 to 4
        // matches no case and yields false.
        switch (level) {
            case 1:  // 攻击类型等于0x08-0x0C,0x12 返回真
                canTarget = (targetAction >= 8 && targetAction <= 12) || targetAction == 18;
                break;

            case 2:   // 攻击类型等于0x08-0x0C  或者 0x12-0x13 或0x16-0x17  返回真
                canTarget = (targetAction >= 8 && targetAction <= 12) ||
                        (targetAction >= 18 && targetAction <= 19) ||
                        (targetAction >= 22 && targetAction <= 23);
                break;

            case 3:  //攻击类型等于0x08-0x0D  或者 0x10-0x13 或0x16-0x17  返回真
                canTarget = (targetAction >= 8 && targetAction <= 13) ||
                        (targetAction >= 16 && targetAction <= 19) ||
                        (targetAction >= 22 && targetAction <= 23);
                break;

            case 4:
                canTarget = true;
                break;
        }

        return canTarget;
    }
}
