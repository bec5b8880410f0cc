/*
 * Advances one game tick over a tile map with 24-pixel cells. update() handles the shots, the ice
 * blast, the fire blast and the explosion against the tiles, then the tiles touching the player,
 * then movement and collisions for the player, the bomb, the three enemy lists, the boss and its
 * balls. moveSprite applies gravity and settles vertical and then horizontal motion against solid
 * tiles, with the results kept in hitBuffer. checkCollisions deals damage, and dropEnergy may
 * leave a pickup tile where an enemy died. Game flow is steered by writing screen.state,
 * screen.returnState and screen.messagePage, and several branches return early so the rest of that
 * tick is skipped.
 */
import java.util.Random;
import java.util.Vector;

public final class GameEngine {
    private GameScreen screen;
    private TileMap map;
    private Hero player;
    private Vector walkers;
    private Vector shooters;
    private Vector flyers;
    /**
     * The three enemy lists hold Enemy objects and shots holds Chaser objects. Index 0 is the
     * player's own shot, which the player catches back, and the later entries are shots that hurt
     * the player.
     */
    private Vector shots;
    /**
     * The attack and boss entities stay null until their setters are called, and every use checks
     * for null first.
     */
    private Entity fireBlast;
    private Entity iceBlast;
    private Bomb bomb;
    private Entity explosion;
    private Striker boss;
    private Entity leftBall;
    private Entity rightBall;
    private Entity centerBall;
    /**
     * Scratch holders reused by the loops in update and checkCollisions, so their values are only
     * meaningful within one step.
     */
    private Enemy enemy;
    private Chaser shot;
    /**
     * Filled by Collision.findTileHit: [0] is read as a column, [1] as a row and [2] as the code
     * of the tile that was hit.
     */
    private byte[] hitBuffer;

    /**
     * Each hint message is shown at most once for this engine instance.
     */
    private boolean fireHintPending = true;
    private boolean iceHintPending = true;
    /**
     * Counts ticks since the boss stopped being alive, and is held at 0 while it is alive.
     */
    private int bossDeathTimer = 0;

    /**
     * Shared by all instances and used only by dropEnergy.
     */
    private static Random random = new Random();

    /**
     * Keeps the vectors passed in rather than copies, so entries added or removed elsewhere are
     * seen on the next tick.
     */
    public GameEngine(GameScreen screen, TileMap map, Hero player, Vector walkers, Vector shooters, Vector flyers, Vector shots) {
        this.screen = screen;
        this.map = map;
        this.player = player;
        this.walkers = walkers;
        this.shooters = shooters;
        this.flyers = flyers;
        this.shots = shots;
        this.hitBuffer = new byte[3];
    }

    public final void setFireBlast(Entity fireBlast) {
        this.fireBlast = fireBlast;
    }

    public final void setIceBlast(Entity iceBlast) {
        // When GameScreen.verifyString0() returns true, the previous iceBlast is kept.
        if (GameScreen.verifyString0()) {
            return;
        }
        this.iceBlast = iceBlast;
    }

    public final void setBomb(Bomb bomb) {
        if (GameScreen.verifyString0()) {
            return;
        }
        this.bomb = bomb;
    }

    public final void setExplosion(Entity explosion) {
        // When GameScreen.verifyString9() returns true, the previous explosion is kept.
        if (GameScreen.verifyString9()) {
            return;
        }
        this.explosion = explosion;
    }

    /**
     * Only one ball is advanced per tick, tried in the order left, right, center, so a later ball
     * waits until the earlier ones are out of play.
     */
    public final void setBoss(Striker boss, Entity leftBall, Entity rightBall, Entity centerBall) {
        this.boss = boss;
        this.leftBall = leftBall;
        this.rightBall = rightBall;
        this.centerBall = centerBall;
    }

    public final void update(int deltaTicks) {
        // shots must hold at least one element, because elementAt(0) is read without a size check.
        if (shots != null) {
            shot = (Chaser) shots.elementAt(0);
            if (shot != null && shot.isStopped()) {
                // In state 5, a stopped-check-passing player shot that lies in the cursor cell
                // (tile coordinates are pixels divided by 24) triggers handleAction(0) on the map.
                if (screen.state == 5) {
                    if (TileMap.isCursorAt((byte) (shot.x / 24), (byte) (shot.y / 24), (byte) 0)) {
                        map.handleAction((byte) 0);
                    }
                }
                shot.update(1);
            }

            // Entries from index 1 are hostile shots. One that touches an active ice blast is
            // marked deflected, placed on the far side of the blast, sent back at speed 5, and
            // limited to 60 pixels past the blast. For example, with iceBlast.x 240 and width 24,
            // a shot 8 wide moving right lands at x 232 with limit 180 and velocity -5, while one
            // moving left lands at x 264 with limit 332 and velocity +5.
            for (int shotIdx = 1; shotIdx < shots.size(); shotIdx++) {
                shot = (Chaser)shots.elementAt(shotIdx);
                if (shot != null && shot.isStopped()) {
                    shot.update(1);
                    if (iceBlast != null && iceBlast.inPlay) {
                        if (Collision.overlaps(shot, iceBlast)) {
                            shot.deflected = true;
                            if (!shot.facingLeft) {
                                shot.x = (short)(iceBlast.x - shot.width);
                                shot.setSpeed((short)5);
                                shot.setLimit((short)(iceBlast.x - 60));
                                shot.facingLeft = true;
                                shot.setVelocityX((short)(-shot.getSpeed()));
                            } else {
                                shot.x = (short)(iceBlast.x + iceBlast.width);
                                shot.setSpeed((short)5);
                                shot.setLimit((short)(iceBlast.x + iceBlast.width + 60 + shot.width));
                                shot.facingLeft = false;
                                shot.setVelocityX(shot.getSpeed());
                            }
                        }
                    }
                }
            }
        }

        if (iceBlast != null && iceBlast.inPlay) {
            // The ice blast tests one column under its horizontal center, trying rows baseRow+2,
            // then baseRow+1, then baseRow. The first tile 9 found makes freezeTile call
            // handleAction(2) and ends the search. For example, x 100, width 20 and y 48 give
            // column 4 and rows 4, 3, 2 in that order, and any row outside the map stops the
            // chain.
            int baseRow = iceBlast.y / 24;
            int supportRow = baseRow + 1;
            int overheadRow = baseRow + 2;
            int centerX = (iceBlast.x + iceBlast.width / 2) / 24;

            // Each lower row is only checked while no tile 9 was found above it
            if (centerX >= 0 && centerX < map.getColumns() && overheadRow >= 0 && overheadRow < map.getRows()
                    && !freezeTile(map, (byte)centerX, (byte)overheadRow)
                    && supportRow >= 0 && supportRow < map.getRows()
                    && !freezeTile(map, (byte)centerX, (byte)supportRow)
                    && baseRow >= 0 && baseRow < map.getRows()) {
                freezeTile(map, (byte)centerX, (byte)baseRow);
            }

            iceBlast.update(1);

            // Only the side balls can be removed by the ice blast, and the center ball is left
            // alone.
            if (leftBall != null && leftBall.inPlay && Collision.overlaps(leftBall, iceBlast)) {
                leftBall.inPlay = false;
                leftBall.visible = false;
            }
            if (rightBall != null && rightBall.inPlay && Collision.overlaps(rightBall, iceBlast)) {
                rightBall.inPlay = false;
                rightBall.visible = false;
            }
        }

        if (fireBlast != null && fireBlast.inPlay) {
            // The fire blast stays attached to the side the player faces, 8 pixels above the
            // player's y. If the player has turned away from the blast's direction, the blast is
            // taken out of play, and its y is still updated that tick.
            if (player != null) {
                if (player.facingLeft) {
                    if (fireBlast.facingLeft) {
                        fireBlast.x = (short)(player.x - fireBlast.width);
                    } else {
                        fireBlast.inPlay = false;
                        fireBlast.visible = false;
                    }
                } else if (fireBlast.facingLeft) {
                    fireBlast.inPlay = false;
                    fireBlast.visible = false;
                } else {
                    fireBlast.x = (short)(player.x + player.width);
                }
                fireBlast.y = (short)(player.y - 8);
            }

            if (fireBlast.animation.getCurrentFrame() == 1) {
                // Breaking is tried only while the animation shows frame 1. The row under the
                // blast's top, triggerRow, is tried at columns centerCol, centerCol+1 and
                // centerCol+2, and the first tile 21 breaks. Only if none break is column
                // centerCol+1 tried one row lower. For example, x 96 and y 40 try (4,2), (5,2),
                // (6,2) and then (5,3).
                int triggerRow = fireBlast.y / 24 + 1;
                int centerCol = fireBlast.x / 24;
                int leftCol = centerCol + 1;
                int rightCol = centerCol + 2;

                // The row below is only tried when none of the three tiles broke
                if (triggerRow >= 0 && triggerRow < map.getRows()
                        && centerCol >= 0 && centerCol < map.getColumns()
                        && !breakTile(map, (byte)centerCol, (byte)triggerRow)
                        && leftCol >= 0 && leftCol < map.getColumns()
                        && !breakTile(map, (byte)leftCol, (byte)triggerRow)
                        && rightCol >= 0 && rightCol < map.getColumns()
                        && !breakTile(map, (byte)rightCol, (byte)triggerRow)) {
                    int supportRow = triggerRow + 1;
                    if (leftCol >= 0 && leftCol < map.getColumns() && supportRow >= 0 && supportRow < map.getRows()) {
                        breakTile(map, (byte)leftCol, (byte)supportRow);
                    }
                }
            }

            fireBlast.update(1);
        }

        if (explosion != null && explosion.inPlay) {
            // The explosion covers the tile rectangle under its box, inclusive at both ends. Each
            // column is scanned top-down and only the first tile 7 is cleared, so at most one tile
            // per column goes each tick. For example, x 50 and width 30 cover columns 2 and 3.
            int leftColumn = explosion.x / 24;
            int rightColumn = (explosion.x + explosion.width) / 24;
            int topRow = explosion.y / 24;
            int bottomRow = (explosion.y + explosion.height) / 24;

            for (int col = leftColumn; col <= rightColumn; col++) {
                if (col >= 0 && col < map.getColumns()) {
                    for (int row = topRow; row <= bottomRow; row++) {
                        if (row >= 0 && row < map.getRows()) {
                            if (map.getTile((byte)col, (byte)row) == 7) {
                                map.setTile((byte)col, (byte)row, (byte)0);
                                break;
                            }
                        }
                    }
                }
            }

            explosion.update(1);
        }

        if (player != null) {
            // falling is read before this tick's movement. bottomTile uses y+height without
            // subtracting 1, so a player standing flush on a tile samples the tile beneath the
            // feet. For example, y 48 and height 24 give row 3.
            boolean falling = player.getVelocityY() > 0;
            byte leftTile = (byte)(player.x / 24);
            byte topTile = (byte)(player.y / 24);
            byte rightTile = (byte)((player.x + player.width - 1) / 24);
            byte bottomTile = (byte)((player.y + player.height) / 24);

            // A dead player is restored with 3 health and one life fewer while lives remain. Only
            // lives equal to 0 hides the player, remembers the current state and switches to state
            // 18. Every other case respawns the player into state 5 and ends the tick.
            if (!player.isAlive()) {
                if (player.inPlay) {
                    player.stop();
                }
                if (player.lives > 0) {
                    player.health = 3;
                    player.lives--;
                } else if (player.lives == 0) {
                    player.visible = false;
                    screen.returnState = screen.state;
                    screen.counter = 0;
                    screen.state = 18;
                    return;
                }
                player.respawn();
                screen.state = 5;
                screen.returnState = 5;
                return;
            }

            // Falling below the last map row zeroes health unless the player is swimming.
            // Otherwise the four corners are passed to applyTile in the order top-left, top-right,
            // bottom-right, bottom-left. The first non-zero result stops the chain, so at most one
            // tile is consumed per tick and the checks below run only when all four return 0.
            if (bottomTile >= map.getRows()) {
                if (!player.isSwimming()) {
                    player.health = 0;
                }
            } else if (applyTile(map, leftTile, topTile) == 0
                    && applyTile(map, rightTile, topTile) == 0
                    && applyTile(map, rightTile, bottomTile) == 0
                    && applyTile(map, leftTile, bottomTile) == 0) {
                // A swimming player whose top-left cell is the cursor cell, or the cell right of
                // it, is moved to the cursor's destination cell (cursor[6], cursor[7]) and shown
                // message 21 with return state 6. The y formula puts the feet one pixel above the
                // bottom of row cursor[7]. For example, row 5 and height 30 give 120+24-30-1 =
                // 113, so the feet end at pixel 143, the last pixel of row 5.
                if (player.isSwimming() && (leftTile == TileMap.cursor[0] || leftTile == TileMap.cursor[0] + 1) && topTile == TileMap.cursor[1]) {
                    player.x = (short)(TileMap.cursor[6] * 24);
                    player.y = (short)(TileMap.cursor[7] * 24 + 24 - player.height - 1);
                    player.boomerang.reset();
                    player.setSwimming(false);
                    player.boomerangInHand = true;
                    player.idle();
                    player.setVelocityY((short)0);
                    screen.returnState = 6;
                    screen.state = 6;
                    screen.messagePage = 21;
                    screen.state = 12;
                    return;
                } else if (map.getTile(rightTile, bottomTile) == 28) {
                    if (falling) {
                        map.setTile(rightTile, bottomTile, (byte)29);
                        player.y = (short)(bottomTile * 24 - player.height + 8);
                    }
                } else if (map.getTile(rightTile, bottomTile) == 29) {
                    map.setTile(rightTile, bottomTile, (byte)30);
                    player.y = (short)(bottomTile * 24 - player.height);
                    player.launch((short)-25);
                } else if (map.getTile(rightTile, bottomTile) == 30) {
                    if (falling) {
                        map.setTile(rightTile, bottomTile, (byte)28);
                    }
                } else {
                    // The remaining checks use only the top-right corner cell.
                    byte cellValue = map.getTile(rightTile, topTile);
                    if (cellValue == 24) {
                        // Tile 24 moves the player between states 5 and 6. From state 5 the player
                        // goes to the cursor destination and message 21 is shown, returning to
                        // state 6.
                        if (screen.state == 5) {
                            map.handleAction((byte)0);
                            player.x = (short)(TileMap.cursor[6] * 24);
                            player.y = (short)(TileMap.cursor[7] * 24 + 24 - player.height - 1);
                            player.boomerang.reset();
                            player.boomerangInHand = true;
                            player.idle();
                            player.setVelocityY((short)0);
                            screen.returnState = 6;
                            screen.state = 6;
                            screen.messagePage = 21;
                            screen.state = 12;
                            return;
                        }

                        // From state 6 the player is placed by the cursor cell and play returns to
                        // state 5. Stage 1 uses the column two to the right and puts the feet one
                        // tile above the top of row cursor[1]. Other stages use the next column
                        // and put the feet one pixel above the bottom of row cursor[1].
                        if (screen.state == 6) {
                            if (screen.stage == 1) {
                                player.x = (short)(TileMap.cursor[0] * 24 + 48);
                                player.y = (short)(TileMap.cursor[1] * 24 - player.height - 24);
                            } else {
                                player.x = (short)(TileMap.cursor[0] * 24 + 24);
                                player.y = (short)(TileMap.cursor[1] * 24 + 24 - player.height - 1);
                            }
                            player.boomerang.reset();
                            player.boomerangInHand = true;
                            player.idle();
                            player.setVelocityY((short)0);
                            screen.returnState = 5;
                            screen.state = 5;
                            return;
                        }
                    } else if (cellValue == 22) {
                        screen.nextStage();
                    } else if (cellValue >= -128 && cellValue <= -123) {
                        map.markSignRead(rightTile, topTile);
                        int itemSlot = (-cellValue) - 123;
                        if (screen.stage == 2) {
                            itemSlot += 4;
                        } else if (screen.stage == 3) {
                            itemSlot += 5;
                        } else if (screen.stage == 4) {
                            itemSlot += 6;
                        }
                        itemSlot += 3;
                        screen.messagePage = itemSlot;
                        screen.state = 12;
                    } else if (fireHintPending && cellValue == 21 && screen.stage == 1) {
                        fireHintPending = false;
                        screen.messagePage = 12;
                        screen.state = 12;
                    } else if (iceHintPending && cellValue == 9 && screen.stage == 2) {
                        iceHintPending = false;
                        screen.messagePage = 13;
                        screen.state = 12;
                    }
                }
            }
        }

        // Movement happens after the tile checks, so a consumed tile or a state change is seen
        // before the player moves.
        moveSprite(player, 1);
        if (bomb != null && bomb.inPlay) {
            moveSprite(bomb, 1);
        }

        if (walkers != null) {
            // The first dead enemy ends the loop, so any entries after it are neither moved nor
            // checked this tick. An enemy out of play is not moved but can still collide if
            // isAlive() is true.
            for (int walkerIdx = 0; walkerIdx < walkers.size(); walkerIdx++) {
                enemy = (Enemy) walkers.elementAt(walkerIdx);
                if (enemy != null) {
                    if (enemy.dead) {
                        break;
                    }
                    if (enemy.inPlay) {
                        moveSprite(enemy, 1);
                    }
                    if (enemy.isAlive()) {
                        checkCollisions(enemy);
                    }
                }
            }
        }

        if (shooters != null) {
            for (int shooterIdx = 0; shooterIdx < shooters.size(); shooterIdx++) {
                enemy = (Enemy) shooters.elementAt(shooterIdx);
                if (enemy != null) {
                    if (enemy.dead) {
                        break;
                    }
                    if (enemy.inPlay) {
                        moveSprite(enemy, 1);
                    }
                    if (enemy.isAlive()) {
                        // Shooters also react to the player before collisions are checked, unlike
                        // the other two lists.
                        enemy.reactTo(player);
                        checkCollisions(enemy);
                    }
                }
            }
        }

        if (flyers != null) {
            for (int flyerIdx = 0; flyerIdx < flyers.size(); flyerIdx++) {
                enemy = (Enemy) flyers.elementAt(flyerIdx);
                if (enemy != null) {
                    if (enemy.dead) {
                        break;
                    }
                    if (enemy.inPlay) {
                        moveSprite(enemy, 1);
                    }
                    if (enemy.isAlive()) {
                        checkCollisions(enemy);
                    }
                }
            }
        }

        // After the boss dies it keeps moving without collisions. The post-increment compares the
        // old count, so state 25 starts on the 76th tick after death, with phaseTimer reset to 0.
        if (boss != null && boss.inPlay) {
            if (boss.isAlive()) {
                boss.update();
                moveSprite(boss, 1);
                checkCollisions(boss);
                bossDeathTimer = 0;
            } else {
                if (bossDeathTimer++ == 75) {
                    screen.phaseTimer = 0;
                    screen.state = 25;
                }
                moveSprite(boss, 1);
            }
        }

        if (leftBall != null && leftBall.inPlay) {
            // The left ball cannot hurt a player in slot 2 and the right ball cannot hurt one in
            // slot 4, while the center ball hurts in any slot. The side balls are moved here by
            // their own velocities, but the center ball only gets update(1).
            if (player.vulnerable && player.slot != 2 && Collision.overlaps(leftBall, player)) {
                player.takeDamage((byte)1);
            }
            leftBall.x = (short)(leftBall.x + leftBall.getTotalVelocityX());
            leftBall.y = (short)(leftBall.y + leftBall.getVelocityY());
            leftBall.update(1);
        } else if (rightBall != null && rightBall.inPlay) {
            if (player.vulnerable && player.slot != 4 && Collision.overlaps(rightBall, player)) {
                player.takeDamage((byte)1);
            }
            rightBall.x = (short)(rightBall.x + rightBall.getTotalVelocityX());
            rightBall.y = (short)(rightBall.y + rightBall.getVelocityY());
            rightBall.update(1);
        } else if (centerBall != null && centerBall.inPlay) {
            if (player.vulnerable && Collision.overlaps(centerBall, player)) {
                player.takeDamage((byte)1);
            }
            centerBall.update(1);
        }

        // The player's collisions are checked last, after every enemy has moved.
        checkCollisions(player);
    }

    /**
     * frames multiplies each velocity, and update() always passes 1.
     */
    private void moveSprite(Entity sprite, int frames) {
        short slideBonus = 0;
        // A hero in the ending sequence only animates. Otherwise the hero's slideSpeed from
        // earlier ticks adds to horizontal motion, and gravity adds 1 per call unless the sprite
        // is swimming or flying.
        if (sprite instanceof Hero) {
            if (player.inEnding) {
                sprite.update(frames);
                return;
            }
            slideBonus = ((Hero)sprite).slideSpeed;
            if (!((Hero)sprite).isSwimming() && !sprite.flying) {
                sprite.accelerateY((short)1);
            }
        } else if (!sprite.flying) {
            sprite.accelerateY((short)1);
        }

        // A non-player sprite overlapping an active ice blast gets the same updateHorizontal()
        // call that a wall hit gives it.
        if (sprite != player && iceBlast != null && iceBlast.inPlay && Collision.overlaps(iceBlast, sprite)) {
            sprite.updateHorizontal();
        }

        // Vertical motion is settled first. On a hit, a sprite moving down is snapped so its
        // bottom meets the top of the hit row, and one moving up is snapped to just below that
        // row. A sprite with zero velocity keeps its y. For example, row 5, tile height 24 and
        // sprite height 30 give y = 90 when falling.
        short velocityY = sprite.getVelocityY();
        short startY = sprite.y;
        int nextY = startY + velocityY * frames;
        if (Collision.findTileHit(sprite, map, sprite.x, nextY, 1, 7, hitBuffer)) {
            if (velocityY > 0) {
                sprite.y = (short)(hitBuffer[1] * map.getTileHeight() - sprite.height);
            } else if (velocityY < 0) {
                sprite.y = (short)((hitBuffer[1] + 1) * map.getTileHeight());
            }

            if (sprite instanceof Hero) {
                sprite.resetVelocity(velocityY);
                // On tile code 6, a hero not in slot 4 and not flying gets a sliding speed of ±2
                // in the direction it moves. Moving against an existing slide first cancels it to
                // 0, and zero horizontal velocity leaves it as it is. Any other tile clears the
                // slide.
                if (hitBuffer[2] == 6) {
                    Hero lg;
                    if (((Hero)sprite).slot != 4 && !(lg =(Hero)sprite).flying) {
                        if (lg.getTotalVelocityX() > 0) {
                            if (lg.slideSpeed < 0) {
                                lg.slideSpeed = 0;
                            } else {
                                lg.slideSpeed = 2;
                            }
                        } else if (lg.getTotalVelocityX() < 0) {
                            if (lg.slideSpeed > 0) {
                                lg.slideSpeed = 0;
                            } else {
                                lg.slideSpeed = -2;
                            }
                        }
                    }
                } else {
                    ((Hero)sprite).slideSpeed = 0;
                }
            } else {
                sprite.resetVelocity(velocityY);
            }

            // A bomb resets on any hit unless the tile code is -1 or -2.
            if (sprite instanceof Bomb && hitBuffer[2] != -1 && hitBuffer[2] != -2) {
                ((Bomb)sprite).reset();
            }
        } else {
            sprite.y = (short)nextY;
        }

        // Horizontal motion uses the y just settled above, so a sprite at a corner is resolved
        // vertically before horizontally. Snapping mirrors the vertical case, using tile width.
        int adjustedVelocityX = sprite.getTotalVelocityX() + slideBonus;
        short startX = sprite.x;
        int nextX = startX + adjustedVelocityX * frames;
        if (Collision.findTileHit(sprite, map, nextX, sprite.y, 1, 7, hitBuffer)) {
            if (adjustedVelocityX > 0) {
                sprite.x = (short)(hitBuffer[0] * map.getTileWidth() - sprite.width);
            } else if (adjustedVelocityX < 0) {
                sprite.x = (short)((hitBuffer[0] + 1) * map.getTileWidth());
            }
            sprite.updateHorizontal();
            if (sprite instanceof Bomb && hitBuffer[2] != -1 && hitBuffer[2] != -2) {
                ((Bomb)sprite).reset();
            }
        } else {
            sprite.x = (short)nextX;
        }

        sprite.update(frames);

        // Hazards are read from the hero's top-left cell after moving. Tiles 10 and 11 kill unless
        // the hero is in slot 4, and tile 12 kills unless in slot 2; otherwise these tiles start
        // swimming. Leaving them ends swimming and acts on swimJump: 0 jumps, 1 dashes left and 2
        // dashes right, and each dash clears swimJump.
        if (sprite instanceof Hero) {
            byte tileX = (byte)(sprite.x / 24);
            byte tileY = (byte)(sprite.y / 24);
            byte currentTile = map.getTile(tileX, tileY);
            if (currentTile == 10 || currentTile == 11) {
                if (((Hero)sprite).slot != 4) {
                    ((Hero)sprite).health = 0;
                    return;
                }
                if (!((Hero)sprite).isSwimming()) {
                    ((Hero)sprite).setSwimming(true);
                    return;
                }
            } else if (currentTile == 12) {
                if (((Hero)sprite).slot != 2) {
                    ((Hero)sprite).health = 0;
                    return;
                }
                if (!((Hero)sprite).isSwimming()) {
                    ((Hero)sprite).setSwimming(true);
                    return;
                }
            } else if (((Hero)sprite).isSwimming()) {
                ((Hero)sprite).setSwimming(false);
                if (player.swimJump == 0) {
                    ((Hero)sprite).jump();
                    return;
                }
                if (player.swimJump == 1) {
                    ((Hero)sprite).dashLeft();
                    player.swimJump = 0;
                } else if (player.swimJump == 2) {
                    ((Hero)sprite).dashRight();
                    player.swimJump = 0;
                }
            }
        }
    }

    // Codes 31..120 and negative codes hold an item on top of a base tile; taking it leaves the base tile
    private int applyTile(TileMap mapInstance, byte tileX, byte tileY) {
        // When GameScreen.verifyString0() returns true, every corner reports 0 and no tile is
        // touched.
        if (GameScreen.verifyString0()) {
            return 0;
        }
        byte tile = mapInstance.getTile(tileX, tileY);
        if (tile == 0) {
            return 0;
        }
        // Base tiles 1 to 30 report 0, apart from 26 and 27.
        if (tile > 0 && tile <= 30) {
            // Tile 26 is removed and triggers handleAction(2) on TileMap.instance, then message 18
            // is shown with the current state kept as the return state.
            if (tile == 26) {
                mapInstance.setTile(tileX, tileY, (byte)0);
                TileMap.instance.handleAction((byte)2);
                screen.messagePage = 18;
                screen.returnState = screen.state;
                screen.state = 12;
                return tile;
            }
            // Tile 27 acts only while the player moves upward: the player's velocity is reset, the
            // player is pushed 10 pixels down, and the map flashes. It reports 27 even when the
            // player is not rising, which still stops the corner chain.
            if (tile == 27) {
                if (player.getVelocityY() < 0) {
                    player.resetVelocity((short)0);
                    player.y += 10;
                    map.startFlash();
                    screen.state = 24;
                }
                return tile;
            }
            return 0;
        }
        if (tile >= 31 && tile <= 60) {
            mapInstance.setTile(tileX, tileY, (byte)(tile - 30));
            player.collectCoin();
            return tile;
        }
        if (tile >= 61 && tile <= 90) {
            mapInstance.setTile(tileX, tileY, (byte)(tile - 60));
            player.addEnergy((byte)1);
            return tile;
        }
        if (tile >= 91 && tile <= 120) {
            mapInstance.setTile(tileX, tileY, (byte)(tile - 90));
            player.addLife((byte)1);
            return tile;
        }
        // Codes 121 to 127 are the item-only forms, and taking them empties the cell.
        if (tile == 121) {
            mapInstance.setTile(tileX, tileY, (byte)0);
            player.collectCoin();
            return tile;
        }
        if (tile == 122) {
            mapInstance.setTile(tileX, tileY, (byte)0);
            player.addEnergy((byte)1);
            return tile;
        }
        if (tile == 123) {
            mapInstance.setTile(tileX, tileY, (byte)0);
            player.addLife((byte)1);
            return tile;
        }
        // Codes 124 to 127 and -1 to -120 give items 1 to 4, with pages 14 to 17, and keep the
        // current state as the return state.
        if (tile == 124) {
            mapInstance.setTile(tileX, tileY, (byte)0);
            player.collectItem(1);
            screen.messagePage = 14;
            screen.returnState = screen.state;
            screen.state = 12;
            return tile;
        }
        if (tile == 125) {
            mapInstance.setTile(tileX, tileY, (byte)0);
            player.collectItem(2);
            screen.messagePage = 15;
            screen.returnState = screen.state;
            screen.state = 12;
            return tile;
        }
        if (tile == 126) {
            mapInstance.setTile(tileX, tileY, (byte)0);
            player.collectItem(3);
            screen.messagePage = 16;
            screen.returnState = screen.state;
            screen.state = 12;
            return tile;
        }
        if (tile == 127) {
            mapInstance.setTile(tileX, tileY, (byte)0);
            player.collectItem(4);
            screen.messagePage = 17;
            screen.returnState = screen.state;
            screen.state = 12;
            return tile;
        }
        // Negative codes are in steps of 30 as well, and the base tile is found by negating and
        // then subtracting 0, 30, 60 or 90.
        if (tile >= -30 && tile <= -1) {
            mapInstance.setTile(tileX, tileY, (byte)(-tile));
            player.collectItem(1);
            screen.messagePage = 14;
            screen.returnState = screen.state;
            screen.state = 12;
            return tile;
        }
        if (tile >= -60 && tile <= -31) {
            mapInstance.setTile(tileX, tileY, (byte)(-tile - 30));
            player.collectItem(2);
            screen.messagePage = 15;
            screen.returnState = screen.state;
            screen.state = 12;
            return tile;
        }
        if (tile >= -90 && tile <= -61) {
            mapInstance.setTile(tileX, tileY, (byte)(-tile - 60));
            player.collectItem(3);
            screen.messagePage = 16;
            screen.returnState = screen.state;
            screen.state = 12;
            return tile;
        }
        if (tile >= -120 && tile <= -91) {
            mapInstance.setTile(tileX, tileY, (byte)(-tile - 90));
            player.collectItem(4);
            screen.messagePage = 17;
            screen.returnState = screen.state;
            screen.state = 12;
            return tile;
        }
        // Codes from -121 to -128 fall through to here and report 0, so -123 to -128 reach the
        // sign check in update.
        return 0;
    }

    /**
     * Tile 9 is left as it is here, and the map reacts through handleAction(2). Returns whether it
     * matched, so callers can stop at the first match.
     */
    private static boolean freezeTile(TileMap mapInstance, byte tileX, byte tileY) {
        byte tile = mapInstance.getTile(tileX, tileY);
        if (tile == 9) {
            mapInstance.handleAction((byte)2);
            return true;
        }
        return false;
    }

    /**
     * A tile 21 writes -121 into the cell directly above it and triggers handleAction(2). Returns
     * true so the fire blast stops searching.
     */
    private static boolean breakTile(TileMap mapInstance, byte tileX, byte tileY) {
        if (mapInstance.getTile(tileX, tileY) == 21) {
            mapInstance.setTile(tileX, (byte)(tileY - 1), (byte)-121);
            mapInstance.handleAction((byte)2);
            return true;
        }
        return false;
    }

    /**
     * Takes the player branch when the sprite is the player. Otherwise it runs the checks for a
     * living, vulnerable enemy or the boss.
     */
    private void checkCollisions(Entity sprite) {
        if (shots == null) {
            return;
        }

        if (sprite == player) {
            // Entry 0 is read without a null check here. While it is chasing, touching it returns
            // the shot to the player's hand. Only the first hostile shot that hits deals damage
            // and is reset, and then the method returns.
            shot = (Chaser)shots.elementAt(0);
            if (shot.isChasing() && Collision.overlaps(shot, player)) {
                player.boomerangInHand = true;
                shot.reset();
            }
            if (player.vulnerable && explosion != null && explosion.inPlay && Collision.overlaps(explosion, player)) {
                player.takeDamage((byte)1);
            }
            if (player.vulnerable) {
                for (int shotIdx = 1; shotIdx < shots.size(); shotIdx++) {
                    shot = (Chaser)shots.elementAt(shotIdx);
                    if (shot != null && shot.isStopped() && Collision.overlaps(shot, player)) {
                        player.takeDamage((byte)1);
                        shot.reset();
                        return;
                    }
                }
            }
            return;
        }

        if (!sprite.isAlive() || !sprite.vulnerable) {
            return;
        }

        // Only one area attack is checked per tick, in the order fire blast (2 damage), explosion
        // (5), then bomb, which is reset on contact and deals no damage here.
        if (fireBlast != null && fireBlast.inPlay) {
            if (Collision.overlaps(fireBlast, sprite)) {
                sprite.takeDamage((byte)2);
                dropEnergy(sprite);
            }
        } else if (explosion != null && explosion.inPlay) {
            if (Collision.overlaps(explosion, sprite)) {
                sprite.takeDamage((byte)5);
                dropEnergy(sprite);
            }
        } else if (bomb != null && bomb.inPlay && Collision.overlaps(bomb, sprite)) {
            bomb.reset();
        }

        // The player's shot deals 1 damage. Hostile shots hurt enemies only after being deflected,
        // and at most one does so per tick. vulnerable is read again because earlier hits may have
        // changed it.
        shot = (Chaser)shots.elementAt(0);
        if (shot != null && shot.isStopped() && Collision.overlaps(shot, sprite)) {
            sprite.takeDamage((byte)1);
            dropEnergy(sprite);
        }

        if (sprite.vulnerable) {
            for (int shotIdx = 1; shotIdx < shots.size(); shotIdx++) {
                shot = (Chaser)shots.elementAt(shotIdx);
                if (shot != null && shot.isStopped() && shot.deflected && Collision.overlaps(shot, sprite)) {
                    sprite.takeDamage((byte)1);
                    dropEnergy(sprite);
                    break;
                }
            }
        }

        // Touching the player costs the player 1, and an Enemy also gets updateHorizontal().
        if (player.vulnerable && Collision.overlaps(sprite, player)) {
            if (sprite instanceof Enemy) {
                sprite.updateHorizontal();
            }
            player.takeDamage((byte)1);
        }
    }

    /**
     * The boss never drops anything. For any other sprite killed by the hit, horizontal speed is
     * zeroed, and when random.nextInt() % 2 is non-zero an energy pickup is written into its
     * top-left cell. An empty cell becomes 122, and a base tile 1 to 30 becomes tile+60 (for
     * example 5 becomes 65), which applyTile later turns back into the base tile plus energy.
     * Other codes are left unchanged.
     */
    private void dropEnergy(Entity sprite) {
        if (sprite instanceof Striker) {
            return;
        }
        if (!sprite.isAlive()) {
            sprite.setVelocityX((short)0);
            // nextInt() can be negative, so the remainder is -1, 0 or 1, and only 0 skips the
            // drop.
            if (random.nextInt() % 2 == 0) {
                return;
            }
            byte col = (byte)(sprite.x / 24);
            byte row = (byte)(sprite.y / 24);
            byte tile = map.getTile(col, row);
            if (tile == 0) {
                map.setTile(col, row, (byte)122);
            } else if (tile > 0 && tile <= 30) {
                map.setTile(col, row, (byte)(tile + 60));
            }
        }
    }
}
