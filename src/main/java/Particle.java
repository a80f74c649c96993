//粒子属性

public class Particle {
	/**
	 * A plain data holder with no behaviour; every field starts at zero or false.
	 */
	public int x, y;
	public int vx, vy;
	public int vyacc;
	public int life;
	public int decay;
	public int r;
	public boolean isPlay;
}
