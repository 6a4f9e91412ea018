/**
 * Drives one player's AI and movement on a 192 by 360 pixel pitch, with positions in 14-bit fixed
 * point, so one pixel is 16384 units. Each update runs the team AI only in phase 1 of the shared
 * static GameScreen, and only when this unit is neither the selected unit nor the pass receiver.
 * The AI branches on whether a teammate holds the ball and on the role chosen by setMode.
 * ScrollHost then moves the unit, and the pitch's cut corners, edges and goal bands push it back.
 * setMode must run first, because it fills the vertical band that steerToward and clampedHeight
 * clamp to. Passes and shots go through handOff, which frees the ball and stores this unit as the
 * fallback target.
 */
public class Unit extends ScrollHost {
    /**
     * Role set by setMode: 0 stays on its home row and guards the goal mouth, while 1 to 3 each
     * get their own vertical band and offset from the ball.
     */
    public int mode;
    public static GameScreen game;
    public int lastTarget = -1;
    /**
     * Sides 0 to 5 form one team and 6 and up the other, which is why most branches test side<6.
     */
    public int side;
    /**
     * Fixed-point vertical band and offset from the tracked y, filled by setMode and applied by
     * clampedHeight.
     */
    private int minHeight, maxHeight, heightBias;
    /**
     * cooldown keeps falling below zero, which gates beginAttack; waitTimer counts from +20 or -20
     * back to 0 to alternate chasing and holding position.
     */
    public int streak, cooldown, waitTimer;

    public Unit(int side)
    {
        this.side = side;
    }
    public Unit(Unit source, int side) {
        super(source);
        this.side = side;
    }
    public boolean sameSide(Unit e)
    {
        // A null holder never matches, so a free ball counts as not held by a teammate.
        return e!=null && ((side<6 && e.side<6) || (side>=6 && e.side>=6));
    }
    public void update() {
        if(!active)return;
        // Reaching exactly 0 reverts the speed added by beginAttack.
        if(--cooldown==0){
            speed-=16384;
            aimAt(heading,speed);
        }
        if(this==game.assistTarget || this == game.selectedUnit || game.phase!=1){
        }else{
            if(game.ball.target==this)streak++;else streak=0;
            if(mode==2){
                if(side<6)heightBias=393216;
                else heightBias=-393216;
                // 393216 is 24 pixels, so mode 2 sits 24 pixels to one side of the ball and flips
                // to the other side as soon as possession changes.
                if(!sameSide((Unit)game.ball.target))heightBias=-heightBias;
            }
            if(game.ball.target!=null && sameSide((Unit)game.ball.target)){
                if(mode==0){
                    if(game.ball.target==this){
                        // The holding keeper stops, parks the ball 20 pixels ahead along its
                        // heading, then passes to a unit picked from side + 1.
                        aimAt(sideAngle(),0);
                        game.ball.setVelocity(0,0);
                        game.ball.px = px+projectDelta(327680,sinOf(heading));
                        game.ball.py = py+projectDelta(327680,cosOf(heading));
                        chaseTarget(game.pickUnit(this, side + 1, 5, 0));
                    }else {
                        setVelocity((homeX << 14) - px, (homeY << 14) - py);
                    }
                }else{
                    if(game.ball.target==this){
                        // Pixels left before the band 24 pixels short of the far end line (y 360
                        // for sides under 6, else 0); a shot is rolled only at 1 to 44 pixels.
                        int distanceToLine = Math.abs((side<6 ? 360 : 0) - centerY()) - 24;
                        if(distanceToLine < 45 && distanceToLine > 0 && game.roll(side, GameScreen.SHOOT)){
                            // aim at the goal's horizontal position mapped onto the goal mouth
                            handOff(angleOf(headingOf(projectDelta(game.pointer.px - 1572864, 1146880), 1638400) + 1572864 - this.px,
                                    ((side<6 ? 336 : 24) << 14) - py), 196608);
                        }else{
                            int as = sideAngle();
                            Unit tar=null;
                            if(streak>20){
                                // Shift binds looser than +, so the chance is (lookup + streak) *
                                // 2 percent; lookup 10 and streak 25 give 70.
                                if(Math.abs(GameScreen.random.nextInt()%100)<game.lookup(side,GameScreen.PRESS)+streak<<1)
                                    tar=game.pickUnit(this,side<6?1:7,5,!game.roll(side, GameScreen.PASS)?0:2);
                            }
                            if(tar != null) {
                                chaseTarget(tar);
                            } else if(game.isClear(this)) {
                                aimAt(as,speed);
                            }else if(game.roll(side, GameScreen.SUPPORT) && !(heading==as-32 || heading == as+32)){
                                int offset=32;
                                if(GameScreen.random.nextInt()<0)offset=-offset;
                                aimAt(as+ offset,speed);
                            }
                        }
                    }else {
                        // A successful ATTACK roll speeds the runner up for 10 updates.
                        if(game.pickUnit(this, side<6 ? 6 : 0, 5, 3) != null && game.roll(side, GameScreen.ATTACK)){
                            beginAttack(10);
                        }
                        steerToward();
                    }
                }
            }else{
                if(mode==0){
                    // Within 45 pixels vertically, the keeper shadows the ball's x clamped to
                    // 84..108 pixels, 12 either side of centre 96; otherwise it walks home only
                    // once vertical motion has stopped.
                    if(Math.abs(game.ball.py - py) < 737280){
                        int targetPos = game.ball.px;
                        int low = 1376256;
                        if(targetPos<low)targetPos=low;
                        int high = 1769472;
                        if(targetPos>high)targetPos=high;
                        setVelocity(targetPos - px, 0);
                    }else if(vy==0){
                        setVelocity((homeX << 14) - px, (homeY << 14) - py);
                    }
                }else{
                    if(game.nearestFoe==this){
                        // The nearest foe goes straight for a free ball, or for one within 33
                        // pixels of its own low end (py for sides under 6, 360 pixels minus py for
                        // the rest).
                        if(game.ball.target==null || (side<6?(game.ball.py):(5898240-game.ball.py)) < 540672){
                            lockOn(game.ball);
                            waitTimer=0;
                        }else{
                            // At zero, a SIDE_RUN roll picks 20 updates of chasing or 20 of
                            // holding position; counting back to zero triggers the next roll.
                            if(waitTimer==0){
                                if(game.roll(side,GameScreen.SIDE_RUN)){
                                    waitTimer=20;
                                }else{
                                    waitTimer=-20;
                                }
                            }
                            if(waitTimer>0){
                                lockOn(game.ball);
                                waitTimer--;
                            }else{
                                steerToward();
                                waitTimer++;
                            }
                        }
                    }else {
                        steerToward();
                        waitTimer=0;
                    }
                }
            }
        }
        super.update();
        int sx,sy;
        sx = centerX(); sy=centerY();
        // Corners are cut by 38-pixel diagonals; a unit past one is set back onto the line, e.g. y
        // = 38 - x at top left, and stopped.
        if(sx< 38 && sy< 38 && sy<38-sx){
            py = 622592-px;
            setVelocity(0,0);
        }
        if(sx> 154 && sy<38 && sy<-154+sx){
            py = -2523136+px;
            setVelocity(0,0);
        }
        if(sx< 38 && sy> 322 && sy>322+sx){
            py = 5275648+px;
            setVelocity(0,0);
        }
        if(sx> 154 && sy> 322 && sy>514-sx){
            py = 8421376-px;
            setVelocity(0,0);
        }else
        if(sx<0){
            px=0;setVelocity(0,vy);
        }else
        if(sx>192){
            px=3145728; setVelocity(0,vy);
        }else
        if(sy<0){
            py=0; setVelocity(vx,0);
        }else
        if(sy>360){
            py=5898240; setVelocity(vx,0);
        }
        // In the band 12 pixels either side of centre, from 14 to 24 pixels (34 for non-keepers),
        // the move is undone and the larger velocity component dropped, so the unit slides along.
        if(sy<24+(mode!=0?(10):0) && Math.abs(sx-96)<12 && sy>14){
            px-=vx;
            py-=vy;
            if(Math.abs(vx)>Math.abs(vy)){
                setVelocity(0,vy);
            }else{
                setVelocity(vx,0);
            }
        }
        // Same band at the bottom goal, from 336 (326 for non-keepers) to 346 pixels.
        if(sy>336-(mode!=0?(10):0) && Math.abs(sx-96)<12 && sy<346){
            px-=vx;
            py-=vy;
            if(Math.abs(vx)>Math.abs(vy)){
                setVelocity(0,vy);
            }else{
                setVelocity(vx,0);
            }
        }

        if(boost!=0) {
            if(!hasArrived())
                steer();
        }else{
            idle();
        }
    }

    /**
     * Accepted only once cooldown is below -duration: after beginAttack(10), cooldown reaches 0 in
     * 10 updates and needs 11 more. The extra pixel of speed is removed by update at 0.
     */
    public void beginAttack(int duration) {
        if(cooldown < -duration) {
            cooldown = duration;
            speed+=16384;
            aimAt(heading,speed);
        }
    }

    /**
     * Heads for the home column and clampedHeight; within 10 pixels on both axes it stops only on
     * frames divisible by 3.
     */
    public void steerToward() {
        int dx = (homeX << 14) - px;
        int dy = clampedHeight() - py;
        if(Math.abs(dy)>163840 || Math.abs(dx)>163840)
            setVelocity(dx, dy);
        else{
            if(GameScreen.frames %3 ==0) {
                setVelocity(0, 0);
            }
        }
    }

    /**
     * Example: mode 1, side under 6, ball at 100 pixels: bias -36 gives 64, inside the band
     * 36..230, so 64 pixels is returned.
     */
    private int clampedHeight() {
        ScrollHost ball = game.ball;
        if(mode==1 && !sameSide((Unit)game.ball.target)) {
            if ((side < 6 && game.ball.centerY() <= 120) || (side >= 6 && game.ball.centerY() >= 240)) {
                // Sides 1, 2, 7 and 8 shadow a fixed unit, and any other side shadows units[0];
                // either way beginAttack(50) is tried.
                int index = 0;
                switch(side){
                    case 2:index=11;break;
                    case 1:index=10;break;
                    case 7:index=4;break;
                    case 8:index=5;break;
                }
                ball = game.units[index];
                beginAttack(50);
            }
        }
        int height = ball.py +heightBias;
        if(height<minHeight)height=minHeight;
        else if(height>maxHeight)height=maxHeight;
        return height;
    }

    /**
     * Leads tar by its velocity scaled by a factor taken from the ball-to-target length via
     * headingOf; that factor also sets assistTimer, e.g. 5 pixels gives 2 + 5 = 7.
     */
    public void chaseTarget(Unit tar) {
        int deltaX = tar.px-game.ball.px;
        int deltaY = tar.py - game.ball.py;
        int length = sqrt(projectDelta(deltaX,deltaX)+projectDelta(deltaY,deltaY));
        int distance = headingOf(length,3<<16);
        game.ball.setVelocity(headingOf(projectDelta(distance,tar.vx)+deltaX,distance),headingOf(projectDelta(distance,tar.vy)+deltaY,distance));
        if(game.phase==1  && !game.roll(side,GameScreen.REST)) {
            // nextInt()%256 lies in -255..255, and the arithmetic shift turns it into a heading
            // jitter of -8..7.
            int q = (GameScreen.random.nextInt()%256)>>5;
            game.ball.heading+= q;
            if(game.ball.boost>3) {
                // Boost loses 0, 1 or 2 pixels of speed.
                game.ball.boost-=Math.abs(GameScreen.random.nextInt()%3)<<14;
            }
        }
        handOff(game.ball.heading,game.ball.boost);
        game.assistTarget = tar;
        game.assistTimer = 2+(distance>>14);
    }
    /**
     * Sends the ball off, clears its holder and idle count, and sets a lock of 3 that the game
     * reads.
     */
    public void handOff(int dir, int spd)
    {
        game.ball.aimAt(dir, spd);
        game.ball.target = null;
        game.ball.idleTicks=0;
        game.fallbackTarget=this;
        game.lockTimer=3;
    }

    public void setMode(int mode) {
        this.mode = mode;
        switch(mode){
            case 0:
                // The keeper band collapses to its home row, and side 0 alone gets moveState 1.
                heightBias=0;minHeight=homeY<<14;maxHeight=minHeight;
                if(side!=0) {
                    moveState=2;
                }else
                    moveState=1;
                break;
            case 1:
                if(side<6){
                    heightBias=-589824;
                    minHeight=589824;
                    maxHeight=3768320;
                }else{
                    heightBias=589824;
                    minHeight=2129920;
                    maxHeight=5308416;
                }
                break;
            case 2:
                if(side<6){
                    heightBias=393216;
                    minHeight=933888;
                    maxHeight=4554752;
                }else{
                    heightBias=-393216;
                    minHeight=1343488;
                    maxHeight=4964352;
                }
                if(!sameSide((Unit)game.ball.target))heightBias=-heightBias;
                break;
            case 3:
                if(side<6){
                    heightBias=737280;
                    minHeight=1720320;
                    maxHeight=5160960;
                }else{
                    heightBias=-737280;
                    minHeight=737280;
                    maxHeight=4177920;
                }
                break;
        }
        if(mode!=0){
            // Jitter of -9..9 on the bias and -4..4 on each limit, in fixed-point units, so units
            // sharing a role differ slightly.
            heightBias+=GameScreen.random.nextInt()%10;
            minHeight+=GameScreen.random.nextInt()%5;
            maxHeight+=GameScreen.random.nextInt()%5;
        }
        // The speed jitter stays under half of the 16384 step used by beginAttack.
        speed+=(GameScreen.random.nextInt()%8192);
    }

    /**
     * Forward heading for carrying the ball: 128 for sides under 6, else 0.
     */
    public int sideAngle() {
        return side<6?128:0;
    }
}
