/*
 * Manages a short-lived batch of particles: small red debris for a plain attack (skillID -1),
 * projectiles fired by an owning sprite, or drifting snow and rain drops. The five-argument
 * constructor records the owner and its skill, then init fills par with particles whose velocities
 * come from createParticle's sixteen direction codes. Each call to move advances live particles,
 * applies hits either to other sprites or to Game.role depending on the owner, and sets isDead
 * once none are left, after which paint and drawBlending return at once. The pmax constructor
 * pairs with skymove and skydraw, which recycle weather drops across the screen instead.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ParticleGroup
{

    // 16个发射方向编号
    byte ways[] = { 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16 };
    //0 1 2 3 4 5 6 7 8 9 10 11 12 13 14 15
    // 24个角度的三角函数值，每15度为一个刻度，放大1000倍存放
    int cosA[] = { 1000, 966, 866, 707, 500, 256, 0, -256, -500, -707, -866, -966, -1000, -966, -866, -707, -500, -256, 0, 256, 500, 707, 866,
            966 };
    int sinA[] = { 0, 256, 500, 707, 866, 966, 1000, 966, 866, 707, 500, 256, 0, -256, -500, -707, -866, -966, -1000, -966, -866, -707, -500,
            -256 };
    /**
     * Read in parallel with skillH, so entry i of each forms one width and height pair.
     */
    static int skillW[] = { 15, 18, 20, 21, 26, 30 };//技能精灵方块碰撞区域对应值
    static int skillH[] = { 15, 18, 35, 22, 26, 30 };
    /**
     * Set by move once every particle has run out of life; move, paint and drawBlending then do
     * nothing.
     */
    boolean isDead;
    //存放该角色的类型如0或1
    byte type;
    Sprite own;
    Game game;
    /**
     * Counts the move calls made while the group is alive.
     */
    int times;
    static int temp;
    // 粒子的形态
    Particle par[];
    // 图片
    Image img[];
    // 所移动的方向
    byte way;
    /**
     * Copied from the owner at construction, so a later change to the owner's skill does not alter
     * this group; -1 selects the plain-attack debris.
     */
    int skillID;
    //方形粒子

    public static final byte ROUND_BULLET = 0;
    public static final byte RECT_BULLET = 1;

    /**
     * Builds pmax ready particles with no owner; every slot is non-null, which skymove and skydraw
     * depend on because they use each slot without a null check. A pmax of 0 gives an empty group.
     */
    public ParticleGroup(int pmax)
    {
        par = new Particle[pmax];
        for (int i = 0; i < pmax; i++)
        {
            par[i] = new Particle();
        }
    }
    //↓粒子流
    public Particle createParticleFlowDown()
    {
        Particle p = new Particle(); // 初始化
        // nextInt() % 40 keeps the sign of the random int, so each offset lies in -39..39 around
        // the owner, and the % 2 below gives vx in -1..1.
        p.x = own.mapx + XCanvas.rnd.nextInt() % 40;
        p.y = own.mapy - own.y + XCanvas.rnd.nextInt() % 40;
        p.vx = (XCanvas.rnd.nextInt() % 2);

        p.vy = 6;
        p.vyacc = 0;
        p.life = 36;
        p.decay = 0;
        return p;
    }

    public Particle WeatherParticle()
    {
        Particle p = new Particle(); // 初始化
        // The x offset spans -49..49 plus 20, so -29..69, and the y offset spans -59..19.
        p.x = own.mapx + XCanvas.rnd.nextInt() % 50 + 20;
        p.y = own.mapy - own.y + XCanvas.rnd.nextInt() % 40 - 20;
        p.vx = -1;

        p.vy = 10;
        p.vyacc = 0;
        p.life = 20;
        p.decay = 0;
        return p;
    }

// ↓法术
    public Particle createParticleCircle(int cosA, int sinA)
    {
        Particle p = new Particle(); // 初始化
        // The arguments are taken as scaled by 1000, like the cosA and sinA fields they hide; the
        // start point lies 30 pixels out along that angle.
        p.x = own.mapx + 30 * cosA / 1000;
        p.y = own.mapy + 30 * sinA / 1000;
        // Integer division leaves only -1, 0 or 1 per axis: 1000 gives 1, while 966 already gives
        // 0.
        p.vx = cosA / 1000;
        p.vy = sinA / 1000;
        p.vyacc = 1;
        p.life = 20;
        p.decay = 0;
        return p;
    }

    //↓蝴蝶飞舞
    public Particle createButterFly()
    {
        // 蝴蝶飞舞
        Particle p = new Particle(); // 初始化
        // The particle starts on the owner with both speeds 0, so it stays put unless other code
        // moves it; life 72 is the longest of these builders.
        p.x = own.mapx;
        p.y = own.mapy;
        p.vx = 0;
        p.vy = 0;
        p.vyacc = 0;
        p.life = 72;
        p.decay = 0;
        return p;
    }

    //↓弧形粒子子弹
    public Particle createParticle(int cway, int X, int Y)
    {

        // 计算在X轴与Y轴的，每次粒子向前移动的距离
        int vy = 0;
        int vx = 0;
        Particle p = new Particle(); // 初始化
        // Velocities below follow from this base speed of 4 and the direction code alone.
        int speed = 4;
        if (own.resType == 1)
        {
            speed = 4;
        }
        else if (own.resourceID == 15 || own.resourceID == 4 || own.resourceID == 5)
        {
        }
        // Straight codes 1 to 4 move speed*2 = 8 per step; diagonals 5 to 8 use speed*7/5 = 28/5,
        // truncated to 5 per axis; off-axis codes 9 to 16 use 4/5 and 9/5, giving 3 and 7, so
        // every heading travels at about the same rate. Java division truncates toward zero, so
        // -speed*7/5 is -5, mirroring +5. A code outside 1..16 leaves both speeds 0 and the
        // particle stays where it started.
        switch (cway)
        {
            case 1: // 正下
                vx = 0;
                vy = speed * 2;
                break;
            case 2: // 正左
                vx = -speed * 2;
                vy = 0;
                break;
            case 3: // 正上
                vx = 0;
                vy = -speed * 2;
                break;
            case 4: // 正右
                vx = speed * 2;
                vy = 0;
                break;
            case 5: // 左上
                vx = -speed * 7 / 5;
                vy = -speed * 7 / 5;
                break;
            case 6: // 右上
                vx = speed * 7 / 5;
                vy = -speed * 7 / 5;
                break;
            case 7: // 左下
                vx = -speed * 7 / 5;
                vy = speed * 7 / 5;
                break;
            case 8: // 右下
                vx = speed * 7 / 5;
                vy = speed * 7 / 5;
                break;
            case 9: // 下偏左
                vx = -speed * 4 / 5;
                vy = speed * 9 / 5;
                break;
            case 10: // 左偏上
                vx = -speed * 9 / 5;
                vy = -speed * 4 / 5;
                break;
            case 11: // 上偏右
                vx = speed * 4 / 5;
                vy = -speed * 9 / 5;
                break;

            case 12: // 右偏下
                vx = speed * 9 / 5;
                vy = speed * 4 / 5;
                break;
            case 13: // 左偏下
                vx = -speed * 9 / 5;
                vy = speed * 4 / 5;
                break;
            case 14: // 上偏左
                vx = -speed * 4 / 5;
                vy = -speed * 9 / 5;
                break;

            case 15: // 右偏上
                vx = speed * 9 / 5;
                vy = -speed * 4 / 5;
                break;
            case 16: // 下偏右
                vx = speed * 4 / 5;
                vy = speed * 9 / 5;
                break;
        }
        // 赋值.
        p.x = X; // 初始化
        p.y = Y;

        p.vx = vx;
        p.vy = vy;
        p.vyacc = 0;
        // Twenty steps bound the range: a straight shot covers 160 pixels before it expires.
        p.life = 20;
        p.decay = 0;
        return p;
    }

    /**
     * own must be set before init runs, since init reads the owner's direction, resType and
     * resourceID; X,Y is where every particle starts.
     */
    public ParticleGroup(byte parType, Sprite ownSpr, Game tgame, int x, int y)
    {
        type = parType;
        own = ownSpr;
        game = tgame;
        isDead = false;
        skillID = own.skillID;
        init(x, y);
    }

    private void init(int X, int Y)
    {
        // The facing is captured once here, so later turns of the owner do not steer particles
        // already fired; move and paint read this same value.
        way = own.currentDir;
        // This 8-slot array is kept by the plain-attack branch, and by an owner matching none of
        // the branches below, in which case its slots stay null.
        par = new Particle[8];
        // 如果是普通攻击效果
        if (skillID == -1)
        {
            for (int i = 0; i < par.length; i++)
            {
                par[i] = new Particle(); // 初始化
                // Positions jitter by -4..4 and speeds span (-9..9)*200+1, that is -1799 to 1801,
                // because % on a signed int keeps its sign.
                par[i].x = X + XCanvas.rnd.nextInt() % 5;
                par[i].y = Y + XCanvas.rnd.nextInt() % 5;
                par[i].vx = (XCanvas.rnd.nextInt() % 10) * 200 + 1;
                par[i].vy = (XCanvas.rnd.nextInt() % 10) * 200 + 1;
                par[i].vyacc = 100;
                par[i].life = 10;
                // decay is 1 or 2 and becomes the side length of the red square in paint.
                par[i].decay = Math.abs(XCanvas.rnd.nextInt()) % 2 + 1;
            }
        }
        else
        {
            // 如果是敌方组员
            if (own.resType == 1)
            {
                // 向所有的方向放出子弹
                par = new Particle[16];

                // One particle per direction code, so all sixteen headings fire at once.
                for (int i = 0; i < 16; i++)
                {
                    par[i] = createParticle(ways[i], X, Y);
                }
                //疾风战士
            }
            else if (own.resourceID == 15)
            {
                // 向人物所在的方向发射

                par = new Particle[1];

                // A single particle along the owner's facing, the facing itself serving as the
                // direction code; move builds its three-point hit probe from this one particle.
                par[0] = createParticle(way, X, Y);
                //巫师
            }
            else if (own.resourceID == 4)
            {

                int moveWay[] = new int[3];
                par = new Particle[3];
                // Each facing fires a fan of three, the straight code between its two off-axis
                // neighbours; facing down gives 9, 1 and 16. If way matches none of the four
                // cases, moveWay stays all zeros and the three particles get code 0, which does
                // not move.
                switch (way)
                {
                    case Game.DOWN:
                        int downWay[] = { 9, 1, 16 };
                        moveWay = downWay;
                        break;
                    case Game.LEFT:
                        int leftWay[] = { 10, 2, 13 };
                        moveWay = leftWay;
                        break;
                    case Game.UP:
                        int upWay[] = { 14, 3, 11 };
                        moveWay = upWay;
                        break;
                    case Game.RIGHT:
                        int rightWay[] = { 15, 4, 12 };
                        moveWay = rightWay;
                        break;
                }
                for (int i = 0; i < 3; i++)
                {
                    par[i] = createParticle(moveWay[i], X, Y);
                }
                //蝙蝠怪
            }
            else if (own.resourceID == 5)
            {
                //八方向攻击
                par = new Particle[8];
                // ways[0..7] are codes 1 to 8: the four straight headings and the four diagonals.
                for (int i = 0; i < 8; i++)
                {
                    par[i] = createParticle(ways[i], X, Y);
                }
            }
        }
    }

    public void move()
    {
        if (!isDead)
        {
            // times is counted even when par turns out empty just below.
            times++;
            int dead = 0;
            if (par == null
                    || par.length <= 0)
                return;
            for (int i = 0; i < par.length; i++)
            {
                // Null slots are skipped and are not counted in dead.
                if (par[i] == null)
                {
                    continue;

                }
                // 如果子弹在生命时间内
                if (par[i].life > 0)
                {
                    // Position advances by velocity alone, and life drops by one per call.
                    par[i].x += par[i].vx;
                    par[i].y += par[i].vy;
                    par[i].life--;

                    // 判断是否击中了敌人
                    if (own.resType == 1)
                    {
                        // Starts at index 1, so the sprite at index 0 of Game.vSprite is never
                        // tested. A hit needs the sprite on screen and the game in STATE_NORMAL,
                        // and is tested at the particle point shifted by -7,-16. The particle
                        // keeps flying after a hit, so it deducts 5 on every call it overlaps.
                        for (int k = 1; k < Game.vSprite.size(); k++)
                        {
                            Sprite spr = (Sprite) Game.vSprite.elementAt(k);

                            if (game.isSpriteAtScreen(spr))
                            {
                                if (Game.state == Game.STATE_NORMAL
                                        && spr.collisionAll(par[i].x
                                                - 7, par[i].y - 16))
                                {
                                    spr.bAtked = true;
                                    spr.iDecHp = 5;
                                }
                            }
                            // 如果被攻方允许被攻
                            if (spr.bAtked)
                            {
                                // This check sits outside the on-screen test, so a raised bAtked
                                // flag on any listed sprite is consumed here; clearing it first
                                // makes the iDecHp deduction happen once per flag.
                                spr.bAtked = false;
                                // 减HP
                                spr.hp -= spr.iDecHp;
                                // 如果Hp 已到达0
                                if (spr.hp <= 0)
                                {
                                    // 死亡
                                    spr.action(Sprite.ACT_DEAD);
                                }
                            }
                        }

                        // 如果人物为疾风战士
                    }
                    else if (own.resourceID == 15)
                    {
                        // The hit probe is three points 14 pixels apart across the line of travel,
                        // all built from par[0]. For example par[0] at (100,50) moving down tests
                        // (86,50), (100,50) and (114,50). If way is none of the four, all three
                        // points stay at (0,0).
                        int collisionX[] = new int[3];
                        int collisionY[] = new int[3];
                        switch (way)
                        {
                            case Game.DOWN:
                            case Game.UP:
                                collisionX[0] = par[0].x - 14;
                                collisionY[0] = par[0].y;

                                collisionX[1] = par[0].x;
                                collisionY[1] = par[0].y;

                                collisionX[2] = par[0].x + 14;
                                collisionY[2] = par[0].y;

                                break;
                            case Game.LEFT:
                            case Game.RIGHT:
                                collisionX[0] = par[0].x;
                                collisionY[0] = par[0].y - 14;

                                collisionX[1] = par[0].x;
                                collisionY[1] = par[0].y;

                                collisionX[2] = par[0].x;
                                collisionY[2] = par[0].y + 14;
                                break;
                        }
                        for (int j = 0; j < 3; j++)
                        {
                            if (Game.role.collisionAll(collisionX[j], collisionY[j]))
                            {
                                //如果不是格挡状态
                                if (Game.role.actID != Sprite.ACT_POWER)
                                {
                                    // Damage is 5 plus maxMp/50, so maxMp 200 costs 9 hp. Zeroing
                                    // life and breaking allows at most one deduction; a role in
                                    // ACT_POWER takes nothing and the particle flies on.
                                    Game.role.hp -= 5 + Game.role.maxMp / 50;
                                    par[0].life = 0;
                                    break;
                                }
                            }
                        }
                    }
                    else if (own.resourceID == 4)
                    {
                        // Same damage rule, tested at each particle's own point.
                        if (Game.role.collisionAll(par[i].x, par[i].y))
                        {
                            //如果不是格挡状态
                            if (Game.role.actID != Sprite.ACT_POWER)
                            {
                                Game.role.hp -= 5 + Game.role.maxMp / 50;
                                par[i].life = 0;
                            }
                        }
                    }
                    else if (own.resourceID == 5)
                    {
                        if (Game.role.collisionAll(par[i].x, par[i].y))
                        {
                            //如果不是格挡状态
                            if (Game.role.actID != Sprite.ACT_POWER)
                            {
                                Game.role.hp -= 5 + Game.role.maxMp / 50;
                                par[i].life = 0;
                            }
                        }
                    }
                    // 如果存活时间等于或小于０
                }
                else
                {
                    // A particle that reaches 0 during a call is counted only on the next call, so
                    // a group of life-20 particles that hit nothing is marked dead on the 21st
                    // move.
                    dead++;
                }
            }
            if (dead >= par.length)
            {
                isDead = true;
            }
        }
    }

    public void skymove()
    {
        for (int i = 0; i < par.length; i++)
        {
            // An idle slot respawns on the top row at a random x in 0..gameWidth-1, with size
            // 1..5, leftward speed 3..5 and downward speed 5..10; Math.abs after % keeps each of
            // these non-negative.
            if (par[i].isPlay == false)
            {
                par[i].x = Math.abs(XCanvas.rnd.nextInt()
                        % XCanvas.gameWidth);
                par[i].y = 0;
                par[i].r = Math.abs(XCanvas.rnd.nextInt() % 5)
                        + 1;
                par[i].vx = -(Math.abs(XCanvas.rnd.nextInt() % 3) + 3);
                par[i].vy = Math.abs(XCanvas.rnd.nextInt() % 6) + 5;
                par[i].isPlay = true;
            } else
            {
                par[i].x += par[i].vx;
                // A drop drifting past the left edge reappears at the right edge at the same
                // height.
                if (par[i].x < 0)
                {
                    par[i].x = XCanvas.gameWidth;
                }
                par[i].y += par[i].vy;
                // Falling below gameHeight only marks the slot idle; it respawns at the top on the
                // next call.
                if (par[i].y > XCanvas.gameHeight)
                {
                    par[i].isPlay = false;
                }
            }
        }
    }

    public void skydraw(Graphics g, int type)
    {
        // One rain frame, 0 or 1, is picked per call and shared by every drop, so all drops switch
        // frame together.
        int cnt = Math.abs(XCanvas.rnd.nextInt() % 2);
        // The type argument hides the field of that name: 1 draws snow as white discs of diameter
        // r, 2 draws rain images, any other value draws nothing.
        for (int i = 0; i < par.length; i++)
        {
            // 雪
            if (type == 1)
            {
                g.setColor(0xffffff);
                g.fillArc(par[i].x, par[i].y, par[i].r, par[i].r, 0, 360);
            }

            // 雨
            if (type == 2)
            {
                g.drawImage(Game.rainImg[cnt], par[i].x, par[i].y, Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    public void paint(Graphics g, int mx, int my)
    {
        if (par == null || isDead)
        {
            return;
        }
        // The try spans the whole loop, so an exception such as a missing image or a bad index is
        // printed and the remaining particles are not drawn this frame.
        try {
            for (int i = 0; i < par.length; i++) {
                // mx and my shift map coordinates to screen coordinates; only particles with life
                // left are drawn.
                if (par[i] != null && par[i].life > 0) {
                    if (skillID == -1) {
                        g.setColor(0xff0000);
                        g.fillRect(par[i].x + mx, par[i].y + my, par[i].decay, par[i].decay);
                    } else {
                        // 如果是敌方组员
                        if (own.resType == 1) {
                            Game.drawImage(g, Game.powerLightImg, par[i].x + mx, par[i].y + my, 109, 53, 13, 32);
                            //疾风战士
                        } else if (own.resourceID == 15) {
                            // way - 1 indexes eMoonImg, so way is expected to start at 1.
                            g.drawImage(Game.eMoonImg[way - 1], par[i].x + mx, par[i].y + my, Graphics.VCENTER | Graphics.HCENTER);
                            //巫师
                        } else if (own.resourceID == 4) {
                            g.drawImage(Game.eStarImg, par[i].x + mx, par[i].y + my, Graphics.VCENTER | Graphics.HCENTER);
                            //火球僧侣
                        } else if (own.resourceID == 5) {
                            g.drawImage(Game.eFireImg, par[i].x + mx, par[i].y + my, Graphics.VCENTER | Graphics.HCENTER);
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void drawBlending(Graphics g, int mx, int my)
    {
        if (par == null || isDead)
        {
            return;
        }
        int n1 = 1;
        int n2 = 0;
        
        // Qualifying skills are 2, 3, 5 and 6; n2 counts the live particles of such a group, and
        // n1 is 2 for skill 6 and 1 otherwise.
        for (int i = 0; i < par.length; i++) {
            // 如果子弹在生命时间内
            if (par[i] != null && par[i].life > 0) {
                // 攻击会带透明色的粒子
                if (skillID >= 2 && skillID <= 6 && skillID != 4) {
                    // 透明度加深(降低)
                    if (skillID == 6) {
                        n1 = 2;
                    } else {
                        n1 = 1;
                    }

                    n2 = n2 + 1;
                }
            }
        }
    }
}
