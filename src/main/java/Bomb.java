/**
 * Bomb entity, 14 by 14, that the hero holds. When Entity.update's countdown expires it calls
 * stop, which here runs reset: the bomb leaves play, its motion stops, and the linked explosion
 * entity starts 11 pixels up and left of it with a 9-unit timer. Control then returns to the hero,
 * so setHero must be called before any stop or reset.
 */
public final class Bomb extends Entity
{
    private Entity explosion;
    private Hero hero;

    public Bomb(final Animation animation) {
        super((byte)14, (byte)14);
        this.animation = animation;
        this.animation.setSequence(0, true);
    }

    @Override
    public final void resetVelocity(final short velocityY) {
        // A positive vertical speed passed in also cancels horizontal drift, so the bomb does not
        // slide once that contact happens.
        if (velocityY > 0) {
            this.setVelocityX((short)0);
        }
        this.setVelocityY((short)0);
    }

    public final void setExplosion(final Entity explosion) {
        this.explosion = explosion;
    }

    public final void setHero(final Hero hero) {
        this.hero = hero;
    }

    @Override
    public final void stop() {
        this.reset();
    }

    public final void reset() {
        this.inPlay = false;
        this.visible = false;
        this.timer = 0;
        this.setVelocityX((short)0);
        this.setVelocityY((short)0);
        this.timerDuration = 0;
        if (this.explosion != null) {
            this.explosion.timer = 0;
            this.explosion.x = (short)(this.x - 11);
            this.explosion.y = (short)(this.y - 11);
            this.explosion.inPlay = true;
            this.explosion.visible = true;
            this.explosion.timerDuration = 9;
            this.explosion.setAnimation(0, 0, 1);
            this.explosion.animation.reset();
        }
        this.hero.controllable = true;
        this.hero.holdingBomb = false;
    }
}
