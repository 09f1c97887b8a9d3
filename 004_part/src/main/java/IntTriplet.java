/**
 * Plain mutable holder for three ints x, y and z, with no methods.
 */
class IntTriplet {
  int x;
  int y;
  int z;

  public IntTriplet() {
  }
}
