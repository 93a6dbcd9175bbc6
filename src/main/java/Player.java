public final class Player extends Actor {

    private int contactFlags = 0; //碰撞标记
    private boolean zoneTriggered = false; //是否已触发脚本区域事件
    private boolean inZone = false; //角色是否在触发区域内
    private long lastHintTick;    //上次自动加分的时刻
    public static Actor lastTouched; //最后碰到的对象
    public static Actor targetRole;  //要攻击的角色
    public static int hitCount = 0; //攻击次数计数器
    public static int hitLimit = 20;//当前级别下最多攻击的次数
    public static int level = 1;    //游戏级别
    private int textX;              //要绘制的字符串的x坐标
    private int textY;              //要绘制的字符串的y坐标
    private int textTimer = 0;      //绘制文字所消耗的时间
    private int textStyle = 0;      //文字样式
    private boolean textVisible = false;
    private String text;
    private static int prevScore = 0; //记录上次改变之前的值
    private static int prevMoney = 0;
    private static int prevPower = 0;

    public final void reset() {
        direction = 0;
        setAnimation(anim.action, true);
        effectAnim.setAction(effectAnim.action, true);
    }

    public final void update() {
        if (isDead) {
            GameCanvas.touchFlag = true;
            // Death plays animations 36..39 (36 plus direction). Only once that animation has
            // finished does deathTimer count up, and the state switch fires after deathDelay
            // further frames.
            if (anim.hasFinished(36, 39)) {
                deathTimer++;
                if (deathTimer >= deathDelay) {
                    onDeath();
                    GameCanvas.setState(47);
                }
            }
            // deathTimer stays 0 until the death animation finishes, so this restarts the death
            // animation every frame until then.
            if (deathTimer == 0) {
                setAnimation(36 + direction, false);
            }
            return;
        }

        if (effectAnim.isOutside(1, 3)) {
            effectAnim.setAction(0, false);
            if (GameCanvas.dialogPending && GameCanvas.dialogStep == 4) {
                GameCanvas.dialogPending = false;
                GameCanvas.endDialog(3);
            }
        }

        // A passive bonus of 5 score every 600 ticks. lastHintTick moves forward by the full
        // elapsed gap, so missed intervals are not paid out twice.
        if (GameCanvas.tick - lastHintTick > 600) {
            lastHintTick = GameCanvas.tick;
            addScore(5);
        }
        if (!paused && controllable) {
            if (anim.hasFinished(120, 123)) {
                setAnimation(124 + direction, true);
            }
            // The reward roll runs only when the strike animation (32..35) has finished and a
            // target was picked up by the overlap scans in the previous update.
            if (targetRole != null && anim.hasFinished(32, 35)) {
                if (targetRole.anim.action == 8) {
                    GameCanvas.showDialog("pangzi", 1, "");
                    setAnimation(16 + direction, true);
                    formOffset = 8;
                } else if (isTargetable()) {
                    int attackType = targetRole.anim.action;
                    Player me = this;
                    // hitCount is held at 70 or below, so the check below can only match a limit
                    // of 70 or less.
                    if (hitCount >= 70) {
                        hitCount = 70;
                    } else {
                        hitCount++;
                    }
                    int n = hitCount;
                    // Reaching the limit advances the level and resets the counter. The limits are
                    // 20 for level 1, 45 for level 2 and 70 for level 3. From level 4 on, the
                    // limit is 4.
                    if (n == hitLimit) {
                        ++level;
                        if (level >= 4) {
                            hitLimit = 4;
                        }
                        int n2 = level;
                        hitLimit = n2 == 1 ? 20 : (n2 == 2 ? 45 : (n2 == 3 ? 70 : hitLimit));
                        hitCount = 0;
                    }
                    //根据目标类型随机给出奖励或惩罚
                    int rand = Math.abs(random.nextInt() % 100);
                    switch (attackType) {
                        case 9: //(9,10)类别的角色共享一组逻辑
                        case 10: {
                            if (rand < 33) {
                                addScore(10);
                                me.showText("+10", me.posX, me.posY, 0);
                            } else if (rand < 66) {
                                // The hp penalty never takes hp below 1. The text is shown even
                                // when no hp is removed.
                                if (me.hp > 1) {
                                    me.changeHp(-1);
                                }
                                me.showText("-1", me.posX, me.posY, 1);
                            } else if (rand < 100) {
                                me.setAnimation(36 + me.direction, true);
                            }
                            break;
                        }

                        case 11:
                        case 12: {
                            if (rand < 50) {
                                addScore(5);
                                me.showText("+5", me.posX, me.posY, 0);
                            } else if (rand < 100) {
                                me.changeHp(2);
                                me.showText("+2", me.posX, me.posY, 2);
                            }
                            break;
                        }


                        case 13: {
                            if (rand < 25) {
                                addScore(20);
                                me.showText("+20", me.posX, me.posY, 0);
                            } else if (rand < 50) {
                                if (me.hp > 1) {
                                    me.changeHp(-1);
                                }
                                me.showText("-1", me.posX, me.posY, 1);
                            } else if (rand < 75) {
                                me.changeHp(2);
                                me.showText("+2", me.posX, me.posY, 2);
                            } else if (rand < 100) {
                                me.setAnimation(36 + me.direction, true);
                            }
                            break;
                        }


                        case 14: //group2   (14,15)类别的角色共享一组逻辑
                        case 15: {
                            if (rand < 0) {
                                addScore(5);
                                me.showText("+5", me.posX, me.posY, 0);
                                break;
                            } else if (rand < 50) {
                                // At 4 hp or less, hp is set to 1 instead of subtracting, so this
                                // penalty alone cannot kill.
                                if (me.hp <= 4) {
                                    me.hp = 1;
                                } else {
                                    me.changeHp(-4);
                                }
                                me.showText("-4", me.posX, me.posY, 1);
                            } else if (rand < 100) {
                                me.changeHp(8);
                                me.showText("+8", me.posX, me.posY, 2);
                            }
                            break;
                        }

                        case 16: //group3  (16,17)类别的角色共享一组逻辑
                        case 17: {
                            if (rand < 50) {
                                addScore(40);
                                me.showText("+40", me.posX, me.posY, 0);
                            } else if (rand < 100) {
                                me.setAnimation(36 + me.direction, true);
                            }
                            break;
                        }


                        case 18: {
                            if (rand < 0) {
                                addScore(5);
                                me.showText("+5", me.posX, me.posY, 0);
                            } else if (rand < 33) {
                                if (me.hp > 1) {
                                    me.changeHp(-1);
                                }
                                me.showText("-1", me.posX, me.posY, 1);
                            } else if (rand < 66) {
                                me.changeHp(4);
                                me.showText("+4", me.posX, me.posY, 2);
                            } else if (rand < 100) {
                                me.setAnimation(36 + me.direction, true);
                            }
                            break;
                        }

                        case 19: {
                            if (rand < 33) {
                                addScore(25);
                                me.showText("+25", me.posX, me.posY, 0);
                            } else if (rand < 49) {
                                if (me.hp <= 4) {
                                    me.hp = 1;
                                } else {
                                    me.changeHp(-4);
                                }
                                me.showText("-4", me.posX, me.posY, 1);
                            } else if (rand < 68) {
                                me.changeHp(4);
                                me.showText("+4", me.posX, me.posY, 2);
                            } else if (rand < 100) {
                                me.setAnimation(36 + me.direction, true);
                            }
                            break;
                        }

                        case 20: {
                            if (rand < 16) {
                                addScore(30);
                                me.showText("+30", me.posX, me.posY, 0);
                            } else if (rand < 49) {
                                if (me.hp <= 6) {
                                    me.hp = 1;
                                } else {
                                    me.changeHp(-6);
                                }
                                me.showText("-6", me.posX, me.posY, 1);
                            } else if (rand < 83) {
                                me.changeHp(6);
                                me.showText("+6", me.posX, me.posY, 1);
                            } else if (rand < 100) {
                                me.setAnimation(36 + me.direction, true);
                            }
                            break;
                        }

                        case 22: {
                            if (rand < 33) {
                                addScore(25);
                                me.showText("+25", me.posX, me.posY, 0);
                            } else if (rand < 49) {
                                if (me.hp <= 2) {
                                    me.hp = 1;
                                } else {
                                    me.changeHp(-2);
                                }
                                me.showText("-2", me.posX, me.posY, 1);
                            } else if (rand < 68) {
                                me.changeHp(2);
                                me.showText("+2", me.posX, me.posY, 2);
                            } else if (rand < 100) {
                                me.setAnimation(36 + me.direction, true);
                            }
                            break;
                        }

                        case 23: {
                            if (rand < 16) {
                                addScore(30);
                                me.showText("+30", me.posX, me.posY, 0);
                            } else if (rand < 49) {
                                if (me.hp <= 3) {
                                    me.hp = 1;
                                } else {
                                    me.changeHp(-3);
                                }
                                me.showText("-3", me.posX, me.posY, 1);
                            } else if (rand < 68) {
                                me.changeHp(3);
                                me.showText("+3", me.posX, me.posY, 2);
                            } else if (rand < 100) {
                                me.setAnimation(36 + me.direction, true);
                            }
                            break;
                        }
                    }
                }
                // The target is consumed after one roll, whether or not it was targetable.
                targetRole = null;
            }

            // 方向键输入检测
            if ((GameCanvas.keyState & 0xf) != 0) {
                // Direction keys are ignored while attack, hurt, strike, special or death
                // animations (40..127, 24..27, 32..35, 16..19, 36..39) are playing. The first
                // pressed key wins in the order 8, 4, 1, 2.
                if (anim.isOutside(40, 127) && anim.isOutside(24, 27) && anim.isOutside(32, 35) && anim.isOutside(16, 19) && anim.isOutside(36, 39)) {
                    if (GameCanvas.isKeyDown(8)) {
                        if (direction != 0) {
                            // turned restarts the shadow slide animation in paint.
                            turned = true;
                        }
                        direction = 0;
                    } else if (GameCanvas.isKeyDown(4)) {
                        if (direction != 1) {
                            turned = true;
                        }
                        direction = 1;
                    } else if (GameCanvas.isKeyDown(1)) {
                        if (direction != 2) {
                            turned = true;
                        }
                        direction = 2;
                    } else if (GameCanvas.isKeyDown(2)) {
                        if (direction != 3) {
                            turned = true;
                        }
                        direction = 3;
                    }
                    // 切换为行走动作
                    setAnimation(walkAction + direction + Actor.formOffset, false);
                    if (targetRole != null) {
                        targetRole = null;
                    }
                } else // 攻击动作停在最后一帧
                if ((anim.isWithin(40 + Actor.weaponOffset + Actor.weaponLevelOffset, 43 + Actor.weaponOffset + Actor.weaponLevelOffset)) && anim.frame == anim.data.frameCounts[anim.action] - 1) {
                    anim.frameTime = anim.data.frameTable[anim.action][(anim.frame << 1) + 1];
                }
            } // 没有方向键时恢复站立动作

            else if (anim.isOutside(8, 127)) {
                setAnimation(0 + direction + Actor.formOffset, true);
            }
            // Attack requires the idle-range animation and that no NPC prompt is in states 4..5,
            // so the same key can be used to talk instead.
            if ((GameCanvas.isKeyPressed(256) || GameCanvas.isKeyDown(256)) && (touchedNpc == null || touchedNpc.promptAnim == null || !touchedNpc.promptAnim.isWithin(4, 5)) && anim.isWithin(0, attackReadyAction)) {
                // Each attack costs 5 score. With less than 5 score, nothing happens.
                if (score >= 5) {
                    score -= 5;
                    setAnimation(40 + direction + Actor.weaponOffset + Actor.weaponLevelOffset, false);
                }
            }
        }

        // The cutscene ends when its actor is kind 0 variant 0, or when its actor's tracked
        // animation has finished.
        if (GameCanvas.mode == 40 && !isDead && GameCanvas.cutsceneActor != null) {
            if (GameCanvas.cutsceneActor.kind == 0 && GameCanvas.cutsceneActor.variant == 0) {
                if (GameCanvas.cutsceneActive) {
                    GameCanvas.endDialog(3);
                    GameCanvas.cutsceneActive = false;
                    GameCanvas.cutsceneActor = null;
                    GameCanvas.cutsceneAction = 0;
                }
            } else if (GameCanvas.cutsceneActor.anim.hasFinished(GameCanvas.cutsceneAction, GameCanvas.cutsceneAction) && GameCanvas.cutsceneActive) {
                GameCanvas.endDialog(3);
                GameCanvas.cutsceneActive = false;
                GameCanvas.cutsceneActor = null;
                GameCanvas.cutsceneAction = 0;
            }
        }

        // 碰撞检测等
        if (boostX) {
            if (velX > 0) {
                velX += speed << 8;
                boostX = false;
            } else {
                int n = velX;
                if (n < 0) {
                    velX -= speed << 8;
                    boostX = false;
                }
            }
        }
        if (boostY) {
            if (this.velY > 0) {
                this.velY += speed << 8;
                boostY = false;
            } else if (this.velY < 0) {
                this.velY -= speed << 8;
                boostY = false;
            }
        }
        int dxStep = velX;
        int dy = this.velY;
        // The step is applied now and undone at the end of update if any overlap set contact bit
        // 2. This lets the overlap checks see the moved position.
        if (canMove(dxStep, dy)) {
            posX += dxStep;
            posY += dy;
        }
        Player me = this;
        isDead = me.checkDead();
        // Clearing deathTimer here assumes a live player. A dead player returns early above and
        // never reaches this line.
        me.deathTimer = 0;
        // contactFlags bits are 1 for touching an interactable, 2 for blocked by a solid actor and
        // 4 for just hit. They are rebuilt every update.
        me.contactFlags = 0;
        touchedNpc = null;
        me.blocker = null;
        for (int i = 0; i < Scene.activeCount; ++i) {
            if (!Scene.activeActors[i].isDead && Scene.activeActors[i].isActive() && me != Scene.activeActors[i] && Scene.activeActors[i].isVisible()) {
                Actor other = Scene.activeActors[i];
                //这里让每个对象各自处理与主角的接触
                if (me.overlaps(other, 0)) {
                    // Kind 7 has two ranges. Overlap 0 (near) shows prompt state 5. Overlap 1
                    // (solid) shows state 4 and blocks, and skips the rest of this actor's checks.
                    if (other.kind == 7) { // 类型7：可交互的对象
                        if (other.promptAnim != null && other.promptAnim.hasFinished(4, 4)) {
                            other.promptAnim.setAction(5, false);
                        }
                        me.contactFlags |= 1;
                        touchedNpc = other;
                        if (me.overlaps(other, 1)) {
                            if (other.promptAnim != null && other.promptAnim.isWithin(0, 3)) {
                                other.promptAnim.setAction(4, false);
                            }
                            me.contactFlags |= 2;
                            me.blocker = other;
                            continue;
                        }
                    }
                } else if (other.promptAnim != null) {
                    other.promptAnim.setAction(other.promptIdleAction, true);
                }
                // Any actor of kind 5 in actions 8..23 that is touched becomes the strike target.
                // The last one found in scan order wins.
                if (other.anim.action >= 8 && other.anim.action <= 23 && other.kind == 5 && me.overlaps(other, 0)) //类型5：可被攻击的对象
                {
                    targetRole = other;
                }
                // Kinds below 9 are solid. Positions are fixed point with 8 fractional bits, so
                // 256 is one pixel.
                if (other.kind < 9 && me.overlaps(other, 1)) {
                    me.contactFlags |= 2;
                    me.blocker = other;
                    lastTouched = other;
                    // A pending step moves the blocker one pixel in the player's facing direction,
                    // once.
                    if (me.blocker.stepPending) {
                        if (Scene.player.direction == 0) {
                            me.blocker.posY -= 256;
                            me.blocker.direction = 0;
                        } else if (Scene.player.direction == 1) {
                            me.blocker.posY += 256;
                            me.blocker.direction = 1;
                        } else if (Scene.player.direction == 2) {
                            me.blocker.posX += 256;
                            me.blocker.direction = 2;
                        } else if (Scene.player.direction == 3) {
                            me.blocker.posX -= 256;
                            me.blocker.direction = 3;
                        }
                        me.blocker.stepPending = false;
                    }
                    // A pushable blocker in the variant range is shifted one pixel, then tested
                    // with canMove. If it cannot move, it stops being pushable and is shifted
                    // further.
                    if (me.blocker.kind == 5 && me.blocker.variant >= minPushVariant && me.blocker.variant <= maxPushVariant && me.blocker.pushable) {
                        int dx = 0;
                        int dy2 = 0;
                        if (Scene.player.direction == 0) {
                            me.blocker.posY += 256;
                            dy2 = -1;
                            me.blocker.direction = 0;
                        } else if (Scene.player.direction == 1) {
                            me.blocker.posY -= 256;
                            dy2 = 1;
                            me.blocker.direction = 1;
                        } else if (Scene.player.direction == 2) {
                            me.blocker.posX -= 256;
                            dx = 1;
                            me.blocker.direction = 2;
                        } else if (Scene.player.direction == 3) {
                            me.blocker.posX += 256;
                            dx = -1;
                            me.blocker.direction = 3;
                        }
                        if (!other.canMove(dx, dy2)) {
                            me.blocker.pushable = false;
                            if (Scene.player.direction == 0) {
                                me.blocker.posY -= 512;
                            } else if (Scene.player.direction == 1) {
                                me.blocker.posY += 256;
                            } else if (Scene.player.direction == 2) {
                                me.blocker.posX += 256;
                            } else if (Scene.player.direction == 3) {
                                me.blocker.posX -= 512;
                            }
                        }
                    }
                    if (me.blocker.kind == 3) {
                        GameCanvas.touchFlag = true;
                    }
                } else {
                    me.pushable = true;
                }
                // Kinds 9..25 deal contact damage unless the player is already in the hurt
                // animation 24..27. A hit needs a new attacker frame (lastHitFrame) and a
                // vulnerable player.
                if (me.anim.isOutside(24, 27) && other.kind >= 9) {
                    if (other.kind <= 25) {
                        if (other.lastHitFrame != other.anim.frame && me.hits(other) && vulnerable) {
                            vulnerable = false;
                            System.out.println("role is attacked..");
                            other.lastHitFrame = other.anim.frame;
                            // Damage is attack minus defense, with a minimum of 1. For example,
                            // attack 3 against defense 5 still does 1.
                            if ((damage = other.attack - me.defense) <= 0) {
                                damage = 1;
                            }
                            me.changeHp(-damage);
                            me.isDead = me.checkDead();
                            me.deathTimer = 0;
                            if (me.anim.isOutside(24, 27)) {
                                me.contactFlags |= 4;
                                me.setAnimation(24 + me.direction, true);
                            }
                            me.knockedBack = true;
                        }
                    }
                }
            }
        }
        // Hidden actors can only become strike targets. They never block or damage.
        for (int i = 0; i < Scene.hiddenCount; ++i) {
            if (!Scene.hiddenActors[i].isDead && Scene.hiddenActors[i].isActive() && me != Scene.hiddenActors[i] && Scene.hiddenActors[i].isVisible()) {
                Actor other = Scene.hiddenActors[i];
                if (other.anim.action >= 8 && other.anim.action <= 23 && other.kind == 5 && me.overlaps(other, 0)) { //类型5：可被攻击的对象
                    targetRole = other;
                }
            }
        }

        if (!vulnerable) {
            // The invulnerability window lasts 32 updates: the timer counts 0..31 and then
            // vulnerability returns. paint flickers on odd timer values.
            if (me.invulnTimer > 30) {
                vulnerable = true;
                me.invulnTimer = 0;
            } else {
                me.invulnTimer++;
            }
        }
        if (me.knockedBack) {
            knockbackTimer++;
            me.knockX = 0;
            me.knockY = 0;
            me.knockDirection = me.direction;
            // Knockback is one knockDistance[0] step in the current facing direction. Up (0) and
            // left (3) are negative.
            switch (me.direction) {
                case 0: {
                    me.knockY = -knockDistance[0];
                    break;
                }
                case 1: {
                    me.knockY = knockDistance[0];
                    break;
                }
                case 2: {
                    me.knockX = knockDistance[0];
                    break;
                }
                case 3: {
                    me.knockX = -knockDistance[0];
                }
            }
            // The knockback move starts on the 7th update after the hit and repeats each update
            // until knockbackMode 1 ends it once the hurt animation is over. If the player is
            // blocked, the move is undone.
            if (knockbackTimer >= 7) {
                savedDirection = me.direction;
                me.direction = me.knockDirection;
                if (me.canMove(me.knockX, me.knockY)) {
                    me.posX += me.knockX;
                    me.posY += me.knockY;
                }
                me.direction = savedDirection;
                if ((me.contactFlags & 2) != 0) {
                    me.posX -= me.knockX;
                    me.posY -= me.knockY;
                }
                if (knockbackMode == 1 && me.anim.isOutside(24, 27)) {
                    me.knockedBack = false;
                    knockbackTimer = 0;
                }
            }
        }

        //若角色进入排程表中所定义的区域就会触发事件
        if (Scene.scriptMap != null) {
            me.inZone = false;
            for (int i = 0; i < Scene.scriptMap.length; ++i) {
                // Zones are first culled against the camera, using either the zone size or the
                // full 240x320 screen as the range.
                rangeX = Scene.scriptMap[i][0] < Scene.cameraX ? (int) Scene.scriptMap[i][2] : 240;
                rangeY = Scene.scriptMap[i][1] < Scene.cameraY ? (int) Scene.scriptMap[i][3] : 320;
                boolean inZone = (Math.abs(Scene.cameraX - Scene.scriptMap[i][0]) <= rangeX
                        && Math.abs(Scene.cameraY - Scene.scriptMap[i][1]) <= rangeY);
                if (inZone) {
                    int n2 = i;
                    me = this;
                    // The player's reference point is the pixel position plus the bounds offset.
                    // On each axis where the player is before the zone, the player's own box size
                    // is used as the range. Otherwise the zone size is used.
                    boolean bl1 = (me.posX >> 8) + me.bounds[0] < Scene.scriptMap[n2][0];
                    boolean bl2 = (me.posY >> 8) + me.bounds[1] < Scene.scriptMap[n2][1];
                    rangeX = bl1 ? (me.bounds[2] - me.bounds[0]) : (int) Scene.scriptMap[n2][2]; //节点3是区域的宽
                    rangeY = bl2 ? (me.bounds[3] - me.bounds[1]) : (int) Scene.scriptMap[n2][3]; //节点4是区域的高
                    boolean nearX = Math.abs(Scene.scriptMap[n2][0] - ((me.posX >> 8) + me.bounds[0])) <= rangeX;
                    boolean nearY = Math.abs(Scene.scriptMap[n2][1] - ((me.posY >> 8) + me.bounds[1])) <= rangeY;

                    if (nearX && nearY) {
                        me.inZone = true;
                        // A zone script runs once per entry. It runs again only after the player
                        // is outside every zone for one update. The break stops later zones from
                        // firing in the same update.
                        if (!me.zoneTriggered) {
                            GameCanvas.runScript(Scene.scriptMap[i][4]);
                            me.zoneTriggered = true;
                            break;
                        }
                    }
                }
            }
            if (!me.inZone) {
                me.zoneTriggered = false;
                Scene.cameraDirty = true;
            }
        }//...end of if scriptMap != null


        // This undoes this update's movement step when blocked.
        if (((me = this).contactFlags & 2) != 0) {
            posX -= dxStep;
            posY -= dy;
        }
        if ((me.contactFlags & 1) != 0) {
            // The talk key mask 4352 combines bit 256 with bit 4096. Talking needs the idle range
            // and the NPC prompt in state 5.
            if (GameCanvas.isKeyPressed(4352) && me.anim.isWithin(0, talkReadyAction) && me.touchedNpc != null && me.touchedNpc.promptAnim != null && me.touchedNpc.promptAnim.isWithin(5, 5)) {
                // NPC actions 0..2 open menu type 2, action 14 opens type 7 and any other action
                // opens type 1.
                if (me.touchedNpc.anim.action >= 0 && me.touchedNpc.anim.action <= 2) {
                    GameCanvas.menuType = 2;
                    GameCanvas.menuIndex = 0;
                    GameCanvas.setState(8);
                    return;
                }
                if (me.touchedNpc.anim.action == 14) {
                    GameCanvas.menuType = 7;
                    GameCanvas.menuIndex = 0;
                    GameCanvas.setState(8);
                    return;
                }
                GameCanvas.menuType = 1;
                GameCanvas.menuIndex = 0;
                GameCanvas.setState(8);
            }
        }
    }


    /**
     * i and i2 are fixed-point positions. The text is placed 8 pixels left of and 30 pixels above
     * the player.
     */
    private void showText(String s, int i, int i2, int option) {
        text = s;           //字符串内容
        textVisible = true; //允许绘制字符串
        textStyle = option; //添加选项
        textX = (i >> 8) - 8;
        textY = (i2 >> 8) - 30;
        textTimer = 0; //在字符串上停驻的时间
    }

    /**
     * 绘制主角
     */
    final void paint(int n, int n2) {
        // Skipping odd frames makes the player blink while dying or invulnerable. Knockback
        // suppresses the invulnerability blink.
        if (deathTimer % 2 == 1) {
            return;
        }
        if (invulnTimer % 2 == 1 && !knockedBack) {
            return;
        }

        screenX = (posX >> 8) - n;
        screenY = (posY >> 8) - n2;

        anim.draw(Scene.animImages, screenX, screenY);
        if (effectAnim.isWithin(1, 3)) {
            effectAnim.draw(Scene.animImages, screenX, screenY);
        }
        /***绘制阴影****/
        if (shadowAnim != null && shadowVisible) {
            int x = 0;
            int y = 0;
            if (direction == 0) {
                x = screenX;
                y = screenY - shadowUp[shadowStep];
                // The shadow slides through its offset table once per turn, then rests at index 0,
                // which is set to the final offset.
                if (shadowStep < shadowUp.length - 1 && turned) {
                    ++shadowStep;
                } else {
                    shadowStep = 0;
                    shadowUp[shadowStep] = shadowUp[shadowUp.length - 1];
                    turned = false;
                }
            } else if (direction == 1) {
                x = screenX;
                y = screenY + shadowDown[shadowStep];
                if (shadowStep < shadowDown.length - 1 && turned) {
                    ++shadowStep;
                } else {
                    shadowStep = 0;
                    shadowDown[shadowStep] = shadowDown[shadowDown.length - 1];
                    turned = false;
                }
            } else if (direction == 2) {
                x = screenX + shadowRight[shadowStep];
                y = screenY;
                if (shadowStep < shadowRight.length - 1 && turned) {
                    ++shadowStep;
                } else {
                    shadowStep = 0;
                    shadowRight[shadowStep] = shadowRight[shadowDown.length - 1];
                    turned = false;
                }
            } else if (direction == 3) {
                x = screenX - shadowLeft[shadowStep];
                y = screenY;
                if (shadowStep < shadowLeft.length - 1 && turned) {
                    ++shadowStep;
                } else {
                    shadowStep = 0;
                    shadowLeft[shadowStep] = shadowLeft[shadowDown.length - 1];
                    turned = false;
                }
            }
            shadowAnim.draw(Scene.animImages, x, y);
            shadowAnim.setAction(shadowAction, false);
        }

        drawParts(n, n2);
        GameCanvas.graphics.setClip(0, 0, 240, 320);
        drawOffsetX = 0;
        drawOffsetY = 0;
        if (textVisible) {
            // The text rises one pixel every two frames and disappears after 21 frames.
            GameCanvas.drawText(text, textX - n, textY - n2 - textTimer / 2, 1, textStyle);
            if (++textTimer > 20) {
                textVisible = false;
                textTimer = 0;
            }
        }
    }

    /**
     * The score is clamped to 0..maxScore. The method returns the change actually applied, which
     * can be smaller than n; for example, 98 plus 5 with a max of 100 returns 2.
     */
    private static int addScore(int n) {
        prevScore = score;
        if ((score += n) < 0) {
            score = 0;
        }
        if (score > maxScore) {
            score = maxScore;
        }

        return score - prevScore;
    }


    /**
     * Money is clamped to 0..999999. The method returns the applied change.
     */
    final int addMoney(int n) {
        prevMoney = money;
        money += n;
        if (money < 0) {
            money = 0;
        }
        if (money > 999999) {
            money = 999999;
        }
        return money - prevMoney;
    }


    /**
     * Power is clamped to 0..999999. The method returns the applied change.
     */
    final int addPower(int n) {
        prevPower = power;
        power += n;
        if (power < 0) {
            power = 0;
        }
        if (power > 999999) {
            power = 999999;
        }
        return power - prevPower;
    }

    /**
     * Requires targetRole to be non-null. Level 1 allows actions 8..12 and 18. Level 2 adds 19, 22
     * and 23. Level 3 adds 13 and 16..17. Level 4 allows every action. Any other level allows
     * nothing.
     */
    public static boolean isTargetable() {
        int atkType = targetRole.anim.action;
        boolean canTarget = false;

        switch (level) {
            case 1:  // 攻击类型等于0x08-0x0C,0x12 返回真
                canTarget = (atkType >= 8 && atkType <= 12) || atkType == 18;
                break;

            case 2:   // 攻击类型等于0x08-0x0C  或者 0x12-0x13 或0x16-0x17  返回真
                canTarget = (atkType >= 8 && atkType <= 12) ||
                        (atkType >= 18 && atkType <= 19) ||
                        (atkType >= 22 && atkType <= 23);
                break;

            case 3:  //攻击类型等于0x08-0x0D  或者 0x10-0x13 或0x16-0x17  返回真
                canTarget = (atkType >= 8 && atkType <= 13) ||
                        (atkType >= 16 && atkType <= 19) ||
                        (atkType >= 22 && atkType <= 23);
                break;

            case 4:
                canTarget = true;
                break;
        }

        return canTarget;
    }
}
