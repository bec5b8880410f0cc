/**
 * Moves an entity in a straight line until it crosses an x limit, then steers it toward a target
 * on each update. A left-facing chaser stops at the limit from the right; any other stops when its
 * right edge reaches it. While chasing, each axis velocity becomes plus or minus speed depending
 * on which side the target lies. The target's y is offset by 10. A chaser that is not ready resets
 * instead and stops chasing. Position advances by velocity times elapsed before these checks, and
 * the base update runs last.
 */
public final class Chaser
  extends Entity
{
  private Entity target;
  private short limit;
  private short speed;
  private boolean chasing;
  private boolean stopped;
  private boolean ready;
  public boolean active;
  public boolean deflected;
  
  public Chaser(Animation animation)
  {
    super((byte)18, (byte)9);
    this.animation = animation;
    this.speed = 4;
  }
  
  public final void markReady(boolean ready)
  {
    this.ready = true;
  }
  
  public final void setTarget(Entity target)
  {
    this.target = target;
  }
  
  public final void setLimit(short limit)
  {
    this.limit = limit;
  }
  
  public final short getSpeed()
  {
    return this.speed;
  }
  
  public final void setSpeed(short speed)
  {
    this.speed = speed;
  }
  
  public final boolean isChasing()
  {
    return this.chasing;
  }
  
  public final boolean isStopped()
  {
    return this.stopped;
  }
  
  public final void setStopped(boolean stopped)
  {
    this.stopped = stopped;
  }
  
  public final void reset()
  {
    // Clearing chasing sends the chaser back to the move-in phase, and zeroing speed keeps it
    // still until setSpeed gives a new value.
    this.speed = 0;
    this.setVelocityX((short)0);
    this.setVelocityY((short)0);
    this.stopped = false;
    this.visible = false;
    this.chasing = false;
    this.deflected = false;
  }
  
  public final void update(int elapsed) {
    this.x += getTotalVelocityX() * elapsed;
    this.y += this.getVelocityY() * elapsed;
    if (!this.chasing) {
      // Move in until the limit is reached, then start chasing the target
      if (this.facingLeft) {
        if (this.x < this.limit) {
          this.x = this.limit;
          this.chasing = true;
        }
      } else if (this.x + this.width > this.limit) {
        this.x = (short)(this.limit - this.width);
        this.chasing = true;
      }
    } else {
      if (!this.ready) {
        this.reset();
      }
      // Checked again because reset above may have just cleared chasing.
      if (this.chasing) {
        if (this.target.x < this.x) {
          this.setVelocityX((short)(-this.speed));
        } else if (this.target.x > this.x) {
          this.setVelocityX(this.speed);
        }
        // With target y 50 and own y 55, 60 is greater than 55, so the chaser moves down at speed;
        // if target y plus 10 equals y, vertical velocity is left unchanged.
        if (this.target.y + 10 < this.y) {
          this.setVelocityY((short)(-this.speed));
        } else if (this.target.y + 10 > this.y) {
          this.setVelocityY(this.speed);
        }
      }
    }
    super.update(elapsed);
  }
}
