public final class Bomb extends Entity
{
    private Entity target;
    private Hero controller;

    public Bomb(final Animation animation) {
        super((byte)14, (byte)14);
        this.animation = animation;
        this.animation.setSequence(0, true);
    }

    @Override
    public final void resetVelocity(final short velocityY) {
        if (velocityY > 0) {
            this.setVelocityX((short)0);
        }
        this.setVelocityY((short)0);
    }

    public final void setTarget(final Entity target) {
        this.target = target;
    }

    public final void setController(final Hero controller) {
        this.controller = controller;
    }

    @Override
    public final void stop() {
        this.reset();
    }

    public final void reset() {
        this.idle = false;
        this.visible = false;
        this.timer = 0;
        this.setVelocityX((short)0);
        this.setVelocityY((short)0);
        this.timerDuration = 0;
        if (this.target != null) {
            this.target.timer = 0;
            this.target.x = (short)(this.x - 11);
            this.target.y = (short)(this.y - 11);
            this.target.idle = true;
            this.target.visible = true;
            this.target.timerDuration = 9;
            this.target.setAnimation(0, 0, 1);
            this.target.animation.reset();
        }
        this.controller.redraw = true;
        this.controller.holdingBomb = false;
    }
}
