/**
 * Moves a point towards a target in fixed point steps,
 * optionally heading back to the start once it gets there.
 */
public final class Mover {

  public boolean reached = false;

  public int x;
  public int y;
  
  
  public int prevY;
  
  //Fixed point shift for vector math
  private static final int QUANT        = 14;

  //Fixed point coordinates, scaled by QUANT
  private int fixedX;
  private int fixedY;

  
  private int startX;
  private int startY;

  private int targetX;
  private int targetY;

  private int bottomLevel;
  
  private boolean bounced;

  
  //set by startMove: done without heading back
  private boolean oneWay;
  
  //vx,vy: per step increments, scaled by QUANT
  private int vx; 
  private int vy;

  
  //how many steps the point moves per frame
  private static int largeRepeat = 7;
  private static int smallRepeat = 3;

  
  private int inc; //distance per repeat range
  private int mods = 1; //steps per frame
  private int routeRepeat; //requested steps
  
  private int tag;  //general purpose
  

  /**
   * One-way moves report done at once; launches only after heading back.
   */
  public final boolean isDone() {
    if (oneWay) return true;
    else return bounced;
  }

  
  public final void startMove(int actualX, int target) {
    oneWay = true;

    //set points
    bottomLevel = GameConstants.screenHeight - GameConstants.hudHeight -
    BubbleCanvas.getBubbleSize();
    
    
    bounced = false;

    // The divisor is largeRepeat - smallRepeat = 4, so a distance of 40 gives inc 10.
    inc = Math.abs(target - bottomLevel) / (largeRepeat - smallRepeat);
    this.routeRepeat = smallRepeat;
    for (int c = largeRepeat; c >= smallRepeat; --c) { //going down
      
      if (c <= inc) {
        this.routeRepeat = c;
        break;
      }
    }
     
    // A one-way move always advances smallRepeat (3) steps per frame.
    this.routeRepeat = smallRepeat;
    
    
    //set vector
    setup(actualX, target,
          actualX, bottomLevel);
    
  }

  
  public final void startLaunch(int actualX, int actualY,
                                boolean archRoute) {
    oneWay = false;

    
    //set points
    if (archRoute)  bottomLevel = BubbleCanvas.gridTop;//steep arc
    else bottomLevel = actualY - GameConstants.launchHeight;
    bounced = false;

    inc = Math.abs(actualY - bottomLevel) / (largeRepeat - smallRepeat);
    
    this.routeRepeat = smallRepeat;
    for (int c = largeRepeat; c >= smallRepeat; --c) { //going down
      
      if (c <= inc) {
        this.routeRepeat = c;
        break;
      }
    }
     
    // A launch always advances largeRepeat (7) steps per frame.
    this.routeRepeat = largeRepeat;

    
    //set vector
    setup(actualX, actualY,
          actualX, bottomLevel);
  }

  
  private void setup(int actualX, int actualY,
                     int target_X, int target_Y) {
        
    fixedX = startX = actualX; //start coordinate
    fixedY = startY = actualY;
    
    this.targetX = target_X;
    this.targetY = target_Y;
    
    int dx = Math.abs(targetX - startX);
    int dy = Math.abs(targetY - startY);
    
    //check for verticals and calc
    if (dx >= dy && dx != 0) { //mostly horizontal: step along x
      
      // The major axis advances one pixel per step. With dx 100 and dy 50: vx = 1 << 14 = 16384,
      // vy = 8192, half a pixel.
      vx = (dx << QUANT) / dx;
      vy = (dy << QUANT) / dx;
    } else if (dy != 0) {
      
      vx = (dx << QUANT) / dy;
      vy = (dy << QUANT) / dy;
    } else { //both zero
      
      // With start equal to target the point stays put, and the first step hits the target.
      if (dx == 0) vx = 0;
      if (dy == 0) vy = 0;
    }
    
    //establish slope direction
    if (targetX < startX) vx = -vx;
    
    // Signs are applied only here, because dx and dy are absolute values.
    if (targetY < startY) vy = -vy;
    
    reached = false;
    
    //speed of motion along the vector
    if (! bounced) {
      mods = routeRepeat;
    }
    else {
      mods = smallRepeat;
    }
    
    mods = routeRepeat;
    
    prevY = startY;
  }
  
  

  public final void step() {
    
    // prevY keeps y from before this step.
    prevY = this.y;

    mods = routeRepeat;

    //advance the fixed point position
    for (int m = 0; m < mods; ++m) {
    
      fixedX += vx;
      fixedY += vy;
    }
    
    //output coordinates to pixels
    x = startX + (fixedX >> QUANT);
    y = startY + (fixedY >> QUANT);

    //target hit test, box grows with the speed
    int pixels = 6 + (mods << 1);
    // The box side is 6 + 2 * mods, centred on the point: 20 px at 7 steps per frame, 12 px at 3.
    if (GameUtil.pointInRect(x - (pixels >> 1), y - (pixels >> 1),
                             pixels, pixels, targetX, targetY) ) {
      
      // A one-way move, or a launch on its way back, finishes here; a launch's first arrival turns
      // it back.
      if (bounced || oneWay) {
        reached = true;
      } else {
        bounced = true;
        // setup also clears reached and restarts from the target, so startX and startY are swapped
        // for the return.
        setup(targetX, targetY, startX, startY); //head back to the start
      }
    }
  }
  

  public final void setTag(int tag) {
    this.tag = tag;
  }
  public final int getTag() {
    return tag;
  }

}
