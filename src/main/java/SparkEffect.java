/*
 * Animates a burst of particles for one Actor, choosing their pattern and hit rules from the
 * actor's actionType or kindCode, and draws them with the matching image. The constructor creates
 * every particle at one point. Each update call then moves each live particle by its velocity,
 * spends one tick of its 20-tick life and applies hits, and render draws the live ones offset by
 * the camera. Particles from an actionType 1 actor damage other sprites, while kindCode 15, 4 and
 * 5 particles damage the hero. When all particles are spent the effect is marked finished and
 * stops updating and drawing.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
* Particle effect
*/
public class SparkEffect {

    public static final byte TYPE_RING = 0;
    public static final byte TYPE_SPARK = 1;
    /**
     * The 16-particle burst uses all of these steps; the 8-particle burst uses steps 1 to 8, the
     * four axes and four diagonals.
     */
    byte[] angleSteps = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16};
    int[] cosTable = {1000, 966, 866, 707, 500, 256, 0, -256, -500, -707, -866, -966, -1000, -966, -866, -707, -500, -256, 0, 256, 500, 707, 866, 966};
    int[] sinTable = {0, 256, 500, 707, 866, 966, 1000, 966, 866, 707, 500, 256, 0, -256, -500, -707, -866, -966, -1000, -966, -866, -707, -500, -256};
    static int sizesA[] = {15, 18, 20, 21, 26, 30};
    static int sizesB[] = {15, 18, 35, 22, 26, 30};
    boolean finished;
    byte effectType;
    Actor unit;
    BattleCanvas game;
    int ticks;
    static int ctr = 0;
    Particle[] particles;
    Image[] images;
    /**
     * Copied from unit.facing. Values 1 to 4 pick the bolt direction, the thorn spread and the
     * bolt image.
     */
    byte variant;
    /**
     * Holds unit.offsetY; a value of -1 makes render draw red squares instead of images.
     */
    int spriteSize;


    public SparkEffect(byte type, Actor unit, BattleCanvas parent, int offsetX, int offsetY) {
        effectType = type;
        this.unit = unit;
        this.game = parent;
        finished = false;


        spriteSize = unit.offsetY;
        createParticles(offsetX, offsetY);
    }

    /**
     * Maps a step to a velocity: steps 1 to 4 go down, left, up and right, steps 5 to 8 are
     * diagonals, and steps 9 to 16 lie between these. With baseSpeed 4, axis steps move 8 px per
     * tick, diagonals move 5 on each axis (28 / 5 truncates to 5), and steps 9 to 16 move 3 and 7
     * (16 / 5 and 36 / 5). A step outside 1 to 16 leaves the particle still.
     */
    public Particle makeParticle(int step, int offsetX, int offsetY) {
        int velX, velY;

        velX = velY = 0;
        Particle p = new Particle();
        int baseSpeed = 4;
        if (unit.actionType == 1) {
            baseSpeed = 4;
        } else if (unit.kindCode == 15
                || unit.kindCode == 4
                || unit.kindCode == 5) {
        }


        switch (step) {
            case 1:
                velX = 0;
                velY = baseSpeed * 2;
                break;

            case 2:
                velX = -baseSpeed * 2;
                velY = 0;
                break;

            case 3:
                velX = 0;
                velY = -baseSpeed * 2;
                break;

            case 4:
                velX = baseSpeed * 2;
                velY = 0;
                break;

            // diag
            case 5:
                velX = -baseSpeed * 7 / 5;
                velY = -baseSpeed * 7 / 5;
                break;

            case 6:
                velX = baseSpeed * 7 / 5;
                velY = -baseSpeed * 7 / 5;
                break;

            case 7:
                velX = -baseSpeed * 7 / 5;
                velY = baseSpeed * 7 / 5;
                break;

            case 8:
                velX = baseSpeed * 7 / 5;
                velY = baseSpeed * 7 / 5;
                break;

            case 9:
                velX = -baseSpeed * 4 / 5;
                velY = baseSpeed * 9 / 5;
                break;

            case 10:
                velX = -baseSpeed * 9 / 5;
                velY = -baseSpeed * 4 / 5;
                break;

            case 11:
                velX = baseSpeed * 4 / 5;
                velY = -baseSpeed * 9 / 5;
                break;

            case 12:
                velX = baseSpeed * 9 / 5;
                velY = baseSpeed * 4 / 5;
                break;

            case 13:
                velX = -baseSpeed * 9 / 5;
                velY = baseSpeed * 4 / 5;
                break;

            case 14:
                velX = -baseSpeed * 4 / 5;
                velY = -baseSpeed * 9 / 5;
                break;

            case 15:
                velX = baseSpeed * 9 / 5;
                velY = -baseSpeed * 4 / 5;
                break;

            case 16:
                velX = baseSpeed * 4 / 5;
                velY = baseSpeed * 9 / 5;
                break;
        }

        p.x = offsetX;
        p.y = offsetY;
        p.velX = velX;
        p.velY = velY;
        p.age = 0;
        // At 8 px per tick, an axis particle travels 160 px over its life.
        p.life = 20;
        p.size = 0;

        return p;
    }

    /**
     * For kindCode 4, the three steps fan around the facing direction; with variant 1, steps 9, 1
     * and 16 give (-3, 7), (0, 8) and (3, 7). A variant outside 1 to 4 leaves all three steps at
     * 0. A unit that matches no branch leaves particles null, so update only counts ticks and
     * render draws nothing.
     */
    private void createParticles(int atX, int atY) {
        variant = unit.facing;
        if (unit.actionType == 1) {
            particles = new Particle[16];
            for (int z = 0; z < 16; ++z) {
                particles[z] = makeParticle(angleSteps[z], atX, atY);
            }
        } else if (unit.kindCode == 15) {
            particles = new Particle[1];
            particles[0] = makeParticle(variant, atX, atY);
        } else if (unit.kindCode == 4) {
            particles = new Particle[3];
            int[] steps = new int[3];
            switch (variant) {
                case 1:
                    steps[0] = 9;
                    steps[1] = 1;
                    steps[2] = 16;
                    break;
                case 2:
                    steps[0] = 10;
                    steps[1] = 2;
                    steps[2] = 13;
                    break;
                case 3:
                    steps[0] = 14;
                    steps[1] = 3;
                    steps[2] = 11;
                    break;
                case 4:
                    steps[0] = 15;
                    steps[1] = 4;
                    steps[2] = 12;
                    break;
            }

            for (int i = 0; i < 3; ++i) {
                particles[i] = makeParticle(steps[i], atX, atY);
            }
        } else if (unit.kindCode == 5) {
            particles = new Particle[8];
            for (int z = 0; z < 8; ++z) {
                particles[z] = makeParticle(angleSteps[z], atX, atY);
            }
        }
    }

    public void update() {
        if (finished) return;
        ++ticks;


        if (particles != null) {
            Actor tempUnit = null;
            int finishCtr = 0;
            int len = particles.length;
            if (len <= 0) {
                return;
            }
            for (int z = 0; z < len; ++z) {
                if (particles[z] != null) {
                    if (particles[z].life > 0) {
                        particles[z].x += particles[z].velX;
                        particles[z].y += particles[z].velY;
                        --particles[z].life;

                        // Every particle checks every sprite from index 1 on; element 0 is
                        // skipped.
                        if (unit.actionType == 1) {
                            for (int i = 1; i < BattleCanvas.sprites.size(); ++i) {
                                tempUnit = (Actor) BattleCanvas.sprites.elementAt(i);

                                // A sprite is flagged only while it is on screen and game.state is
                                // 11. The tested point is the particle position shifted 7 px left
                                // and 16 px up.
                                if (game.isOnScreen(tempUnit)) {
                                    if (game.state == 11) {
                                        if (tempUnit.containsRect(particles[z].x - 7, particles[z].y - 16)) {
                                            tempUnit.isDying = true;  // gets subtracted with hitStun
                                            tempUnit.hitStun = 5;
                                        }
                                    }
                                }

                                // This runs for every visited sprite, not just on-screen ones. A
                                // sprite whose health drops to 0 or below goes to state 7.
                                if (tempUnit.isDying) { // WARNING: can subtract more than once!
                                    tempUnit.isDying = false;
                                    tempUnit.health -= tempUnit.hitStun;

                                    if (tempUnit.health <= 0) {
                                        tempUnit.setState((byte) 7);
                                    }
                                }
                            }
                            // these particles only hit sprites, the checks below are skipped
                            continue;
                        }

                        // The bolt is the only particle, so particles[0] is particles[z].
                        if (unit.kindCode == 15) {
                            // three hit points along the bolt, across its direction
                            int[] xs = new int[3];
                            int[] ys = new int[3];
                            // Variants 1 and 3 travel vertically, so the three test points lie 14
                            // px apart along x; variants 2 and 4 travel horizontally and spread
                            // along y.
                            switch (variant) {
                                case 1:
                                case 3:
                                    xs[0] = particles[0].x - 14;
                                    ys[0] = particles[0].y;
                                    xs[1] = particles[0].x;
                                    ys[1] = particles[0].y;
                                    xs[2] = particles[0].x + 14;
                                    ys[2] = particles[0].y;
                                    break;

                                case 2:
                                case 4:
                                    xs[0] = particles[0].x;
                                    ys[0] = particles[0].y - 14;
                                    xs[1] = particles[0].x;
                                    ys[1] = particles[0].y;
                                    xs[2] = particles[0].x;
                                    ys[2] = particles[0].y + 14;
                                    break;
                            }

                            for (int i = 0; i < 3; ++i) {
                                // The first point that hits ends the loop and the bolt's life, so
                                // the bolt deals damage once. Example: hitRadius 120 gives 5 + 120
                                // / 50 = 7. A hero in state 6 takes no damage, and the bolt flies
                                // on.
                                if (game.hero.containsRect(xs[i], ys[i])) {
                                    if (game.hero.state != 6) {
                                        game.hero.health -= (5 + game.hero.hitRadius / 50);
                                        particles[0].life = 0;
                                        break;
                                    }
                                }
                            }
                        } else if (unit.kindCode == 4) {

                            // Each thorn is tested on its own, so all three can land; a hit ends
                            // only that thorn.
                            if (game.hero.containsRect(particles[z].x, particles[z].y)) {
                                if (game.hero.state != 6) {

                                    game.hero.health -= (5 + game.hero.hitRadius / 50);
                                    particles[z].life = 0;
                                }
                            }
                        } else if (unit.kindCode == 5) {

                            if (game.hero.containsRect(particles[z].x, particles[z].y)) {
                                if (game.hero.state != 6) {

                                    game.hero.health -= (5 + game.hero.hitRadius / 50);
                                    particles[z].life = 0;
                                }
                            }
                        }

                    } // has life

                    else // done
                    {
                        // A particle is counted only on the update after its life reaches 0. An
                        // unhit particle is therefore counted on the 21st update, which is when
                        // the effect finishes if every particle is spent.
                        ++finishCtr;
                    }
                }
            }

            if (finishCtr >= particles.length) {
                finished = true;
            }
        }
    }

    /**
     * Images are centred on the particle position plus the camera offset. Any exception is
     * swallowed, which skips the rest of that frame's particles.
     */
    public void render(Graphics g, int camX, int camY) {
        if (particles == null || finished) return;
        try {
            for (int z = 0; z < particles.length; ++z) {
                if (particles[z] != null && particles[z].life > 0) {
                    if (spriteSize == -1) {
                        g.setColor(0xFF0000);
                        g.fillRect(particles[z].x + camX,
                                particles[z].y + camY,
                                particles[z].size,
                                particles[z].size);
                    } else if (unit.actionType == 1) {
                        BattleCanvas.drawClipped(g, BattleCanvas.plateImage, particles[z].x + camX,
                                particles[z].y + camY, 0x6d, 0x35, 13, 32);
                    } else
                    
                    if (unit.kindCode == 15) {
                        
                        // Variants 1 to 4 select boltImages[0] to boltImages[3], matching the
                        // direction the bolt flies.
                        g.drawImage(BattleCanvas.boltImages[variant - 1],
                                particles[z].x + camX,
                                particles[z].y + camY,
                                Graphics.VCENTER | Graphics.HCENTER);
                    } else if (unit.kindCode == 4) {
                        g.drawImage(BattleCanvas.thornImage,
                                particles[z].x + camX,
                                particles[z].y + camY,
                                Graphics.VCENTER | Graphics.HCENTER);

                    } else if (unit.kindCode == 5) {
                        g.drawImage(BattleCanvas.bladeImage,
                                particles[z].x + camX,
                                particles[z].y + camY,
                                Graphics.VCENTER | Graphics.HCENTER);
                    }
                }
            }
        } catch (Exception e) {
        }
    }
}
