/*
 * Draws one frame of a sprite sheet at a stored position, passing frame numbers to the sheet
 * shifted up by one.
 */
import javax.microedition.lcdui.Graphics;

public final class Sprite {
	protected SpriteSheet sheet;
	protected int flags = 0;
	public int width;
	public int height;
	public int posX;
	public int posY;
	public int frame = 0;
	public int frameCount;
	private boolean visible = true;
	
	public Sprite() {}
	
	public Sprite(SpriteSheet spriteSheet) {
		sheet = spriteSheet;
		// Width and height come from entries 2 and 3 of the sheet's tileSize.
		width = spriteSheet.tileSize[2];
		height = spriteSheet.tileSize[3];
		frameCount = spriteSheet.frameCount;
	}
	
	public final void setPosition(int x, int y) {
		posX = x;
		posY = y;
	}
	
	public final void draw(Graphics graphics) {
		if (!visible) return;
		sheet.paintFrame(graphics, posX, posY, frame + 1, flags);
	}
	
	final void drawFrame(Graphics graphics, int x, int y, int frameIndex, int tilesX, int tilesY) {
		sheet.paintTiled(graphics, x, y, frameIndex + 1, tilesX, tilesY);
	}
}
