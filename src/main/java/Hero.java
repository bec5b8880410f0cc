import javax.microedition.lcdui.Graphics;

public final class Hero extends Entity {

    // weapon energy, capped at 5; used up by weapons and while flying
    private byte health2;

    // goes up by one every 10 calls of advanceWalk()
    public byte walkFrame;

    public byte walkTick;

    public int tickCounter;

    // whether the item for slot 1..4 has been collected
    public boolean[] itemFlags;

    // the slot of the item in use, 0 for none
    public byte slot;

    // the slot selected to be switched to once the effect animation reaches frame 1
    public byte nextSlot;

    private boolean onGround;

    public boolean active;

    // ticks until the projectile is released
    public byte shotDelay;

    private boolean crouching;

    // allows one jump or dash right after leaving crouch mode
    private boolean pendingJump;

    // true while the target is held with the slot 1 weapon
    public boolean attacking;

    public short actionTimer;

    // entity thrown with the slot 2 weapon
    public Entity partner;

    // entity dropped with the slot 4 weapon
    public Entity dropper;

    // entity held with the slot 1 weapon
    public Bomb target;

    // animation drawn over the player when switching items
    public Animation effect;

    // accumulates update time while flying, each 30 costs one energy
    private byte attackCharge;

    public byte comboIndex;

    // offset of the left-facing frames, per item
    private byte[] frameOffsets = {5, 7, 6, 6, 5};

    private Animation defaultFrame;
    public Animation frameOne;
    public Animation frameTwo;
    public Animation frameThree;
    public Animation frameFour;
    public Animation crouchFrame;

    public Chaser projectile;

    // speed of the projectile
    private short shotOffset;

    // distance the projectile travels
    private short reach;

    private short spawnX;
    private short spawnY;

    public boolean hurt;
    public byte counter;


    public Hero(Animation defaultFrame, Animation frameOne, Animation frameTwo, Animation frameThree, Animation frameFour)
    {
        super((byte) 6,(byte) 24);
        counter = 0;
        health2 = 5;
        walkFrame = 3;
        walkTick = 0;
        tickCounter = 0;
        itemFlags = new boolean[4];

        this.defaultFrame = defaultFrame;
        this.frameOne = frameOne;
        this.frameTwo = frameTwo;
        this.frameThree = frameThree;
        this.frameFour = frameFour;
        animation = this.defaultFrame;
        reach = 75;
        shotOffset = 5;
        restart();
    }

    public final void restart()
    {
        walkFrame = 3;
        walkTick = 0;
        tickCounter = 0;

        for(int i = 0; i<itemFlags.length;i++) itemFlags[i] = false;

        reset();
    }

    public final void advanceWalk() {
        walkTick++;
        if(walkTick == 10) {
            walkFrame++;
            walkTick = 0;
        }

        tickCounter += 30;
    }

    public final void advanceFrame(byte abc) {
        walkFrame++;
    }

    public final void addHealth(byte _health) {
        health2 += _health;
        if(health2>5)health2 = 5;
    }

    private void decrementHealth() {
        health2--;
        if(health2<0)health2=0;
    }

    public final int getHealth() {
        return health2;
    }

    public final void idle()
    {
        super.setVelocityX((short)0);

        if(!redraw)
            return;

        if(crouching) {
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
            if(flying==false) super.setAnimation(frameOffsets[comboIndex],0,-1);
        }
    }

    public final void moveLeft()
    {
        if(!redraw) return;

        super.setVelocityX((short) -5);

        if(!facingLeft)
            facingLeft = true;

        if(crouching) {
            if(slot==2)super.setAnimation(7,7,-1);
            else if(slot==4)super.setAnimation(5,5,-1);
            return;
        }

        if(flying==true) super.setAnimation(11,0,-1);
        else if(canMove()) super.setAnimation(1+frameOffsets[comboIndex],0,-1);
    }

    public final void moveRight()
    {
        if(!redraw) return;

        super.setVelocityX((short) 5);

        if(facingLeft)
            facingLeft = false;

        if(crouching) {
            if(slot==2)super.setAnimation(3,3,-1);
            else if(slot==4)super.setAnimation(1,1,-1);
            return;
        }

        if(flying==true) super.setAnimation(5,0,-1);
        else if(canMove()) super.setAnimation(1,0,-1);
    }

    public final void attack()
    {
        if(GameScreen.verifyString9()) return;

        if(attacking) {
            finishAttack();
            return;
        }

        if(crouching) return;

        if(!facingLeft) {
            if(flying==false) super.setAnimation(4, 0, 1);
            else super.setAnimation(4, 5, 1);
        } else {
            if(flying==false) super.setAnimation(4+frameOffsets[comboIndex], frameOffsets[comboIndex], 1);
            else super.setAnimation(4+frameOffsets[comboIndex], 11, 1);
        }

        shotDelay = 3;
    }

    public final void setCrouching(boolean val)
    {
        crouching = val;
        onGround = true;
        actionTimer = 0;

        if(crouching) {
            setVelocityY((short)0);
            setBonusVelocity((short)0);
            super.setVelocityX((short)0);
            pendingJump = true;
            animation = crouchFrame;
            super.resetAnimation();

            if(slot==2) {
                if(facingLeft)
                    super.setAnimation(6,6,-1);
                else super.setAnimation(2,2,-1);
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
            animation.reset();
            super.resetAnimation();
            if(slot==2) {
                animation = frameTwo;
                super.resetAnimation();
                if(!facingLeft)
                    super.setAnimation(2, 3, 1);
                else super.setAnimation(8, 9, 1);
                super.updateAnimation();
            }
            else if(slot==4){
                animation = frameFour;
                super.resetAnimation();
                if(!facingLeft)
                    super.setAnimation(2, 3, 1);
                else super.setAnimation(7, 8, 1);
                super.updateAnimation();
            }
        }
    }

    public final boolean isCrouching() {
        return crouching;
    }

    public final boolean canMove() {
        if(onGround && this.getVelocityY()==0 && !attacking) return true;
        return false;
    }

    public final boolean isGrounded() {

        return onGround;
    }

    public final void jump()
    {
        if(attacking) return;

        if(crouching) {
            launch((short)-12);
            return;
        }

        if(pendingJump || canMove()) {
            pendingJump=false;
            launch((short)-12);
            if(!facingLeft)
                super.setAnimation(2,3,1);
            else super.setAnimation(2+frameOffsets[comboIndex],3+frameOffsets[comboIndex],1);
        }
    }

    public final void launch(short amount)
    {
        setVelocityY(amount);
        onGround = false;
    }

    public final void dashLeft()
    {
        if(GameScreen.verifyString9()) return;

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
        if(velocityY > 0) {
            if(!onGround) {
                idle();
                actionTimer = 0;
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
        invulnerable = false;
        health -= amount;
    }

    public final void stop()
    {
        addHealth((byte)1);
        timerDuration = 75;
    }

    public final void update(int delta) {

        super.update(delta);

        if(flying) {
            attackCharge += delta;
            while(attackCharge>=30) {
                decrementHealth();
                attackCharge-=30;
            }
            if(health2<=0) {
                flying = false;
                setVelocityY((short)0);
                idle();
            }
        }

        // keep the held target next to the player
        if(attacking) {

            if(facingLeft) target.x = (short)(x + this.width);
            else target.x = (short)(x - target.width);
            target.y = y;

        }

        if(shotDelay > 0) {
            shotDelay--;
            if(shotDelay == 0) {
                projectile.visible = true;
                projectile.setStopped(true);
                if(facingLeft) {
                    projectile.x = (short)(this.x-projectile.width);
                    projectile.y = (short)(this.y+10);
                    projectile.setSpeed(shotOffset);
                    projectile.setLimit((short)(this.x-reach));
                    projectile.facingLeft = true;
                    projectile.setVelocityX((short)(-projectile.getSpeed()));
                    projectile.setAnimation(1,1,-1);
                }
                else {
                    projectile.x = (short)(x + this.width);
                    projectile.y = (short)(this.y+10);
                    projectile.setSpeed(shotOffset);
                    projectile.setLimit((short)(x + this.width+reach+projectile.width));
                    projectile.facingLeft = false;
                    projectile.setVelocityX(projectile.getSpeed());
                    projectile.setAnimation(0,0,-1);
                }
                this.active = false;
            }
        }

        if(effect != null) {
            if(effect.isSequenceEnd()) effect.playing = false;
            if(effect.playing) {
                // switch to the selected item halfway through the effect
                if(effect.getCurrentFrame() == 1) {
                    if((nextSlot != slot) && itemFlags[nextSlot-1]) {
                        animation.reset();
                        super.resetAnimation();

                        switch(nextSlot) {
                            case 1: {
                                animation = frameOne;
                                comboIndex = 1;
                                flying = false;
                                break;
                            }
                            case 2: {
                                comboIndex = 2;
                                animation = frameTwo;
                                flying = false;
                                break;
                            }
                            case 3: {
                                comboIndex = 3;
                                animation = frameThree;
                                flying = false;
                                break;
                            }
                            case 4: {
                                comboIndex = 4;
                                animation = frameFour;
                                actionTimer = 0;
                                flying = false;
                                break;
                            }
                            default: break;
                        }

                        idle();
                        super.updateAnimation();
                        slot = nextSlot;
                        redraw = true;
                    }
                }
                effect.setSequence(0,true);
            }

        }

    }

    // an item collected twice adds 2000 instead
    public final void collectItem(int item) {
        if(itemFlags[item-1]) tickCounter+=2000;
        else itemFlags[item-1] = true;
    }

    public final void activateSelected() {

        if(crouching) return;

        cycleSlot();

        if((nextSlot != slot) && itemFlags[nextSlot-1] && effect != null) {
            effect.playing = true;
            effect.reset();
            effect.setSequence(0,true);
        }
    }

    // selects the next collected item after nextSlot, wrapping around
    public final void cycleSlot() {

        if(attacking) return;

        int att;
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

    public final void fireWeapon() {

        if(crouching) return;
        if(slot==0) return;

        if(attacking) {
            finishAttack();
            return;
        }

        if(itemFlags[slot-1] && health2 > 0) {
            switch(slot) {
                case 1:
                    if(target != null && !this.attacking && !target.idle) {
                        if(this.facingLeft)target.x = (short)(this.x+this.width);
                        else target.x = (short)(this.x-target.width);
                        target.y = this.y;
                        target.idle = true;
                        target.visible = true;
                        target.timerDuration = 30;
                        decrementHealth();
                        redraw = false;
                        attacking = true;
                        if(!this.facingLeft) super.setAnimation(5,0,-1);
                        else super.setAnimation(12,7,-1);
                    }
                    break;
                case 2:
                    if(partner != null) {
                        partner.timer = 0;
                        if(this.facingLeft) {
                            partner.x = (short)(this.x-partner.width);
                            partner.facingLeft = true;
                            super.setAnimation(5+frameOffsets[comboIndex],frameOffsets[comboIndex],5);
                            partner.setAnimation(1,-1,2);
                        }
                        else {
                            partner.x = (short)(this.x+this.width);
                            partner.facingLeft = false;
                            super.setAnimation(5,0,5);
                            partner.setAnimation(0,-1,2);
                        }
                        partner.animation.reset();
                        partner.y = (short)(this.y-8);
                        partner.idle = true;
                        partner.visible = true;
                        partner.timerDuration = 12;
                        decrementHealth();
                    }
                    break;
                case 3: // toggles flying
                    if(flying==false) {
                        flying = true;
                        if(facingLeft) super.setAnimation(11,0,-1);
                        else super.setAnimation(5,0,-1);
                        super.setVelocityX((short)0);
                        super.setVelocityY((short)0);
                        super.setBonusVelocity((short)0);
                        decrementHealth();
                        actionTimer = 0;
                        break;
                    } else {
                        flying = false;
                        idle();
                    }
                    break;
                case 4:
                    if(dropper != null) {
                        dropper.timer = 0;
                        if(this.facingLeft) {
                            super.setAnimation(4+frameOffsets[comboIndex],frameOffsets[comboIndex],1);
                            dropper.x = (short)(this.x-dropper.width);
                        }
                        else {
                            super.setAnimation(4,0,1);
                            dropper.x = (short)(this.x+this.width);
                        }
                        dropper.animation.reset();
                        dropper.y = (short)(this.y-20);
                        dropper.setAnimation(0,-1,2);
                        dropper.idle = true;
                        dropper.visible = true;
                        dropper.timerDuration = 14;
                        decrementHealth();
                    }
                    break;
                default:
                    break;
            }
        }
    }

    // throws the held target away
    public final void finishAttack() {

        if(this.facingLeft) {
            target.x = (short)(this.x-target.width);
            target.setVelocityX((short)-4);
        }
        else {
            target.x = (short)(this.x+this.width);
            target.setVelocityX((short)4);
        }

        target.setVelocityY((short)-8);

        redraw = true;
        attacking = false;

        if(!this.facingLeft) super.setAnimation(6,0,2);
        else super.setAnimation(13,7,2);
    }

    public final void draw(Graphics g, int offsetX, int offsetY)
    {
        if(GameScreen.verifyString9()) return;

        super.draw(g,offsetX,offsetY);

        if(effect != null) {
            effect.draw(offsetX+x+width/2,offsetY+y+height/2,g);
        }
    }

    public final void setSpawn(short x, short y) {
        this.spawnX = x;
        this.spawnY = y;
    }

    public final void respawn() {
        this.x = spawnX;
        this.y = spawnY;
    }

    public final void reset() {

        if(projectile != null) projectile.reset();

        health = 3;
        health2 = 5;
        x = spawnX;
        y = spawnY;
        invulnerable = true;
        active = true;
        shotDelay = 0;
        visible = true;
        flying = false;
        redraw = true;
        onGround = true;
        crouching = false;
        pendingJump = false;
        facingLeft = false;
        actionTimer = 0;
        idle();
        setVelocityY((short)0);
        timerDuration = 75;
        attackCharge = 0;
        slot = 0;
        nextSlot = 0;
        animation = defaultFrame;
        comboIndex = 0;
        hurt = false;

        if(partner != null) {
            partner.timer = 0;
            partner.idle = false;
            partner.visible = false;
        }
    }

}
