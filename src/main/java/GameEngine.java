import java.util.Random;
import java.util.Vector;

public final class GameEngine {
    private GameScreen state;
    private TileMap map;
    private Hero player;
    private Vector bullets;
    private Vector hazards;
    private Vector pickups;
    private Vector missiles;
    private Entity chaser;
    private Entity anchor;
    private Bomb monster;
    private Entity trap;
    private Striker powerup;
    private Entity leftOrb;
    private Entity rightOrb;
    private Entity floater;
    private Enemy current;
    private Chaser currentMissile;
    private byte[] hitBuffer;

    private boolean canUseKeyA = true;
    private boolean canUseKeyB = true;
    private int hazardTimer = 0;

    private static Random random = new Random();

    public GameEngine(GameScreen state, TileMap map, Hero player, Vector bullets, Vector hazards, Vector pickups, Vector missiles) {
        this.state = state;
        this.map = map;
        this.player = player;
        this.bullets = bullets;
        this.hazards = hazards;
        this.pickups = pickups;
        this.missiles = missiles;
        this.hitBuffer = new byte[3];
    }

    public final void setChaser(Entity chaser) {
        this.chaser = chaser;
    }

    public final void setAnchor(Entity anchor) {
        if (GameScreen.verifyString0()) {
            return;
        }
        this.anchor = anchor;
    }

    public final void setMonster(Bomb monster) {
        if (GameScreen.verifyString0()) {
            return;
        }
        this.monster = monster;
    }

    public final void setTrap(Entity trap) {
        if (GameScreen.verifyString9()) {
            return;
        }
        this.trap = trap;
    }

    public final void setPowerup(Striker powerup, Entity leftOrb, Entity rightOrb, Entity floater) {
        this.powerup = powerup;
        this.leftOrb = leftOrb;
        this.rightOrb = rightOrb;
        this.floater = floater;
    }

    public final void update(int deltaTicks) {
        if (missiles != null) {
            currentMissile = (Chaser) missiles.elementAt(0);
            if (currentMissile != null && currentMissile.isStopped()) {
                if (state.state == 5) {
                    TileMap tileMap = map;
                    byte colCoordinate = (byte) (currentMissile.x / 24);
                    byte rowCoordinate = (byte) (currentMissile.y / 24);
                    byte interactionType = 0;
                    byte col = colCoordinate;
                    if (TileMap.isCursorAt(col, rowCoordinate, interactionType)) {
                        tileMap.handleAction((byte) 0);
                    }
                }
                currentMissile.update(1);
            }

            for (int missileIdx = 1; missileIdx < missiles.size(); missileIdx++) {
                currentMissile = (Chaser)missiles.elementAt(missileIdx);
                if (currentMissile != null && currentMissile.isStopped()) {
                    currentMissile.update(1);
                    if (anchor != null && anchor.idle) {
                        if (Collision.overlaps(currentMissile, anchor)) {
                            currentMissile.deflected = true;
                            if (!currentMissile.facingLeft) {
                                currentMissile.x = (short)(anchor.x - currentMissile.width);
                                currentMissile.setSpeed((short)5);
                                currentMissile.setLimit((short)(anchor.x - 60));
                                currentMissile.facingLeft = true;
                                currentMissile.setVelocityX((short)(-currentMissile.getSpeed()));
                            } else {
                                currentMissile.x = (short)(anchor.x + anchor.width);
                                currentMissile.setSpeed((short)5);
                                currentMissile.setLimit((short)(anchor.x + anchor.width + 60 + currentMissile.width));
                                currentMissile.facingLeft = false;
                                currentMissile.setVelocityX(currentMissile.getSpeed());
                            }
                        }
                    }
                }
            }
        }

        if (anchor != null && anchor.idle) {
            int baseRow = anchor.y / 24;
            int supportRow = baseRow + 1;
            int overheadRow = baseRow + 2;
            int centerX = (anchor.x + anchor.width / 2) / 24;

            // Each lower row is only checked while nothing was collected above it
            if (centerX >= 0 && centerX < map.getColumns() && overheadRow >= 0 && overheadRow < map.getRows()
                    && !collectTile(map, (byte)centerX, (byte)overheadRow)
                    && supportRow >= 0 && supportRow < map.getRows()
                    && !collectTile(map, (byte)centerX, (byte)supportRow)
                    && baseRow >= 0 && baseRow < map.getRows()) {
                collectTile(map, (byte)centerX, (byte)baseRow);
            }

            anchor.update(1);

            if (leftOrb != null && leftOrb.idle && Collision.overlaps(leftOrb, anchor)) {
                leftOrb.idle = false;
                leftOrb.visible = false;
            }
            if (rightOrb != null && rightOrb.idle && Collision.overlaps(rightOrb, anchor)) {
                rightOrb.idle = false;
                rightOrb.visible = false;
            }
        }

        if (chaser != null && chaser.idle) {
            if (player != null) {
                if (player.facingLeft) {
                    if (chaser.facingLeft) {
                        chaser.x = (short)(player.x - chaser.width);
                    } else {
                        chaser.idle = false;
                        chaser.visible = false;
                    }
                } else if (chaser.facingLeft) {
                    chaser.idle = false;
                    chaser.visible = false;
                } else {
                    chaser.x = (short)(player.x + player.width);
                }
                chaser.y = (short)(player.y - 8);
            }

            if (chaser.animation.getCurrentFrame() == 1) {
                int triggerRow = chaser.y / 24 + 1;
                int centerCol = chaser.x / 24;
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

            chaser.update(1);
        }

        if (trap != null && trap.idle) {
            int leftColumn = trap.x / 24;
            int rightColumn = (trap.x + trap.width) / 24;
            int topRow = trap.y / 24;
            int bottomRow = (trap.y + trap.height) / 24;

            for (int col = leftColumn; col <= rightColumn; col++) {
                if (col >= 0 && col < map.getColumns()) {
                    for (int row = topRow; row <= bottomRow; row++) {
                        if (row >= 0 && row < map.getRows()) {
                            TileMap tileMap = map;
                            byte rowByte = (byte)row;
                            byte colByte = (byte)col;
                            byte tile = tileMap.getTile(colByte, rowByte);
                            boolean found = false;
                            if (tile == 7) {
                                tileMap.setTile(colByte, rowByte, (byte)0);
                                found = true;
                            }
                            if (found) {
                                break;
                            }
                        }
                    }
                }
            }

            trap.update(1);
        }

        if (player != null) {
            Entity hero = player;
            boolean falling = player.getVelocityY() > 0;
            GameEngine self = this;
            byte leftTile = (byte)(player.x / 24);
            byte topTile = (byte)(self.player.y / 24);
            byte rightTile = (byte)((self.player.x + self.player.width - 1) / 24);
            byte bottomTile = (byte)((self.player.y + self.player.height) / 24);

            if (!self.player.isAlive()) {
                if (self.player.idle) {
                    self.player.stop();
                }
                if (self.player.lives > 0) {
                    self.player.health = 3;
                    self.player.lives--;
                } else if (self.player.lives == 0) {
                    self.player.visible = false;
                    self.state.returnState = self.state.state;
                    self.state.counter = 0;
                    self.state.state = 18;
                    return;
                }
                self.player.respawn();
                self.state.state = 5;
                self.state.returnState = 5;
                return;
            }

            if (bottomTile >= self.map.getRows()) {
                if (!self.player.isSwimming()) {
                    self.player.health = 0;
                }
            } else if (self.applyTile(self.map, leftTile, topTile) == 0
                    && self.applyTile(self.map, rightTile, topTile) == 0
                    && self.applyTile(self.map, rightTile, bottomTile) == 0
                    && self.applyTile(self.map, leftTile, bottomTile) == 0) {
                if (self.player.isSwimming() && (leftTile == TileMap.cursor[0] || leftTile == TileMap.cursor[0] + 1) && topTile == TileMap.cursor[1]) {
                    self.player.x = (short)(TileMap.cursor[6] * 24);
                    self.player.y = (short)(TileMap.cursor[7] * 24 + 24 - self.player.height - 1);
                    self.player.boomerang.reset();
                    self.player.setSwimming(false);
                    self.player.boomerangInHand = true;
                    self.player.idle();
                    self.player.setVelocityY((short)0);
                    self.state.returnState = 6;
                    self.state.state = 6;
                    self.state.loadProgress = 21;
                    self.state.state = 12;
                    return;
                } else if (self.map.getTile(rightTile, bottomTile) == 28) {
                    if (falling) {
                        self.map.setTile(rightTile, bottomTile, (byte)29);
                        hero.y = (short)(bottomTile * 24 - hero.height + 8);
                    }
                } else if (self.map.getTile(rightTile, bottomTile) == 29) {
                    self.map.setTile(rightTile, bottomTile, (byte)30);
                    hero.y = (short)(bottomTile * 24 - hero.height);
                    ((Hero)hero).launch((short)-25);
                } else if (self.map.getTile(rightTile, bottomTile) == 30) {
                    if (falling) {
                        self.map.setTile(rightTile, bottomTile, (byte)28);
                    }
                } else {
                    byte cellValue = self.map.getTile(rightTile, topTile);
                    if (cellValue == 24) {
                        if (self.state.state == 5) {
                            self.map.handleAction((byte)0);
                            self.player.x = (short)(TileMap.cursor[6] * 24);
                            self.player.y = (short)(TileMap.cursor[7] * 24 + 24 - self.player.height - 1);
                            self.player.boomerang.reset();
                            self.player.boomerangInHand = true;
                            self.player.idle();
                            self.player.setVelocityY((short)0);
                            self.state.returnState = 6;
                            self.state.state = 6;
                            self.state.loadProgress = 21;
                            self.state.state = 12;
                            return;
                        }

                        if (self.state.state == 6) {
                            if (self.state.stage == 1) {
                                self.player.x = (short)(TileMap.cursor[0] * 24 + 48);
                                self.player.y = (short)(TileMap.cursor[1] * 24 - self.player.height - 24);
                            } else {
                                self.player.x = (short)(TileMap.cursor[0] * 24 + 24);
                                self.player.y = (short)(TileMap.cursor[1] * 24 + 24 - self.player.height - 1);
                            }
                            self.player.boomerang.reset();
                            self.player.boomerangInHand = true;
                            self.player.idle();
                            self.player.setVelocityY((short)0);
                            self.state.returnState = 5;
                            self.state.state = 5;
                            return;
                        }
                    } else if (cellValue == 22) {
                        self.state.nextStage();
                    } else if (cellValue >= -128 && cellValue <= -123) {
                        self.map.resetTile(rightTile, topTile);
                        int itemSlot = (-cellValue) - 123;
                        if (self.state.stage == 2) {
                            itemSlot += 4;
                        } else if (self.state.stage == 3) {
                            itemSlot += 5;
                        } else if (self.state.stage == 4) {
                            itemSlot += 6;
                        }
                        itemSlot += 3;
                        self.state.loadProgress = itemSlot;
                        self.state.state = 12;
                    } else if (self.canUseKeyA && cellValue == 21 && self.state.stage == 1) {
                        self.canUseKeyA = false;
                        self.state.loadProgress = 12;
                        self.state.state = 12;
                    } else if (self.canUseKeyB && cellValue == 9 && self.state.stage == 2) {
                        self.canUseKeyB = false;
                        self.state.loadProgress = 13;
                        self.state.state = 12;
                    }
                }
            }
        }

        moveSprite(player, 1);
        if (monster != null && monster.idle) {
            moveSprite(monster, 1);
        }

        if (bullets != null) {
            for (int bulletIdx = 0; bulletIdx < bullets.size(); bulletIdx++) {
                current = (Enemy) bullets.elementAt(bulletIdx);
                if (current != null) {
                    if (current.dead) {
                        break;
                    }
                    if (current.idle) {
                        moveSprite(current, 1);
                    }
                    if (current.isAlive()) {
                        checkCollisions(current);
                    }
                }
            }
        }

        if (hazards != null) {
            for (int hazardIdx = 0; hazardIdx < hazards.size(); hazardIdx++) {
                current = (Enemy) hazards.elementAt(hazardIdx);
                if (current != null) {
                    if (current.dead) {
                        break;
                    }
                    if (current.idle) {
                        moveSprite(current, 1);
                    }
                    if (current.isAlive()) {
                        current.reactTo(player);
                        checkCollisions(current);
                    }
                }
            }
        }

        if (pickups != null) {
            for (int pickupIdx = 0; pickupIdx < pickups.size(); pickupIdx++) {
                current = (Enemy) pickups.elementAt(pickupIdx);
                if (current != null) {
                    if (current.dead) {
                        break;
                    }
                    if (current.idle) {
                        moveSprite(current, 1);
                    }
                    if (current.isAlive()) {
                        checkCollisions(current);
                    }
                }
            }
        }

        if (powerup != null && powerup.idle) {
            if (powerup.isAlive()) {
                powerup.update();
                moveSprite(powerup, 1);
                checkCollisions(powerup);
                hazardTimer = 0;
            } else {
                if (hazardTimer++ == 75) {
                    state.phaseTimer = 0;
                    state.state = 25;
                }
                moveSprite(powerup, 1);
            }
        }

        if (leftOrb != null && leftOrb.idle) {
            if (player.invulnerable && player.slot != 2 && Collision.overlaps(leftOrb, player)) {
                player.takeDamage((byte)1);
            }
            leftOrb.x = (short)(leftOrb.x + leftOrb.getTotalVelocityX());
            leftOrb.y = (short)(leftOrb.y + leftOrb.getVelocityY());
            leftOrb.update(1);
        } else if (rightOrb != null && rightOrb.idle) {
            if (player.invulnerable && player.slot != 4 && Collision.overlaps(rightOrb, player)) {
                player.takeDamage((byte)1);
            }
            rightOrb.x = (short)(rightOrb.x + rightOrb.getTotalVelocityX());
            rightOrb.y = (short)(rightOrb.y + rightOrb.getVelocityY());
            rightOrb.update(1);
        } else if (floater != null && floater.idle) {
            if (player.invulnerable && Collision.overlaps(floater, player)) {
                player.takeDamage((byte)1);
            }
            floater.update(1);
        }

        checkCollisions(player);
    }

    private void moveSprite(Entity sprite, int frames) {
        short slideBonus = 0;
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

        if (sprite != player && anchor != null && anchor.idle && Collision.overlaps(anchor, sprite)) {
            sprite.updateHorizontal();
        }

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

            if (sprite instanceof Bomb && hitBuffer[2] != -1 && hitBuffer[2] != -2) {
                ((Bomb)sprite).reset();
            }
        } else {
            sprite.y = (short)nextY;
        }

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
        if (GameScreen.verifyString0()) {
            return 0;
        }
        byte tile = mapInstance.getTile(tileX, tileY);
        if (tile == 0) {
            return 0;
        }
        if (tile > 0 && tile <= 30) {
            if (tile == 26) {
                mapInstance.setTile(tileX, tileY, (byte)0);
                TileMap.instance.handleAction((byte)2);
                state.loadProgress = 18;
                state.returnState = state.state;
                state.state = 12;
                return tile;
            }
            if (tile == 27) {
                if (player.getVelocityY() < 0) {
                    player.resetVelocity((short)0);
                    player.y += 10;
                    map.startFlash();
                    state.state = 24;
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
        if (tile == 124) {
            mapInstance.setTile(tileX, tileY, (byte)0);
            Hero pl = player;
            pl.collectItem(1);
            state.loadProgress = 14;
            state.returnState = state.state;
            state.state = 12;
            return tile;
        }
        if (tile == 125) {
            mapInstance.setTile(tileX, tileY, (byte)0);
            Hero pl = player;
            pl.collectItem(2);
            state.loadProgress = 15;
            state.returnState = state.state;
            state.state = 12;
            return tile;
        }
        if (tile == 126) {
            mapInstance.setTile(tileX, tileY, (byte)0);
            Hero pl = player;
            pl.collectItem(3);
            state.loadProgress = 16;
            state.returnState = state.state;
            state.state = 12;
            return tile;
        }
        if (tile == 127) {
            mapInstance.setTile(tileX, tileY, (byte)0);
            Hero pl = player;
            pl.collectItem(4);
            state.loadProgress = 17;
            state.returnState = state.state;
            state.state = 12;
            return tile;
        }
        if (tile >= -30 && tile <= -1) {
            mapInstance.setTile(tileX, tileY, (byte)(-tile));
            Hero pl = player;
            pl.collectItem(1);
            state.loadProgress = 14;
            state.returnState = state.state;
            state.state = 12;
            return tile;
        }
        if (tile >= -60 && tile <= -31) {
            mapInstance.setTile(tileX, tileY, (byte)(-tile - 30));
            Hero pl = player;
            pl.collectItem(2);
            state.loadProgress = 15;
            state.returnState = state.state;
            state.state = 12;
            return tile;
        }
        if (tile >= -90 && tile <= -61) {
            mapInstance.setTile(tileX, tileY, (byte)(-tile - 60));
            Hero pl = player;
            pl.collectItem(3);
            state.loadProgress = 16;
            state.returnState = state.state;
            state.state = 12;
            return tile;
        }
        if (tile >= -120 && tile <= -91) {
            mapInstance.setTile(tileX, tileY, (byte)(-tile - 90));
            Hero pl = player;
            pl.collectItem(4);
            state.loadProgress = 17;
            state.returnState = state.state;
            state.state = 12;
            return tile;
        }
        return 0;
    }

    private static boolean collectTile(TileMap mapInstance, byte tileX, byte tileY) {
        byte tile = mapInstance.getTile(tileX, tileY);
        if (tile == 9) {
            mapInstance.handleAction((byte)2);
            return true;
        }
        return false;
    }

    private static boolean breakTile(TileMap mapInstance, byte tileX, byte tileY) {
        if (mapInstance.getTile(tileX, tileY) == 21) {
            mapInstance.setTile(tileX, (byte)(tileY - 1), (byte)-121);
            mapInstance.handleAction((byte)2);
            return true;
        }
        return false;
    }

    private void checkCollisions(Entity sprite) {
        if (missiles == null) {
            return;
        }

        if (sprite == player) {
            currentMissile = (Chaser)missiles.elementAt(0);
            if (currentMissile.isChasing() && Collision.overlaps(currentMissile, player)) {
                player.boomerangInHand = true;
                currentMissile.reset();
            }
            if (player.invulnerable && trap != null && trap.idle && Collision.overlaps(trap, player)) {
                player.takeDamage((byte)1);
            }
            if (player.invulnerable) {
                for (int missileIdx = 1; missileIdx < missiles.size(); missileIdx++) {
                    currentMissile = (Chaser)missiles.elementAt(missileIdx);
                    if (currentMissile != null && currentMissile.isStopped() && Collision.overlaps(currentMissile, player)) {
                        player.takeDamage((byte)1);
                        currentMissile.reset();
                        return;
                    }
                }
            }
            return;
        }

        if (!sprite.isAlive() || !sprite.invulnerable) {
            return;
        }

        if (chaser != null && chaser.idle) {
            if (Collision.overlaps(chaser, sprite)) {
                sprite.takeDamage((byte)2);
                scatterTile(sprite);
            }
        } else if (trap != null && trap.idle) {
            if (Collision.overlaps(trap, sprite)) {
                sprite.takeDamage((byte)5);
                scatterTile(sprite);
            }
        } else if (monster != null && monster.idle && Collision.overlaps(monster, sprite)) {
            monster.reset();
        }

        currentMissile = (Chaser)missiles.elementAt(0);
        if (currentMissile != null && currentMissile.isStopped() && Collision.overlaps(currentMissile, sprite)) {
            sprite.takeDamage((byte)1);
            scatterTile(sprite);
        }

        if (sprite.invulnerable) {
            for (int missileIdx = 1; missileIdx < missiles.size(); missileIdx++) {
                currentMissile = (Chaser)missiles.elementAt(missileIdx);
                if (currentMissile != null && currentMissile.isStopped() && currentMissile.deflected && Collision.overlaps(currentMissile, sprite)) {
                    sprite.takeDamage((byte)1);
                    scatterTile(sprite);
                    break;
                }
            }
        }

        if (player.invulnerable && Collision.overlaps(sprite, player)) {
            if (sprite instanceof Enemy) {
                sprite.updateHorizontal();
            }
            player.takeDamage((byte)1);
        }
    }

    private void scatterTile(Entity sprite) {
        if (sprite instanceof Striker) {
            return;
        }
        if (!sprite.isAlive()) {
            sprite.setVelocityX((short)0);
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
