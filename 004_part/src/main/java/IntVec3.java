/**
 * Bare mutable record of three int coordinates x, y and z.
 */
class IntVec3 {
  int x;
  int y;
  int z;

  public IntVec3() {
  }
}
