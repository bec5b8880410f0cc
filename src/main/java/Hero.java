/*
 * Player entity that tracks lives, coins, score, weapon energy and four collectable items, and
 * drives the boomerang, bomb, fire and ice entities held in its public fields. Input methods such
 * as moveLeft, jump, useItem and switchItem set velocity, facing and animation frames at once.
 * update(delta) does the per-tick work: it drains energy while flying, keeps a held bomb beside
 * the player, releases the boomerang when throwDelay runs out and applies an item switch at frame
 * 1 of switchEffect. restart() clears progress and calls reset(), which restores the per-life
 * state at the point given to setSpawn().
 */
import javax.microedition.lcdui.Graphics;

public final class Hero extends Entity {

    // weapon energy, capped at 5; used up by weapons and while flying
    private byte energy;

    // goes up by one every 10 calls of collectCoin()
    public byte lives;

    public byte coins;

    public int score;

    // whether the item for slot 1..4 has been collected
    public boolean[] itemFlags;

    // the slot of the item in use, 0 for none
    public byte slot;

    // the slot selected to be switched to once the effect animation reaches frame 1
    public byte nextSlot;

    /**
     * Only launch() sets this false; resetVelocity with a positive velocity, setSwimming and reset
     * set it true.
     */
    private boolean onGround;

    public boolean boomerangInHand;

    // ticks until the boomerang is released
    public byte throwDelay;

    private boolean swimming;

    // allows one jump or dash right after leaving the water
    private boolean pendingJump;

    // true while the bomb is held with the slot 1 weapon
    public boolean holdingBomb;

    public short slideSpeed;

    // entity thrown with the slot 2 weapon
    public Entity fireBlast;

    // entity dropped with the slot 4 weapon
    public Entity iceBlast;

    // entity held with the slot 1 weapon
    public Bomb bomb;

    // animation drawn over the player when switching items
    public Animation switchEffect;

    // accumulates update time while flying, each 30 costs one energy
    private byte flightTime;

    /**
     * Index into frameOffsets, 0 for the plain form and 1 to 4 for the item forms, matching slot.
     */
    public byte form;

    // offset of the left-facing frames, per item
    private byte[] frameOffsets = {5, 7, 6, 6, 5};

    private Animation plainForm;
    public Animation bombForm;
    public Animation fireForm;
    public Animation angelForm;
    public Animation iceForm;
    public Animation swimAnimation;

    /**
     * Must be assigned before throwDelay reaches 0 in update, which dereferences it.
     */
    public Chaser boomerang;

    // speed of the boomerang
    private short boomerangSpeed;

    // distance the boomerang travels
    private short boomerangReach;

    private short spawnX;
    private short spawnY;

    public boolean inEnding;
    public byte swimJump;


    /**
     * The spawn point is still 0,0 here, so the reset() reached through restart() places the hero
     * at the origin until setSpawn and reset are called again.
     */
    public Hero(Animation plainForm, Animation bombForm, Animation fireForm, Animation angelForm, Animation iceForm)
    {
        super((byte) 6,(byte) 24);
        swimJump = 0;
        energy = 5;
        lives = 3;
        coins = 0;
        score = 0;
        // Index i holds slot i+1, so every read uses itemFlags[slot-1] and needs a slot from 1 to
        // 4.
        itemFlags = new boolean[4];

        this.plainForm = plainForm;
        this.bombForm = bombForm;
        this.fireForm = fireForm;
        this.angelForm = angelForm;
        this.iceForm = iceForm;
        animation = this.plainForm;
        boomerangReach = 75;
        boomerangSpeed = 5;
        restart();
    }

    /**
     * Clears the progress that reset() keeps, namely lives, coins, score and collected items, and
     * then restores the per-life state.
     */
    public final void restart()
    {
        lives = 3;
        coins = 0;
        score = 0;

        for(int i = 0; i<itemFlags.length;i++) itemFlags[i] = false;

        reset();
    }

    public final void collectCoin() {
        coins++;
        // Example: with 9 coins the tenth raises coins to 10, adds a life and sets coins back to
        // 0; every coin adds 30 to the score.
        if(coins == 10) {
            lives++;
            coins = 0;
        }

        score += 30;
    }

    public final void addLife(byte count) {
        lives++;
    }

    public final void addEnergy(byte amount) {
        energy += amount;
        // Example: energy 4 plus 3 gives 7, which is clamped to 5.
        if(energy>5)energy = 5;
    }

    private void useEnergy() {
        energy--;
        // Clamps at 0, so spending with no energy left keeps it at 0.
        if(energy<0)energy=0;
    }

    public final int getEnergy() {
        return energy;
    }

    public final void idle()
    {
        // Horizontal velocity is cleared even when the hero is not controllable; only the frame
        // choice is skipped.
        super.setVelocityX((short)0);

        if(!controllable)
            return;

        // In water only slots 2 and 4 have standing frames; for any other slot the current
        // animation is left as it is.
        if(swimming) {
            if(!this.facingLeft) {
                if(slot==2)super.setAnimation(2,2,-1);
                else if(slot==4)super.setAnimation(0,0,-1);
            } else {
                if(slot==2)super.setAnimation(6,6,-1);
                else if(slot==4)super.setAnimation(4,4,-1);
            }
            return;
        }

        if(!facingLeft) {
            if(flying==false) super.setAnimation(0,0,-1);
        } else {
            // The left-facing frames start at frameOffsets[form], for example frame 6 for form 2.
            // While flying, the flight frame is kept.
            if(flying==false) super.setAnimation(frameOffsets[form],0,-1);
        }
    }

    public final void moveLeft()
    {
        if(!controllable) return;

        super.setVelocityX((short) -5);

        if(!facingLeft)
            facingLeft = true;

        // Returning here keeps the walk and flight frames below from replacing the swim frame.
        if(swimming) {
            if(slot==2)super.setAnimation(7,7,-1);
            else if(slot==4)super.setAnimation(5,5,-1);
            return;
        }

        // The walk frame is chosen only when canMove() holds, so in the air the jump frame stays.
        // Facing left in form 0, the walk frame is 1 + 5 = 6.
        if(flying==true) super.setAnimation(11,0,-1);
        else if(canMove()) super.setAnimation(1+frameOffsets[form],0,-1);
    }

    public final void moveRight()
    {
        if(!controllable) return;

        super.setVelocityX((short) 5);

        if(facingLeft)
            facingLeft = false;

        if(swimming) {
            if(slot==2)super.setAnimation(3,3,-1);
            else if(slot==4)super.setAnimation(1,1,-1);
            return;
        }

        if(flying==true) super.setAnimation(5,0,-1);
        else if(canMove()) super.setAnimation(1,0,-1);
    }

    public final void throwBoomerang()
    {
        if(GameScreen.verifyString9()) return;

        // With a bomb held, the same input throws the bomb instead of the boomerang.
        if(holdingBomb) {
            throwBomb();
            return;
        }

        if(swimming) return;

        if(!facingLeft) {
            if(flying==false) super.setAnimation(4, 0, 1);
            else super.setAnimation(4, 5, 1);
        } else {
            if(flying==false) super.setAnimation(4+frameOffsets[form], frameOffsets[form], 1);
            else super.setAnimation(4+frameOffsets[form], 11, 1);
        }

        // The boomerang is released by update once three ticks have passed, so the throw frame
        // shows first.
        throwDelay = 3;
    }

    public final void setSwimming(boolean val)
    {
        swimming = val;
        // Both entering and leaving the water count as standing, and any sliding is cancelled.
        onGround = true;
        slideSpeed = 0;

        if(swimming) {
            setVelocityY((short)0);
            setBonusVelocity((short)0);
            super.setVelocityX((short)0);
            // Entering the water stops all motion and sets pendingJump, which jump() and the dash
            // methods accept in place of canMove(). A jump on land or a call to resetVelocity
            // clears it.
            pendingJump = true;
            animation = swimAnimation;
            super.resetAnimation();

            if(slot==2) {
                if(facingLeft)
                    super.setAnimation(6,6,-1);
                else super.setAnimation(2,2,-1);
                // Applies the swim frame at once rather than waiting for the next animation
                // update.
                super.updateAnimation();
            }
            else if(slot==4){
                if(facingLeft)
                    super.setAnimation(4,4,-1);
                else super.setAnimation(0,0,-1);
                super.updateAnimation();
            }
        }
        else {
            // Resets the swim animation before leaving it. Only slots 2 and 4 switch back to their
            // form animation here.
            animation.reset();
            super.resetAnimation();
            if(slot==2) {
                animation = fireForm;
                super.resetAnimation();
                if(!facingLeft)
                    super.setAnimation(2, 3, 1);
                else super.setAnimation(8, 9, 1);
                super.updateAnimation();
            }
            else if(slot==4){
                animation = iceForm;
                super.resetAnimation();
                if(!facingLeft)
                    super.setAnimation(2, 3, 1);
                else super.setAnimation(7, 8, 1);
                super.updateAnimation();
            }
        }
    }

    public final boolean isSwimming() {
        return swimming;
    }

    public final boolean canMove() {
        // Requires standing on ground with no vertical velocity and no held bomb; jumping, dashing
        // and the walk frame all depend on this.
        if(onGround && this.getVelocityY()==0 && !holdingBomb) return true;
        return false;
    }

    public final boolean isGrounded() {

        return onGround;
    }

    public final void jump()
    {
        if(holdingBomb) return;

        // In water the hero can jump any number of times with no ground check. The value -12 moves
        // upward, since resetVelocity treats a positive velocity as a landing.
        if(swimming) {
            launch((short)-12);
            return;
        }

        // The jump is allowed once after pendingJump was set, even when canMove() is false, and
        // doing so clears pendingJump.
        if(pendingJump || canMove()) {
            pendingJump=false;
            launch((short)-12);
            if(!facingLeft)
                super.setAnimation(2,3,1);
            else super.setAnimation(2+frameOffsets[form],3+frameOffsets[form],1);
        }
    }

    public final void launch(short amount)
    {
        setVelocityY(amount);
        // Clearing onGround makes canMove() false until a landing reaches resetVelocity.
        onGround = false;
    }

    public final void dashLeft()
    {
        if(GameScreen.verifyString9()) return;

        // Uses the same gate as jump(); the sideways bonus of -4 is added after the jump starts.
        if(!canMove() && !pendingJump)
            return;

        if(!facingLeft) {
            facingLeft = true;
        }

        jump();
        setBonusVelocity((short)-4);
    }

    public final void dashRight()
    {
        // Mirrors dashLeft, with a bonus velocity of +4.
        if(!canMove() && !pendingJump)
            return;

        if(facingLeft) {
            facingLeft = false;
        }

        jump();
        setBonusVelocity((short)4);
    }

    // stops vertical movement; a positive velocity means the player landed
    public final void resetVelocity(short velocityY)
    {
        // The argument is the velocity held just before the stop. A positive value is a landing:
        // if the hero was airborne, the standing frame is restored and sliding ends, and on every
        // landing the bonus velocity from a dash is cleared. A negative value, as from hitting a
        // ceiling, leaves onGround false.
        if(velocityY > 0) {
            if(!onGround) {
                idle();
                slideSpeed = 0;
            }
            onGround = true;
            setBonusVelocity((short)0);
        }
        setVelocityY((short)0);
        pendingJump = false;
    }

    public final void takeDamage(byte amount)
    {
        flashDuration = 30;
        // reset() is the only method shown here that sets vulnerable back to true.
        vulnerable = false;
        health -= amount;
    }

    public final void stop()
    {
        addEnergy((byte)1);
        // Also adds one energy. 75 is the same timerDuration that reset() sets.
        timerDuration = 75;
    }

    public final void update(int delta) {

        // The base update runs first; the hero-specific steps below act on its result.
        super.update(delta);

        if(flying) {
            // Example: with delta 40, flightTime becomes 40, one energy is spent and 10 carries
            // over. When energy reaches 0, flight ends and vertical velocity is cleared.
            flightTime += delta;
            while(flightTime>=30) {
                useEnergy();
                flightTime-=30;
            }
            if(energy<=0) {
                flying = false;
                setVelocityY((short)0);
                idle();
            }
        }

        // keep the held bomb next to the player
        if(holdingBomb) {

            // The bomb sits behind the hero: at the right edge when facing left and just left of x
            // when facing right. It follows every tick while held.
            if(facingLeft) bomb.x = (short)(x + this.width);
            else bomb.x = (short)(x - bomb.width);
            bomb.y = y;

        }

        if(throwDelay > 0) {
            throwDelay--;
            // Example facing left at x 100: the boomerang starts at 100 minus its width, 10 pixels
            // below the hero's top, and its limit is 100 - 75 = 25. Facing right, the limit is
            // measured past the hero's right edge plus the boomerang's own width.
            if(throwDelay == 0) {
                boomerang.visible = true;
                boomerang.setStopped(true);
                if(facingLeft) {
                    boomerang.x = (short)(this.x-boomerang.width);
                    boomerang.y = (short)(this.y+10);
                    boomerang.setSpeed(boomerangSpeed);
                    boomerang.setLimit((short)(this.x-boomerangReach));
                    boomerang.facingLeft = true;
                    boomerang.setVelocityX((short)(-boomerang.getSpeed()));
                    boomerang.setAnimation(1,1,-1);
                }
                else {
                    boomerang.x = (short)(x + this.width);
                    boomerang.y = (short)(this.y+10);
                    boomerang.setSpeed(boomerangSpeed);
                    boomerang.setLimit((short)(x + this.width+boomerangReach+boomerang.width));
                    boomerang.facingLeft = false;
                    boomerang.setVelocityX(boomerang.getSpeed());
                    boomerang.setAnimation(0,0,-1);
                }
                // Of the methods shown, only reset() sets this back to true.
                this.boomerangInHand = false;
            }
        }

        if(switchEffect != null) {
            // Playing stops once the sequence ends; while it plays, the item swap is applied when
            // frame 1 is shown.
            if(switchEffect.isSequenceEnd()) switchEffect.playing = false;
            if(switchEffect.playing) {
                // switch to the selected item halfway through the switchEffect
                if(switchEffect.getCurrentFrame() == 1) {
                    // nextSlot != slot is tested first. nextSlot is 0 only when slot is also 0, so
                    // itemFlags[-1] is never read.
                    if((nextSlot != slot) && itemFlags[nextSlot-1]) {
                        animation.reset();
                        super.resetAnimation();

                        switch(nextSlot) {
                            case 1: {
                                animation = bombForm;
                                form = 1;
                                // Every switch ends flight, and switching to ice also cancels
                                // sliding.
                                flying = false;
                                break;
                            }
                            case 2: {
                                form = 2;
                                animation = fireForm;
                                flying = false;
                                break;
                            }
                            case 3: {
                                form = 3;
                                animation = angelForm;
                                flying = false;
                                break;
                            }
                            case 4: {
                                form = 4;
                                animation = iceForm;
                                slideSpeed = 0;
                                flying = false;
                                break;
                            }
                            default: break;
                        }

                        idle();
                        super.updateAnimation();
                        // slot is changed only after idle() has picked the standing frame of the
                        // new form.
                        slot = nextSlot;
                        controllable = true;
                    }
                }
                switchEffect.setSequence(0,true);
            }

        }

    }

    // an item collected twice adds 2000 instead
    public final void collectItem(int item) {
        // item must be from 1 to 4. The first pickup sets the flag; each later pickup of the same
        // item adds 2000 to the score.
        if(itemFlags[item-1]) score+=2000;
        else itemFlags[item-1] = true;
    }

    public final void switchItem() {

        if(swimming) return;

        // The choice is made here, but slot changes only later in update at frame 1 of
        // switchEffect.
        cycleSlot();

        if((nextSlot != slot) && itemFlags[nextSlot-1] && switchEffect != null) {
            switchEffect.playing = true;
            switchEffect.reset();
            switchEffect.setSequence(0,true);
        }
    }

    // selects the next collected item after nextSlot, wrapping around
    public final void cycleSlot() {

        // No selection change is possible while a bomb is held.
        if(holdingBomb) return;

        int att;
        // Example: nextSlot 2 with items 1 and 4 collected checks 3 and then 4, picking 4. From 4
        // the search wraps to 1. If no item is collected, nextSlot keeps its value; if only the
        // current item is collected, the second loop finds it again.
        int val = nextSlot+1;
        if(val>4) val = 1;
        for(att=val;att<5;att++) {
            if(itemFlags[att-1]) {
                nextSlot = (byte)att;
                return;
            }
        }

        for(att=1;att<val;att++) {
            if(itemFlags[att-1]) {
                nextSlot = (byte)att;
                return;
            }
        }

    }

    public final void useItem() {

        if(swimming) return;
        if(slot==0) return;

        if(holdingBomb) {
            throwBomb();
            return;
        }

        // Every branch that fires spends one energy, so using an item needs at least 1 energy.
        if(itemFlags[slot-1] && energy > 0) {
            switch(slot) {
                case 1:
                    // The bomb is placed behind the hero with timerDuration 30. Controls stay
                    // locked until throwBomb restores them, and update keeps the bomb beside the
                    // hero meanwhile.
                    if(bomb != null && !this.holdingBomb && !bomb.inPlay) {
                        if(this.facingLeft)bomb.x = (short)(this.x+this.width);
                        else bomb.x = (short)(this.x-bomb.width);
                        bomb.y = this.y;
                        bomb.inPlay = true;
                        bomb.visible = true;
                        bomb.timerDuration = 30;
                        useEnergy();
                        controllable = false;
                        holdingBomb = true;
                        if(!this.facingLeft) super.setAnimation(5,0,-1);
                        else super.setAnimation(12,7,-1);
                    }
                    break;
                case 2:
                    if(fireBlast != null) {
                        // The fire blast starts in front of the hero, 8 pixels above its top, with
                        // its timer cleared and a timerDuration of 12.
                        fireBlast.timer = 0;
                        if(this.facingLeft) {
                            fireBlast.x = (short)(this.x-fireBlast.width);
                            fireBlast.facingLeft = true;
                            super.setAnimation(5+frameOffsets[form],frameOffsets[form],5);
                            fireBlast.setAnimation(1,-1,2);
                        }
                        else {
                            fireBlast.x = (short)(this.x+this.width);
                            fireBlast.facingLeft = false;
                            super.setAnimation(5,0,5);
                            fireBlast.setAnimation(0,-1,2);
                        }
                        fireBlast.animation.reset();
                        fireBlast.y = (short)(this.y-8);
                        fireBlast.inPlay = true;
                        fireBlast.visible = true;
                        fireBlast.timerDuration = 12;
                        useEnergy();
                    }
                    break;
                case 3: // toggles flying
                    // Turning flight on costs one energy, and update then drains one more for
                    // every 30 of delta. Turning it off also passes the energy > 0 check above.
                    if(flying==false) {
                        flying = true;
                        if(facingLeft) super.setAnimation(11,0,-1);
                        else super.setAnimation(5,0,-1);
                        super.setVelocityX((short)0);
                        super.setVelocityY((short)0);
                        super.setBonusVelocity((short)0);
                        useEnergy();
                        slideSpeed = 0;
                        break;
                    } else {
                        flying = false;
                        idle();
                    }
                    break;
                case 4:
                    if(iceBlast != null) {
                        // The ice blast starts in front of the hero, 20 pixels above its top, with
                        // timerDuration 14.
                        iceBlast.timer = 0;
                        if(this.facingLeft) {
                            super.setAnimation(4+frameOffsets[form],frameOffsets[form],1);
                            iceBlast.x = (short)(this.x-iceBlast.width);
                        }
                        else {
                            super.setAnimation(4,0,1);
                            iceBlast.x = (short)(this.x+this.width);
                        }
                        iceBlast.animation.reset();
                        iceBlast.y = (short)(this.y-20);
                        iceBlast.setAnimation(0,-1,2);
                        iceBlast.inPlay = true;
                        iceBlast.visible = true;
                        iceBlast.timerDuration = 14;
                        useEnergy();
                    }
                    break;
                default:
                    break;
            }
        }
    }

    // throws the held bomb away
    public final void throwBomb() {

        // bomb must be set. It is moved from behind the hero to the front and launched 4 sideways
        // and 8 upward.
        if(this.facingLeft) {
            bomb.x = (short)(this.x-bomb.width);
            bomb.setVelocityX((short)-4);
        }
        else {
            bomb.x = (short)(this.x+this.width);
            bomb.setVelocityX((short)4);
        }

        bomb.setVelocityY((short)-8);

        controllable = true;
        holdingBomb = false;

        if(!this.facingLeft) super.setAnimation(6,0,2);
        else super.setAnimation(13,7,2);
    }

    public final void draw(Graphics g, int offsetX, int offsetY)
    {
        if(GameScreen.verifyString9()) return;

        super.draw(g,offsetX,offsetY);

        if(switchEffect != null) {
            // The effect is drawn centred on the hero.
            switchEffect.draw(offsetX+x+width/2,offsetY+y+height/2,g);
        }
    }

    /**
     * Only stores the point; it takes effect at the next reset() or respawn().
     */
    public final void setSpawn(short x, short y) {
        this.spawnX = x;
        this.spawnY = y;
    }

    /**
     * Moves the hero to the spawn point but, unlike reset(), keeps health, energy, item slot and
     * motion state.
     */
    public final void respawn() {
        this.x = spawnX;
        this.y = spawnY;
    }

    public final void reset() {

        // Restores the per-life state while keeping lives, coins, score and collected items.
        if(boomerang != null) boomerang.reset();

        health = 3;
        energy = 5;
        x = spawnX;
        y = spawnY;
        vulnerable = true;
        boomerangInHand = true;
        throwDelay = 0;
        visible = true;
        flying = false;
        controllable = true;
        onGround = true;
        swimming = false;
        pendingJump = false;
        facingLeft = false;
        slideSpeed = 0;
        // idle() runs after facing, flight and swimming are cleared, so it picks the right-facing
        // standing frame.
        idle();
        setVelocityY((short)0);
        timerDuration = 75;
        flightTime = 0;
        // Slot 0 means no item is in use, so useItem does nothing until a switch completes.
        slot = 0;
        nextSlot = 0;
        animation = plainForm;
        form = 0;
        inEnding = false;

        if(fireBlast != null) {
            fireBlast.timer = 0;
            fireBlast.inPlay = false;
            fireBlast.visible = false;
        }
    }

}
