// Rectangle in screen pixels; MapScreen keeps the visible map area (viewport) in one.
public final class Rect {
   int x;
   int y;
   int width;
   int height;

   public Rect(int x, int y, int width, int height) {
      this.x = x;
      this.y = y;
      this.width = width;
      this.height = height;
   }

   public Rect(int width, int height) {
      this(0, 0, width, height);
   }
}
