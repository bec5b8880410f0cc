/*
 * Enemies of three kinds that walk or fly inside a patrol band from minX to maxX, and for kind 2
 * also shoot. The constructor sets size, health and drawing style per kind: kinds 1 and 2 are 24
 * by 24 walkers with 1 or 2 health, and kind 3 is a 36 by 24 compact flyer. reactTo watches one
 * entity; only kind 2 acts on it, turning towards it, walking after it or firing a shot taken from
 * the pool given to setShots. update keeps the enemy inside its band and turns it around at either
 * bound.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class Enemy extends Entity
{
    private byte kind;
    private short minX;
    private short maxX;
    private short speed;
    private byte attackRange;
    /**
     * Set to 45 when a shot is picked and counted down by reactTo; at 30 the shot is launched, so
     * there are 15 calls of wind-up and 30 more before the enemy can aim again.
     */
    private byte cooldown;
    private Vector shots;
    private Chaser shot;

    public Enemy(final byte kind, final Animation animation) {
        super((byte)24, (byte)24);
        this.vulnerable = true;
        this.kind = kind;
        // kind must be 1, 2 or 3, because any other value leaves animation unassigned before
        // setSequence is called on it.
        switch (kind) {
            case 1: {
                this.width = 24;
                this.height = 24;
                this.animation = animation;
                this.compact = false;
                this.health = 1;
                break;
            }
            case 2: {
                this.width = 24;
                this.height = 24;
                this.animation = animation;
                this.compact = false;
                this.health = 2;
                break;
            }
            case 3: {
                this.width = 36;
                this.height = 24;
                this.animation = animation;
                this.flying = true;
                this.compact = true;
                this.health = 1;
                break;
            }
        }
        this.animation.setSequence(0, true);
        // Pixels added beyond each side of the enemy's own width when deciding whether a target is
        // close enough to shoot.
        this.attackRange = 50;
    }

    public final void setShots(final Vector shots) {
        this.shots = shots;
    }

    public final void setMinX(final short minX) {
        this.minX = minX;
    }

    public final void setMaxX(final short maxX) {
        this.maxX = maxX;
    }

    public final short getSpeed() {
        return this.speed;
    }

    public final void setSpeed(final short speed) {
        this.speed = speed;
    }

    @Override
    public final void updateHorizontal() {
        // Reverses the current direction, using total velocity including any bonus: moving left
        // turns right, moving right turns left, and standing still changes nothing.
        if (this.getTotalVelocityX() < 0) {
            this.moveRight();
        }
        else if (this.getTotalVelocityX() > 0) {
            this.moveLeft();
        }
    }

    public final void moveLeft() {
        this.setVelocityX((short)(-this.speed));
        this.facingLeft = true;
        switch (this.kind) {
            case 1: {
                // A timer of -1 never reaches zero in Entity.updateAnimation, so the walking
                // sequence keeps looping until another sequence is chosen.
                super.setAnimation(1, 1, -1);
                break;
            }
            case 2: {
                super.setAnimation(1, 1, -1);
                break;
            }
            case 3: {
                super.setAnimation(0, 0, -1);
                break;
            }
        }
    }

    private void moveRight() {
        this.setVelocityX(this.speed);
        this.facingLeft = false;
        switch (this.kind) {
            case 1: {
                super.setAnimation(5, 5, -1);
                break;
            }
            case 2: {
                super.setAnimation(5, 5, -1);
                break;
            }
            case 3: {
                super.setAnimation(1, 1, -1);
                break;
            }
        }
    }

    private void idle() {
        super.setVelocityX((short)0);
        // Facing left uses sequence 0 for every kind; facing right uses 4 for the walkers and 1
        // for the flyer.
        if (this.facingLeft) {
            super.setAnimation(0, 0, -1);
        }
        else if (this.kind == 1) {
            super.setAnimation(4, 4, -1);
        }
        else if (this.kind == 2) {
            super.setAnimation(4, 4, -1);
        }
        else if (this.kind == 3) {
            super.setAnimation(1, 1, -1);
        }
    }

    private void pickShot() {
        // first chaser from index 1 on that is not in use
        Chaser found = null;
        if (this.shots != null) {
            for (int i = 1; i < this.shots.size(); i++) {
                if (!((Chaser)this.shots.elementAt(i)).isStopped()) {
                    found = (Chaser)this.shots.elementAt(i);
                    break;
                }
            }
        }
        // When every pooled chaser is skipped, cooldown stays at 0 and the search repeats on the
        // next reactTo call.
        this.shot = found;
        if (found != null) {
            this.shot.setTarget(this);
            if (this.facingLeft) {
                // Plays the attack sequence once (2 facing left, 6 facing right), then
                // Entity.updateAnimation falls back to the resting sequence 0 or 4.
                super.setAnimation(2, 0, 1);
            }
            else {
                super.setAnimation(6, 4, 1);
            }
            this.cooldown = 45;
        }
    }

    public final void reactTo(final Entity entity) {
        if (this.kind != 2) {
            return;
        }
        // While cooldown runs the enemy makes no movement decisions; idle has already zeroed its
        // horizontal speed.
        if (this.cooldown > 0) {
            this.cooldown--;
            // Places the shot just past the edge the enemy faces, 4 pixels down, at speed 5, with
            // a limit 60 pixels further on. Example facing right: x 100, width 24 and shot width w
            // give shot x 124 and limit 184 + w. Facing left gives shot x 100 - w and limit 40.
            if (this.cooldown == 30) {
                this.shot.visible = true;
                this.shot.setStopped(true);
                this.shot.active = false;
                if (this.facingLeft) {
                    this.shot.x = (short)(this.x - this.shot.width);
                    this.shot.y = (short)(this.y + 4);
                    this.shot.setSpeed((short)5);
                    this.shot.setLimit((short)(this.x - 60));
                    this.shot.facingLeft = true;
                    this.shot.setVelocityX((short)(-this.shot.getSpeed()));
                    this.shot.setAnimation(1, 1, -1);
                }
                else {
                    this.shot.x = (short)(this.x + this.width);
                    this.shot.y = (short)(this.y + 4);
                    this.shot.setSpeed((short)5);
                    this.shot.setLimit((short)(this.x + this.width + 60 + this.shot.width));
                    this.shot.facingLeft = false;
                    this.shot.setVelocityX(this.shot.getSpeed());
                    this.shot.setAnimation(0, 0, -1);
                }
            }
        }
        else {
            // An enemy at rest starts patrolling by walking left.
            if (super.getTotalVelocityX() == 0) {
                this.moveLeft();
            }
            // The target only counts when its y is within 24 pixels above or below the enemy's y.
            if (entity.y <= this.y + 24 && entity.y >= this.y - 24) {
                // Either edge of the target must lie strictly inside the attack band. Example: x
                // 100 and width 24 give a band from 50 to 174, so a target at x 160 gets shot at.
                // Equal x values make no choice at all.
                if ((entity.x + entity.width > this.x - this.attackRange && entity.x + entity.width < this.x + this.width + this.attackRange) || (entity.x > this.x - this.attackRange && entity.x < this.x + this.width + this.attackRange)) {
                    if (entity.x < this.x) {
                        this.facingLeft = true;
                        this.idle();
                        this.pickShot();
                    }
                    else if (entity.x > this.x) {
                        this.facingLeft = false;
                        this.idle();
                        this.pickShot();
                    }
                }
                else if ((entity.x + entity.width > this.minX && entity.x + entity.width < this.maxX) || (entity.x > this.minX && entity.x < this.maxX)) {
                    if (entity.x < this.x) {
                        this.moveLeft();
                    }
                    else if (entity.x > this.x) {
                        this.moveRight();
                    }
                }
            }
        }
    }

    @Override
    public final void update(final int elapsed) {
        super.update(elapsed);
        // Clamping runs after the base update has moved the entity. Example: minX 50 and x 48 set
        // x to 50 and turn the enemy right.
        if (this.x < this.minX) {
            this.x = this.minX;
            this.moveRight();
        }
        else if (this.x + this.width > this.maxX) {
            this.x = (short)(this.maxX - this.width);
            this.moveLeft();
        }
    }

    @Override
    public final void takeDamage(final byte damage) {
        // The 15-unit flash also keeps the enemy invulnerable until Entity.update ends it. Health
        // can drop below zero, and the flash's end then removes the enemy from play.
        this.flashDuration = 15;
        this.vulnerable = false;
        this.health -= damage;
    }

    @Override
    public final boolean isAlive() {
        return this.health > 0;
    }

    @Override
    public final void draw(final Graphics graphics, final int offsetX, final int offsetY) {
        super.draw(graphics, offsetX, offsetY);
    }
}
