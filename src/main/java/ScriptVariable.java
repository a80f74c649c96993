//脚本变量

public class ScriptVariable {
  /**
   * One variable of the scripts: '7' creates it, '8' sets it, '9' reads it, and save/startLoad
   * keep its value by position.
   */
  public String name;
  /**
   * A second '7' for the same name leaves this value unchanged.
   */
  public int value;
}
