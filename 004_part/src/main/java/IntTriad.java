/**
 * Mutable holder of three int fields, x, y and z, with no behaviour.
 */
class IntTriad {
  int x;
  int y;
  int z;

  public IntTriad() {
  }
}
