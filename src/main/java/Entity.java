/*
 * Base game object holding position, size, flags and a horizontal speed split into its own part
 * and a bonus part. update advances the animation state machine first, then the damage flash, then
 * the countdown timer, whose expiry calls the overridable stop. draw skips anything outside a 240
 * by 320 area and anchors the animation at the entity's horizontal middle and bottom edge, or at
 * its vertical middle when compact.
 */
import javax.microedition.lcdui.Graphics;

public class Entity
{
    public short x;
    public short y;
    public byte width;
    public byte height;
    private short velocityX;
    private short velocityY;
    private short bonusVelocity;
    public boolean visible;
    public boolean vulnerable;
    public boolean facingLeft;
    public boolean inPlay;
    public boolean controllable;
    public byte flashDuration;
    private byte flashTimer;
    public boolean flying;
    public boolean dead;
    public byte timerDuration;
    public byte timer;
    public byte health;
    public Animation animation;
    public boolean compact;
    private int currentAnimation = 0;
    private int nextAnimation = 0;
    private int animationTimer = 0;

    public Entity(final byte width, final byte height) {
        super();
        this.width = width;
        this.height = height;
    }

    public final short getTotalVelocityX() {
        // Example: own velocity -3 with bonus 2 gives -1.
        return (short)(this.velocityX + this.bonusVelocity);
    }

    public final void setVelocityX(final short velocityX) {
        this.velocityX = velocityX;
    }

    public final short getVelocityY() {
        // Only the value read here is limited to the range -6 to 6; the stored speed keeps its
        // full value.
        if (this.velocityY > 6) {
            return 6;
        }
        if (this.velocityY < -6) {
            return -6;
        }
        return this.velocityY;
    }

    public final void setVelocityY(final short velocityY) {
        this.velocityY = velocityY;
    }

    public void updateHorizontal() {
        this.velocityX = 0;
    }

    public void resetVelocity(final short velocityY) {
        this.velocityY = 0;
    }

    public boolean isAlive() {
        return this.health > 0;
    }

    public void stop() {
        this.inPlay = false;
        this.visible = false;
    }

    public void takeDamage(final byte damage) {
    }

    public final void accelerateY(final short amount) {
        this.velocityY += 1;
    }

    public final void setBonusVelocity(final short bonusVelocity) {
        this.bonusVelocity = bonusVelocity;
    }

    public final void resetAnimation() {
        this.currentAnimation = 0;
        this.nextAnimation = 0;
        this.animationTimer = 0;
    }

    public final void setAnimation(final int currentAnimation, final int nextAnimation, final int animationTimer) {
        // The animation restarts only for a new sequence or once the previous timer has run out,
        // so repeating the same call every frame does not restart it.
        if (currentAnimation != this.currentAnimation || this.animationTimer == 0) {
            this.animation.playing = true;
            this.animationTimer = animationTimer;
            this.nextAnimation = nextAnimation;
            this.currentAnimation = currentAnimation;
            this.animation.reset();
        }
    }

    public final void updateAnimation() {
        // Each end of a sequence uses up one play. Example: setAnimation(2, 0, 1) plays sequence 2
        // once, then switches to sequence 0 with timer -1, which loops indefinitely. A next value
        // of -1 instead stops playback on the last sequence.
        if (this.animationTimer != 0 && this.animation.playing) {
            if (this.animation.isSequenceEnd()) {
                --this.animationTimer;
                if (this.animationTimer == 0) {
                    if (this.nextAnimation != -1) {
                        this.setAnimation(this.nextAnimation, -1, -1);
                    }
                    else {
                        this.animation.playing = false;
                        this.animationTimer = 0;
                    }
                }
            }
            this.animation.setSequence(this.currentAnimation, true);
        }
    }

    public void update(final int elapsed) {
        this.updateAnimation();
        if (this.flashDuration > 0) {
            // Until the accumulated time reaches flashDuration, visibility flips on every update,
            // which makes the entity blink. At the end it shows again and becomes vulnerable, or
            // leaves play if its health is gone.
            this.flashTimer += elapsed;
            if (this.flashTimer >= this.flashDuration) {
                this.flashTimer = 0;
                this.flashDuration = 0;
                this.visible = true;
                this.vulnerable = true;
                if (!this.isAlive()) {
                    this.visible = false;
                    this.inPlay = false;
                }
            }
            else {
                this.visible = !this.visible;
            }
        }
        if (this.timerDuration > 0) {
            this.timer += elapsed;
            if (this.timer >= this.timerDuration) {
                this.timerDuration = 0;
                this.timer = 0;
                // stop is overridable, so subclasses hook expiry here; Bomb turns it into its
                // explosion.
                this.stop();
            }
        }
    }

    public void draw(final Graphics graphics, final int offsetX, final int offsetY) {
        final int drawX = offsetX + this.x + this.width / 2;
        int drawY = offsetY + this.y + this.height;
        if (drawX + this.width < 0 || drawX > 240 || drawY + this.height < 0 || drawY > 320) {
            return;
        }
        if (this.compact) {
            drawY = offsetY + this.y + this.height / 2;
        }
        if (this.animation != null) {
            this.animation.draw(drawX, drawY, graphics);
        }
    }
}
