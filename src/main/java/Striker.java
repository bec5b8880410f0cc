/*
 * Drives an enemy that waits at one of four spawn points, shakes in place, slides along a row,
 * teleports, and kicks three ball entities toward a Hero target, then plays blast animations.
 * update() runs a state machine on a countdown that drops by one each call and is refilled to 100
 * when it hits 0. takeDamage moves health through thresholds that set the phase (0, 2, 5); the
 * phase decides the kicks and is the base animation index in setFrame. update(int dt) chains blast
 * playthroughs once health is spent and then switches to a smaller, grounded form. setTarget must
 * be called before update() does anything, and blastAnimation is assigned from outside.
 */
import javax.microedition.lcdui.Graphics;

public final class Striker extends Entity {

	/**
	 * The three balls are passed in; this class only positions, shows, hides and launches them.
	 */
	private Entity leftBall;
	private Entity rightBall;
	private Entity centerBall;
	/**
	 * Added to an animation index to pick the variant used at the left-hand spots 0 and 2.
	 */
	private int offset = 8;
	private Hero target;
	/**
	 * 0 until health drops to 20, then 2, then 5 once below 15.
	 */
	private byte phase = 0;

	private int countdown = 0;
	
	/**
	 * Spots 0 and 2 are on the left (x 4), 1 and 3 on the right (x 200); 0 and 1 are on the upper
	 * row (y 60), 2 and 3 on the lower (y 140).
	 */
	private final short spawnPoints[][] = { {4, 60}, {200, 60},
			{4, 140}, {200, 140} };

	private int spot;
	private BoundedRandom random;
	public Animation blastAnimation;
	// 0 = waiting, 1 = flying, 2 = moving to the next spot, 5 = kicking balls
	private int state;

	private int dx = 0;
	private int dy = 0;

	private boolean bounce = false;
	/**
	 * Finished blast playthroughs; the final form appears on the update after this passes 2.
	 */
	private int blasts = 0;

	/**
	 * Blast draw offset inside the Striker's box, chosen at random for each blast.
	 */
	private int blastX, blastY;
	
	public Striker(Animation a, Entity leftBall, Entity rightBall, Entity centerBall) {
		super((byte) 56, (byte) 48);
		animation = a;
		this.leftBall = leftBall;
		this.rightBall = rightBall;
		this.centerBall = centerBall;
		random = new BoundedRandom();
		reset();
	}

	/**
	 * Restores 25 health at spot 3 facing left, hides and disables all three balls, stops any
	 * blast and waits 100 ticks in state 0.
	 */
	public final void reset() {
		health = 25;
		compact = true;
		phase = 0;
		spot = 3;
		x = spawnPoints[spot][0];
		y = spawnPoints[spot][1];
		vulnerable = true;
		visible = true;
		inPlay = true;
		flying = true;
		controllable = true;
		facingLeft = true;
		setVelocityY((short) 0);
		countdown = 100;
		setFrame();
		
		leftBall.visible = false;
		rightBall.visible = false;
		centerBall.visible = false;
		leftBall.inPlay = false;
		rightBall.inPlay = false;
		centerBall.inPlay = false;
		blasts = 0;
		if (blastAnimation != null) {
		    blastAnimation.playing = false;
		}
		
		state = 0;
	}
	
	public final void setTarget(Hero player) {
	    target = player;
	}
	
	public final void update() {
	    if (target == null) return;
		// All the state handling below runs only while countdown was positive. The decrement comes
		// first, so checks such as countdown == 1 see the value after this tick's step.
		if (countdown > 0) {
			countdown--;
			
			if (state == 1) {
				// In phase 2, flying stops at once and the Striker jumps to a random spot.
				if (phase == 2) {
					state = 0;
					setFrame();
					respawn();
					return;
				} else {
					x += dx;
					y += dy;
					
					if (bounce) {
						// follows a diagonal path but little more random
                        dx = Math.abs(random.nextInt() % 16) - 8;
						dy = Math.abs(random.nextInt() % 16) - 8;
						bounce = false;
					} else {
				        // Reversing the last step undoes it, so every two ticks the Striker
				        // returns to where it was. It shakes around its spot, with random steps
				        // from -8 to 7, rather than drifting.
				        dx = -dx;
						dy = -dy;
						bounce = true;
					}
					
					// On the next tick countdown reaches 0 and is refilled to 100, which gives the
					// slide in state 2 time to finish.
					if (countdown == 1) {
						state = 2;
						
						// set animation
						if (spot == 1 || spot == 3) {
							super.setAnimation(1, 1, -1);
						} else {
							super.setAnimation(9, 9, -1);
						}
					}
				}
			} else if (state == 2) {
				boolean arrived = false;
				// Right spots slide left to their neighbour (3 to 2, 1 to 0) and left spots slide
				// right (0 to 1, 2 to 3), 20 px per tick. From x 200 the 10th step reaches 0 and
				// is clamped to 4.
				int nextSpot = (spot == 3 || spot == 1) ? spot - 1 : spot + 1;
				
				if (spot == 3 || spot == 1) {
					x -= 20;
					if (x <= spawnPoints[nextSpot][0]) {
						x = spawnPoints[nextSpot][0];
						arrived = true;
					}
				} else {
					x += 20;
					if (x >= spawnPoints[nextSpot][0]) {
						x = spawnPoints[nextSpot][0];
						arrived = true;
					}
				}
				
				if (arrived) {
					state = 0;
					setFrame();
					spot = nextSpot;
					respawn();
				}
			} else if (state == 0) {
				// Reacts when the target is within 100 px horizontally; y is not compared.
				if (Math.abs(this.x - target.x) <= 100)
				{
					if (phase != 0)	{
						countdown = 25;
						state = 5;
						
						// Below 15 health it appears next to the target. Otherwise it jumps to a
						// random spot, and the countdown of 100 puts the kick 90 ticks away.
						if (health < 15) {
							moveNearTarget();
						} else {
							respawn();
							countdown = 100;
						}
					} else {
						state = 1; // begins random flying
						countdown = 80; // controls duration of flying
						
						// set animation - either 1 or 9
						if (spot == 1 || spot == 3) {
							super.setAnimation(1, 1, -1);
						} else {
							super.setAnimation(9, 9, -1);
						}
					}
				} else if (countdown == 70) {
					// At countdown 70 there is a 40% chance (remainder magnitude 0 or 1 out of 0
					// to 4) to attack even when the target is far.
					if (phase != 0 && (Math.abs(random.nextInt() % 5) < 2)) {
						countdown = 25;
						state = 5;
						
						if (health < 15) {
							moveNearTarget();
						}
					}
				} else if (countdown == 1) {
					if (phase == 0) {
						state = 1; // begin flying
						countdown = 80; // controls duration of flying
						
						// set animation
						if (spot == 1 || spot == 3) {
							super.setAnimation(1, 1, -1);
						} else {
							super.setAnimation(9, 9, -1);
						}
					} else {
						respawn();
						countdown = 100;
					}
				}
			} else if (state == 5) {
				// The kick happens 15 ticks into a 25-tick attack, when countdown reaches 10.
				if (countdown == 10) {
					// set attack animation
					if (phase == 5) {
						if (spot == 1 || spot == 3) {
							super.setAnimation(6, 5, 1);
						} else {
							super.setAnimation(14, 13, 1);
						}
					} else {
						if (spot == 1 || spot == 3) {
							super.setAnimation(3, 2, 1);
						} else {
							super.setAnimation(11, 10, 1);
						}
					}
						
					switch (phase) {
					case 2: // kicks one ball at random
						switch (random.nextInt(2)) {
						case 0:
							kickLeft();
							break;
						case 1:
							kickRight();
							break;
						}
						break;
					case 5: // kicks both side balls or the center ball
						switch (random.nextInt(2)) {
						case 0:
							kickLeft();
							kickRight();
							break;
						case 1:
							centerBall.inPlay = true;
							centerBall.visible = true;
							centerBall.timer = 0;
							
							// set ball to face same way as Striker, when flying toward
							// target, has different animation
							if (spot == 1 || spot == 3) {
							    centerBall.x = (short) (x - 15);
							    centerBall.y = (short) (y + height/2 + 7);
						        centerBall.setAnimation(6, -1, 1);
							} else if (spot == 0 || spot == 2) {
							    centerBall.x = (short) (x + width/2 + 15);
							    centerBall.y = (short) (y + height/2 + 7);
						        centerBall.setAnimation(17, -1, 1);
							}
							centerBall.animation.reset();
							centerBall.updateAnimation();
							centerBall.timerDuration = 5;
						}
						break;
					}
				}
				
				// The attack ends back at the current spot's spawn point, undoing any
				// moveNearTarget placement.
				if (countdown == 1) {
					x = spawnPoints[spot][0];
					y = spawnPoints[spot][1];
					state = 0;
					setFrame();
					countdown = 100;
				}
			}
		}
		
		// Refills the countdown whenever a state let it run out, so the machine keeps ticking.
		if (countdown == 0) {
			countdown = 100;
		}
	}

	/**
	 * Launches the left ball from the Striker's x and 23 px below its y, with x velocity -2 at
	 * right spots and +2 at left ones, and timerDuration 22.
	 */
	private void kickLeft() {
	    leftBall.inPlay = true;
		leftBall.visible = true;
		leftBall.timer = 2;
		if (spot == 1 || spot == 3) {
		    leftBall.x = x;
		    leftBall.y = (short) (y + 23);
		    leftBall.setAnimation(3, 4, 4);
		} else if (spot == 0 || spot == 2) {
		    leftBall.x = x;
		    leftBall.y = (short) (y + 23);
		    leftBall.setAnimation(3, 14, 4);
		}
		
		leftBall.animation.reset();
		leftBall.timerDuration = 22;
		if (spot == 1 || spot == 3) {
			leftBall.setVelocityX((short) -2);
		} else {
			leftBall.setVelocityX((short) 2);
		}
	}

	/**
	 * A faster ball with x speed 5; at left spots it leaves from the Striker's right edge. Half
	 * the time it also gets a y velocity of 2 toward the other row: positive from the upper spots
	 * and negative from the lower ones.
	 */
	private void kickRight() {
	    rightBall.inPlay = true;
		rightBall.visible = true;
		rightBall.timer = 2;
		
		if (spot == 1 || spot == 3) {
			rightBall.x = x;
			rightBall.y = y;
			rightBall.setAnimation(5, 5, -1);
			rightBall.setVelocityX((short) -5);
		} else if (spot == 0 || spot == 2) {
			rightBall.x = (short) (x + width);
			rightBall.y = (short) (y + 23);
			rightBall.setAnimation(16, 16, -1);
			rightBall.setVelocityX((short) 5);
		}
		
		if (Math.abs(random.nextInt() % 2) == 0) {
			if (spot == 0 || spot == 1) {
				rightBall.setVelocityY((short) 2);
			} else if (spot == 2 || spot == 3) {
				rightBall.setVelocityY((short) -2);
			}
		} else {
			rightBall.setVelocityY((short) (0));
		}
		rightBall.animation.reset();
		rightBall.timerDuration = 35;
	}

	/**
	 * Places the Striker 40 px above the target: 20 px to its right when at right spots, 60 px to
	 * its left otherwise.
	 */
	private void moveNearTarget() {
		if (spot == 1 || spot == 3) {
			x = (short) (target.x + 20);
			y = (short) (target.y - 40);
		} else {
			x = (short) (target.x - 60);
			y = (short) (target.y - 40);
		}
	}

	// Move to a random spawn point
	private void respawn() {
		spot = random.nextInt(spawnPoints.length);
		x = spawnPoints[spot][0];
		y = spawnPoints[spot][1];
		
		setFrame();
	}

	/**
	 * Picks the resting animation: phase at right spots, phase plus offset at left spots, e.g.
	 * phase 2 at spot 0 gives 10. When GameScreen.verifyString0 returns true, nothing changes, not
	 * even the x velocity.
	 */
	private void setFrame() {
		short left = 0, right = 0;
		if (GameScreen.verifyString0()) {
		    return;
		}
		
		super.setVelocityX((short) 0);
		
		// flip sprite direction based on spot position
		switch (spot) {
		case 0:
			left = (short) (phase + offset);
			right = (short) (phase + offset);
			break;
		case 1:
			left = phase;
			right = phase;
			break;
		case 2:
			left = (short) (phase + offset);
			right = (short) (phase + offset);
			break;
		case 3:
			left = phase;
			right = phase;
			break;
		default:
			return;
		}

		super.setAnimation(left, right, -1);
	}

	/**
	 * Health thresholds: above 20 starts flying if idle. 15 to 20 sets phase 2 and attacks 60% of
	 * the time. 6 to 14 sets phase 5 and attacks 80% of the time. 1 to 4 attacks 60% of the time
	 * or jumps to a random spot. 0 or below starts the blasts.
	 */
	public final void takeDamage(byte damage) {
		super.flashDuration = 30;
		vulnerable = false;
		health -= damage;
		
		// move to state 1 - jumping around
		if (health > 20) {
			if (state == 0) {
				state = 1;
				countdown = 80;
				
				if (spot == 1 || spot == 3) {
					super.setAnimation(1, 1, -1);
				} else {
					super.setAnimation(9, 9, -1);
				}
			}
		} else if (health < 15 && health > 5) {
			if (phase != 5) {
				phase = 5;
				setFrame();
				if (spot == 1 || spot == 3) {
					// Entering phase 5 uses indices 4 and 5 at right spots, and 12 and 13 at left
					// ones.
					super.setAnimation(4, phase, 1);
				} else {
					super.setAnimation(4 + offset, phase + offset, 1);
				}
			}
			if ((Math.abs(random.nextInt() % 5) < 4) && state != 5) {
				countdown = 25; // pop out and attack
				state = 5;
			}
		} else if (health >= 15 && health <= 20) {
		    // phase 2
			if (phase != 2) {
				phase = 2;
				setFrame();
			}
			if (Math.abs(random.nextInt() % 5) < 3 && state != 5) {
			    //60% chance that he appears and throws a ball
				countdown = 25;
				state = 5;
			}
		} else if (health < 5 && health > 0) {
			// throws ball 60% of the time
			if (Math.abs(random.nextInt() % 5) < 3 && state != 5) {
				countdown = 25;
				state = 5;
			} else {
				respawn();
				countdown = 100;
			}
		} else if (health <= 0) {
		    //blowing up
			vulnerable = false;
			flashDuration = 0;
			if (blastAnimation != null) {
			    startBlast();
			}
		}
	}
	
	/**
	 * Each blast appears at a random point inside the current width and height and restarts from
	 * frame 0.
	 */
	private void startBlast() {
	    if (blastAnimation != null) {
            blastX = random.nextInt(width);
            blastY = random.nextInt(height);
            blastAnimation.playing = true;
            blastAnimation.reset();
        }
	}
	
	/**
	 * Once more than two blasts have finished, the Striker becomes a 24 by 24 non-flying form
	 * using animation 7, or 15 at left spots. Until then each tick advances the blast, and each
	 * finished playthrough starts a new one elsewhere.
	 */
	public final void update(int dt) {
	    super.update(dt);
	    if (blasts > 2) {
	        blasts = 0;
	        vulnerable = false;
            flying = false;
		    flashDuration = 0;
		    width = 24;
		    height = 24;
		    compact = false;
		    if (blastAnimation != null) {
		        blastAnimation.playing = false;
		    }
		    
		    if (spot == 1 || spot == 3) {
			    setVelocityX((short) 0);
		        super.setAnimation(7, 7, -1);
		    } else if (spot == 0 || spot == 2) {
			    setVelocityX((short) 0);
		        super.setAnimation(7 + offset, 7 + offset, -1);
		    }
	    } else {
	        if (blastAnimation != null && blastAnimation.playing) {
	            if (blastAnimation.isSequenceEnd()) {
	                blasts++;
	                startBlast();
	            }
	            // Advances the blast by one tick; sequence 0 stays selected, so the frame position
	            // is kept.
	            blastAnimation.setSequence(0, true);
	        }
	    }
	}
	
	public final void draw(Graphics g, int xOffset, int yOffset) {
        super.draw(g, xOffset, yOffset);
        // The blast is drawn over the Striker at its random offset.
        if (blastAnimation != null && blastAnimation.playing) {
            blastAnimation.draw(xOffset + x + blastX, yOffset + y + blastY, g);
        }
    }
	
}
