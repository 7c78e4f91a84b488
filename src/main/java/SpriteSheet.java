/*
 * Decodes a packed sprite resource into per-frame images and layout data, then draws frames plain,
 * mirrored, rotated or tiled. The constructor reads a header and a list of typed sections. For
 * each frame it then reads offsets, typed subsections and, unless a grid is set, that frame's own
 * image. Each image is rebuilt into a full PNG from stored pieces plus fixed prefix and suffix
 * bytes. With a grid section, only frame 0 carries an image, which is then cut into frames by row
 * and column. Drawing uses 1-based frame numbers whose sign chooses mirroring, and getFrameBounds
 * supplies each frame's offset and size within the tile.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class SpriteSheet {
   private static final byte[] pngHeader = new byte[]{-119, 80, 78, 71, 13, 10, 26, 10};
   private static final byte[] pngTrailer = new byte[]{0, 0, 0, 0, 73, 69, 78, 68, -82, 66, 96, -126};
   /**
    * One image per frame, indexed by frame number minus one.
    */
   Image[] frames = null;
   /**
    * Holds {0, 0, width, height} of the whole tile, the same layout as a frame's bounds, so it
    * serves as the default bounds.
    */
   short[] tileSize = null;
   /**
    * Per frame {x offset, y offset, width, height} within the tile, or null when the frame fills
    * the tile at its origin.
    */
   private short[][] frameBounds = null;
   /**
    * Per frame four values from its type 1 subsection, or the sheet-wide default; stays null if
    * neither occurs.
    */
   private short[][] frameSeqs = null;
   private byte[][] frameData = null;
   private byte[] frameIds = null;
   short[][] points = null;
   private short[][][] frameLinks = null;
   int frameCount = 0;
   /**
    * Cell width and height for cutting frame 0; set back to null once the constructor has cut the
    * frames.
    */
   private short[] gridSize = null;

   SpriteSheet(InputStream in) {
      try {
         DataInputStream dis = new DataInputStream(in);
         this.frameCount = dis.readUnsignedByte();
         this.tileSize = new short[]{0, 0, (short)dis.readUnsignedShort(), (short)dis.readUnsignedShort()};
         int sectionCount = dis.readUnsignedByte();
         short[] defaultSeq = null;
         byte[] headerChunk = null;

         for (int c = 0; c < sectionCount; c++) {
            // A negative section type carries a two-byte length and any other type a one-byte
            // length; unknown types are skipped by that length.
            byte chunkType = (byte)in.read();
            int length = chunkType < 0 ? dis.readUnsignedShort() : dis.readUnsignedByte();
            switch (chunkType) {
               // Kept and inserted after the IHDR bytes of every frame image.
               case -2:
                  headerChunk = new byte[length];
                  dis.readFully(headerChunk, 0, headerChunk.length);
                  break;
               case -1:
                  // Each entry is an id byte and a length-prefixed data block; a zero length
                  // stores null.
                  int frameIdCount = dis.readUnsignedByte();
                  this.frameIds = new byte[frameIdCount];
                  this.frameData = new byte[frameIdCount][];

                  for (int i = 0; i < frameIdCount; i++) {
                     this.frameIds[i] = (byte)dis.readUnsignedByte();
                     length = dis.readUnsignedByte();
                     if (length > 0) {
                        this.frameData[i] = new byte[length];
                        dis.readFully(this.frameData[i], 0, this.frameData[i].length);
                     } else {
                        this.frameData[i] = null;
                     }
                  }
                  break;
               case 1:
                  defaultSeq = new short[]{(short)dis.readUnsignedByte(), (short)dis.readUnsignedByte(), (short)dis.readUnsignedByte(), (short)dis.readUnsignedByte()};
                  break;
               case 2:
                  // length counts bytes, so a length of 10 yields five (x, y) pairs.
                  this.points = new short[length / 2][2];

                  for (int i = 0; i < this.points.length; i++) {
                     this.points[i][0] = (short)dis.readUnsignedByte();
                     this.points[i][1] = (short)dis.readUnsignedByte();
                  }
                  break;
               case 3:
                  this.gridSize = new short[2];
                  this.gridSize[0] = (short)dis.readUnsignedByte();
                  this.gridSize[1] = (short)dis.readUnsignedByte();
                  break;
               case 5:
                  break;
               default:
                  dis.skip(length);
            }
         }

         this.frames = new Image[this.frameCount];
         int frameWidth = 0;
         int frameHeight = 0;
         this.frameBounds = new short[this.frameCount][];

         for (int k = 0; k < this.frameBounds.length; k++) {
            this.frameBounds[k] = null;
         }

         for (int fi = 0; fi < this.frameCount; fi++) {
            // A nonzero offset creates bounds with zero size, which a size subsection or the image
            // below fills in.
            short bx = (short)dis.readUnsignedByte();
            short by = (short)dis.readUnsignedByte();
            if ((bx | by) != 0) {
               this.frameBounds[fi] = new short[]{bx, by, 0, 0};
            }

            short[] seq = null;
            int subSections = dis.readUnsignedByte();

            for (int s = 0; s < subSections; s++) {
               byte subType = (byte)in.read();
               int subLen = subType < 0 ? dis.readUnsignedShort() : dis.readUnsignedByte();
               switch (subType) {
                  case 1:
                     seq = new short[]{(short)dis.readUnsignedByte(), (short)dis.readUnsignedByte(), (short)dis.readUnsignedByte(), (short)dis.readUnsignedByte()};
                     break;
                  case 2:
                     short[][] linkData = new short[subLen / 2][2];

                     for (int i = 0; i < linkData.length; i++) {
                        linkData[i][0] = (short)dis.readUnsignedByte();
                        linkData[i][1] = (short)dis.readUnsignedByte();
                     }

                     if (this.frameLinks == null) {
                        this.frameLinks = new short[this.frameCount][][];

                        for (int k = 0; k < this.frameLinks.length; k++) {
                           this.frameLinks[fi] = null;
                        }
                     }

                     this.frameLinks[fi] = linkData;
                     break;
                  case 4:
                     // Explicit frame size; in grid mode these are the only sizes available for
                     // cutting frames.
                     frameWidth = dis.readUnsignedByte();
                     frameHeight = dis.readUnsignedByte();
                     if (this.frameBounds[fi] == null) {
                        this.frameBounds[fi] = new short[]{0, 0, (short)frameWidth, (short)frameHeight};
                     } else {
                        this.frameBounds[fi][2] = (short)frameWidth;
                        this.frameBounds[fi][3] = (short)frameHeight;
                     }
                     break;
                  default:
                     dis.skip(subLen);
               }
            }

            if (seq != null || defaultSeq != null) {
               if (this.frameSeqs == null) {
                  this.frameSeqs = new short[this.frameCount][];

                  for (int k = 0; k < this.frameCount; k++) {
                     this.frameSeqs[k] = null;
                  }
               }

               // A frame's own sequence takes precedence over the default.
               this.frameSeqs[fi] = seq != null ? seq : defaultSeq;
            }

            // In grid mode only frame 0 reads image data.
            if (this.gridSize == null || fi == 0) {
               // Rebuild a complete PNG: signature, IHDR, optional shared chunk, image data, IEND.
               int imgLen = dis.readInt();
               // imgLen 100 with a 30-byte shared chunk gives 8 + 100 + 12 + 30 = 150 bytes: IHDR
               // at 8..32, the shared chunk at 33..62, the rest at 63..137 and the suffix at
               // 138..149.
               int totalSize = imgLen + pngHeader.length + pngTrailer.length + (headerChunk != null ? headerChunk.length : 0);
               byte[] imgData = new byte[totalSize];
               System.arraycopy(pngHeader, 0, imgData, 0, pngHeader.length);
               int writePos = 0 + pngHeader.length;
               // The first 25 stored bytes form the IHDR chunk, which has to come before the
               // shared chunk.
               dis.readFully(imgData, writePos, 25);
               writePos += 25;
               if (headerChunk != null) {
                  System.arraycopy(headerChunk, 0, imgData, writePos, headerChunk.length);
                  writePos += headerChunk.length;
               }

               dis.readFully(imgData, writePos, imgLen - 25);
               System.arraycopy(pngTrailer, 0, imgData, writePos + (imgLen - 25), pngTrailer.length);
               this.frames[fi] = Image.createImage(imgData, 0, imgData.length);
               // Frames without offsets whose image matches the tile size keep null bounds and
               // fall back to tileSize.
               if (this.gridSize == null && (this.frameBounds[fi] != null || this.frames[fi].getWidth() != this.tileSize[2] || this.frames[fi].getHeight() != this.tileSize[3])) {
                  if (this.frameBounds[fi] == null) {
                     this.frameBounds[fi] = new short[]{0, 0, (short)this.frames[fi].getWidth(), (short)this.frames[fi].getHeight()};
                  } else {
                     this.frameBounds[fi][2] = (short)this.frames[fi].getWidth();
                     this.frameBounds[fi][3] = (short)this.frames[fi].getHeight();
                  }
               }
            }
         }

         if (this.gridSize != null) {
            // Held locally because the first pass replaces frames[0] with its own cell.
            Image sheet = this.frames[0];

            for (int fi = 0; fi < this.frameCount; fi++) {
               // Frame fi sits at column fi % cols and row fi / cols: a 64-wide sheet with 16-wide
               // cells gives cols 4, so frame 5 is cut at (16, gridSize[1]). Each frame needs
               // bounds from a size subsection to set its cut size.
               int cols = sheet.getWidth() / this.gridSize[0];
               int sx = fi % cols * this.gridSize[0];
               int sy = fi / cols * this.gridSize[1];
               this.frames[fi] = Image.createImage(sheet, sx, sy, this.frameBounds[fi][2], this.frameBounds[fi][3], 0);
            }

            this.gridSize = null;
         }
      } catch (Throwable t) {
         // Passes any error, checked or not, to the caller unchanged.
         throw rethrow(t);
      }
   }

   final short[] getFrameBounds(int frame) {
      // Frame 0 means no frame and gets empty bounds. Otherwise the sign is dropped and the
      // 1-based number becomes an index, so -3 reads frameBounds[2].
      if (frame == 0) {
         return new short[]{0, 0, 0, 0};
      } else {
         if (frame < 0) {
            frame = -frame;
         }

         frame--;
         if (this.frameBounds != null) {
            short[] bounds = this.frameBounds[frame];
            if (bounds != null) {
               return bounds;
            }
         }

         return this.tileSize;
      }
   }

   final void paintTiled(Graphics g, int x, int y, int frame, int tilesX, int tilesY) {
      int clipLeft = g.getClipX() - x;
      int clipRight = clipLeft + g.getClipWidth();
      int clipTop = g.getClipY() - y;
      int clipBottom = clipTop + g.getClipHeight();
      // Converts the clip edges, in tile-local coordinates, into tile indices. The start subtracts
      // width - 1 because Java division truncates toward zero and would otherwise miss tiles left
      // of the origin: with 16-wide tiles, a clip edge at -20 gives -35 / 16 = -2, the tile
      // covering -32..-17.
      int startX = (clipLeft - (this.tileSize[2] - 1)) / this.tileSize[2];
      int endX = (clipRight - 1) / this.tileSize[2];
      // A positive count tiles rightward over indices 0..tilesX-1 and a negative one leftward over
      // tilesX..-1; zero leaves the range limited only by the clip. tilesX = -3 allows -3, -2 and
      // -1.
      if (tilesX > 0) {
         if (startX < 0) {
            startX = 0;
         }

         if (endX > tilesX - 1) {
            endX = tilesX - 1;
         }
      } else if (tilesX < 0) {
         if (startX < tilesX) {
            startX = tilesX;
         }

         if (endX > -1) {
            endX = -1;
         }
      }

      int startY = (clipTop - (this.tileSize[3] - 1)) / this.tileSize[3];
      int endY = (clipBottom - 1) / this.tileSize[3];
      if (tilesY > 0) {
         if (startY < 0) {
            startY = 0;
         }

         if (endY > tilesY - 1) {
            endY = tilesY - 1;
         }
      } else if (tilesY < 0) {
         if (startY < tilesY) {
            startY = tilesY;
         }

         if (endY > -1) {
            endY = -1;
         }
      }

      for (int ty = startY; ty <= endY; ty++) {
         for (int tx = startX; tx <= endX; tx++) {
            // Tiles are always drawn with flip mode 0.
            this.paintFrame(g, x + tx * this.tileSize[2], y + ty * this.tileSize[3], frame, 0);
         }
      }
   }

   // A negative frame index draws the frame mirrored.
   final void paintFrame(Graphics g, int x, int y, int frame, int flipMode) {
      if (frame != 0) {
         short[] bounds = this.getFrameBounds(frame);
         int idx;
         // Mirroring by sign toggles between modes 0 and 2, so a negative frame drawn with mode 2
         // comes out unmirrored.
         if (frame < 0) {
            idx = -frame - 1;
            if (flipMode == 2) {
               flipMode = 0;
            } else if (flipMode == 0) {
               flipMode = 2;
            }
         } else {
            idx = frame - 1;
         }

         if (this.gridSize == null) {
            if (flipMode == 0) {
               g.drawImage(this.frames[idx], x + bounds[0], y + bounds[1], 0);
            } else {
               // Offsets are measured again from the far side of the tile so that the frame stays
               // in place after the transform. A mirrored frame in a 32-wide tile with offset 4
               // and width 20 gets x offset 32 - 24 = 8. Modes 5 and 6 swap the axes, so x uses
               // the tile height and y the tile width.
               if (flipMode == 5 || flipMode == 6) {
                  x += this.tileSize[3] - (bounds[1] + bounds[3]);
                  y += this.tileSize[2] - (bounds[0] + bounds[2]);
               } else if (flipMode == 3) {
                  y += this.tileSize[3] - (bounds[1] + bounds[3]);
                  x += this.tileSize[2] - (bounds[0] + bounds[2]);
               } else if (flipMode == 2) {
                  x += this.tileSize[2] - (bounds[0] + bounds[2]);
                  y += bounds[1];
               }

               // Draws the whole frame image with the transform, anchored at the adjusted top-left
               // corner.
               g.drawRegion(this.frames[idx], 0, 0, bounds[2], bounds[3], flipMode, x, y, 0);
            }
         } else {
            int cols = this.frames[0].getWidth() / this.gridSize[0];
            int sx = idx % cols * this.gridSize[0];
            int sy = idx / cols * this.gridSize[1];
            int renderFlip = 0;
            if (flipMode != 0) {
               x += this.tileSize[2] - (bounds[0] + bounds[2]);
               renderFlip = flipMode;
            } else {
               x += bounds[0];
            }

            g.drawRegion(this.frames[0], sx, sy, bounds[2], bounds[3], renderFlip, x, y + bounds[1], 0);
         }
      }
   }

   /**
    * The unchecked cast is erased at runtime, which lets a checked throwable escape without a
    * throws clause; the RuntimeException return type lets callers write throw rethrow(t).
    */
   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      throw (T)thrown;
   }
}
