// GenData: writes the binary game data into src/main/resources (run from the repo root:
//   java tools/GenData.java).  It makes:
//  res/std_res.dat   fonts 0 and 1 (140 glyphs each, drawn from DejaVu Sans Bold), soft keys, arrows, name icons
//  res/menu.dat, particles.dat, ingame.dat, npcs.dat, ingame2.dat, ingameU.dat, 01_white.s2 .. 07_mask.s2
//                    SpriteSheet records (see SpriteSheet.java) with flat placeholder frames of the sizes the code uses
//  res/splash1.png   placeholder splash
//  res/lan__xx.txt_conv  text tables encoded from res-src/lan__xx.txt (glyph codes as ResourceLoader.charToGlyph)
//  res/l1..l16.exp, l98.exp (tutorial), l99.exp (endless)  maps, 20x15 tiles, two enemy paths each
//  res/sfx/title.mid, pt.wav, bam.wav, alert.wav, breach.wav, bamSmall.wav  silent sounds
// The text data (lang.txt, res/*_cfg.txt, res-src/*.txt) is hand-written, not made here.
import java.awt.*;
import java.awt.image.BufferedImage;
import java.io.*;
import java.nio.file.*;
import java.util.*;
import javax.imageio.ImageIO;

public class GenData {
  static final String R = "src/main/resources/res/";
  // glyph index -> character drawn (ResourceLoader.charToGlyph in reverse); 64 is also 'ß'
  static final String CYR = "АБВГДЕЁЖЗИЙКЛМНОПРСТУФХЦЧШЩЪЫЬЭЮЯ", CZPL = "ČĎĚŇŘŠŤŮŽĄĆĘŁŃŚŹŻ";
  /**
   * One entry per glyph index, 0 to 139.
   */
  static String[] G = new String[140];
  static {
    for (int i = 0; i < 26; i++) G[i] = "" + (char) ('A' + i);
    for (int i = 0; i < 10; i++) G[26 + i] = "" + i;
    for (int i = 0; i < 10; i++) G[36 + i] = "" + ",.:\"/?!'()".charAt(i);
    G[46] = "¡";
    // Glyphs 47 to 78 are U+00BF to U+00DE. Index 64 is then replaced by ß.
    for (int i = 47; i < 79; i++) G[i] = "" + (char) (0xBF + i - 47);
    G[64] = "ß"; G[79] = " ";
    for (int i = 0; i < 10; i++) G[80 + i] = "" + "$#-+%*©@&Œ".charAt(i);
    for (int i = 0; i < 33; i++) G[90 + i] = "" + CYR.charAt(i);
    for (int i = 0; i < 17; i++) G[123 + i] = "" + CZPL.charAt(i);
  }

  public static void main(String[] a) throws Exception {
    // Headless mode is set before any AWT class is used.
    System.setProperty("java.awt.headless", "true");
    // mkdirs also creates res/ if it is missing.
    new File(R + "sfx").mkdirs();
    // std_res.dat: font 0, font 1, soft keys (0 ok, 1 no, 2 back, 3 cancel), arrows (l, r, u, d), name icons.
    // Soft keys stay <= 11 px high: footer = height + 4, and a footer of 16 px or more lets the map camera show
    // row -1 (MapScreen.initView minCameraY), which updateMapImage cannot draw.
    pack("std_res.dat", font(8), font(11), box(4, 20, 10, 0x2E9E3E, 0xC83C32, 0x3C64B4, 0xB4781E),
        arrows(), box(2, 14, 14, 0x2E9E3E, 0xC83C32));
    // menu.dat: main panel (0 main menu, 1 sub-screens; frame 0 with by=4 and one anchor point), footer, top bar, reel
    pack("menu.dat", rec(box(2, 176, 160, 0x1C2A3A, 0x202830), 4, new int[] {88, 4}), box(1, 16, 16, 0xFF303840),
        box(1, 16, 32, 0xFF283848), box(1, 176, 40, 0x34485C));
    // particles.dat: 0 menu bubbles, 1 effect 12 (<= 11 frames), 2..10 particle sprites, 11 unused
    pack("particles.dat", dots(2, 4, 0xA0C0E0FF), dots(4, 8, 0xFFFFA040), dots(4, 8, 0xFFFF6060),
        dots(4, 8, 0xFF60FF60), dots(4, 8, 0xFF6060FF), dots(4, 8, 0xFFFFFF60), dots(6, 16, 0xFFFF8000),
        dots(4, 8, 0xFF60FFFF), dots(4, 8, 0xFFFF60FF), dots(4, 8, 0xFFFFFFFF), dots(6, 16, 0xFFFFC000),
        dots(1, 8, 0xFFFFFFFF));
    // ingame.dat: 0 overlay/tray band (semi-transparent), 1-5 enemies (enemySprites 2,0,1,3,4),
    // 6,7,8,10 large-tower parts (32x32), 9 small towers 105,106,108,110,112,114
    pack("ingame.dat", box(2, 32, 32, 0x80000000, 0x80000000), dots(2, 12, 0xFF40C0FF), dots(2, 12, 0xFFE04040),
        dots(2, 12, 0xFF808080), dots(2, 12, 0xFFFFE040), dots(2, 12, 0xFFFF9020), big(0x6E6E78), big(0xB04848),
        big(0x4878B0), box(6, 16, 16, 0x9A9A9A, 0x4AA0E0, 0x707070, 0xE8E030, 0xE06030, 0x60E0E0), big(0x48A060));
    // npcs.dat: 0,1,4 large-tower parts, 2 barrier strength (4 steps), 3 zone icons (items 1..6),
    // 5-9 marked enemies (markedEnemySprites 4,3,0,1,2), 10 dialog tile
    pack("npcs.dat", big(0xC08030), big(0x8050B0), box(4, 16, 16, 0x5A3A1A, 0x7A5030, 0x9A6640, 0xBA7C50),
        box(6, 16, 16, 0x8A6A3A, 0xA05030, 0x6080C0, 0x90D0F0, 0xE0E060, 0x704020), big(0xB0B040),
        dots(2, 12, 0xFFFFC080), dots(2, 12, 0xFFFFF0A0), dots(2, 12, 0xFFFF9090), dots(2, 12, 0xFFC0C0C0),
        dots(2, 12, 0xFFA0E0FF), box(1, 16, 16, 0xFF102040));
    // ingame2.dat: bubble portraits (frame = icon of text_cfg / code); their height sets the bubble's text height
    pack("ingame2.dat", box(8, 40, 40, 0x904040, 0x409040, 0x405090, 0x907040, 0x704090, 0x409090, 0x909040, 0x606060));
    // ingameU.dat: 0 tile set (0-9 road, 10-26 buildable, 27-49 blocked), 1 cursor, 2 blocked marker,
    // 3 next wave, 4 close (tray slot width), 5 money icon, 6/7 speed off/on, 8 action flash, 9-10 unused
    int[] t = new int[50];
    // Tiles 0 to 9 get the road colour, 10 to 26 buildable, and 27 to 49 blocked.
    for (int i = 0; i < 50; i++) t[i] = i < 10 ? 0xC8A870 : i < 27 ? 0x4C8C3C : 0x5A5A64;
    pack("ingameU.dat", box(50, 16, 16, t), frames(2, 16, 16, 0, 0xFFFFFF00, 0xFFFFFFFF), box(1, 16, 16, 0x80FF0000),
        box(2, 20, 20, 0xD04040), box(2, 20, 20, 0x707070), box(1, 10, 10, 0xE0C020), box(2, 20, 20, 0x4070C0),
        box(2, 20, 20, 0x40B0E0), frames(1, 16, 16, 0, 0xFFFFFFFF), box(1, 16, 16, 0), box(1, 16, 16, 0));
    String[] bn = {"01_white", "02_black", "03_yellow", "04_green", "05_blue", "06_red", "07_mask"};
    int[] bc = {0xF0F0F0, 0x101010, 0xF0D020, 0x30B040, 0x3050D0, 0xD03030, 0x9040B0};
    for (int i = 0; i < 7; i++) pack(bn[i] + ".s2", box(1, 48, 48, bc[i]));
    ImageIO.write(frame(160, 80, 0xFF1C2A3A, 0xFFFFFFFF), "png", new File(R + "splash1.png"));
    for (String l : new String[] {"en", "de"}) texts(l);
    maps();
    sounds();
  }

  // ---- SpriteSheet records (grid mode: one sheet, section 3 = cell size, per frame sub-section 4 = w,h) ----
  static class Rec { BufferedImage[] f; int tw, th, by; int[] pt; }

  static void pack(String name, Rec... recs) throws IOException {
    ByteArrayOutputStream b = new ByteArrayOutputStream();
    DataOutputStream o = new DataOutputStream(b);
    for (Rec r : recs) {
      // At most 10 frames per sheet row, with the cell set by the largest frame. For example, 50
      // tiles give 10 x 5 cells and 140 glyphs give 14 rows.
      int n = r.f.length, cols = Math.min(n, 10), rows = (n + cols - 1) / cols, gw = 0, gh = 0;
      for (BufferedImage f : r.f) { gw = Math.max(gw, f.getWidth()); gh = Math.max(gh, f.getHeight()); }
      BufferedImage s = new BufferedImage(cols * gw, rows * gh, BufferedImage.TYPE_INT_ARGB);
      for (int i = 0; i < n; i++) s.getGraphics().drawImage(r.f[i], i % cols * gw, i / cols * gh, null);
      // Header: frame count (one byte, at most 255), tile size as shorts, and the number of record
      // sections: 2 with anchor points, else 1.
      o.writeByte(n); o.writeShort(r.tw); o.writeShort(r.th); o.writeByte(r.pt == null ? 1 : 2);
      // Section 3 is the grid cell size, one byte each, so cells wider than 255 px cannot be
      // written.
      o.writeByte(3); o.writeByte(2); o.writeByte(gw); o.writeByte(gh);
      if (r.pt != null) { o.writeByte(2); o.writeByte(r.pt.length); for (int v : r.pt) o.writeByte(v); }
      for (int i = 0; i < n; i++) {
        // Each frame has a 0, its 'by' offset (frame 0 only), and one subsection giving its own
        // size.
        o.writeByte(0); o.writeByte(i == 0 ? r.by : 0); o.writeByte(1);
        o.writeByte(4); o.writeByte(2); o.writeByte(r.f[i].getWidth()); o.writeByte(r.f[i].getHeight());
        // Only frame 0 carries the PNG of the whole sheet.
        if (i == 0) {
          ByteArrayOutputStream p = new ByteArrayOutputStream();
          ImageIO.write(s, "png", p);
          byte[] png = p.toByteArray(); // without signature (8) and IEND (12)
          o.writeInt(png.length - 20); o.write(png, 8, png.length - 20);
        }
      }
    }
    Files.write(Paths.get(R + name), b.toByteArray());
  }

  static Rec rec(BufferedImage[] f, int tw, int th) { Rec r = new Rec(); r.f = f; r.tw = tw; r.th = th; return r; }

  static Rec rec(Rec r, int by, int[] pt) { // frame 0 drawn 'by' px lower, plus anchor points
    BufferedImage f = r.f[0];
    // Frame 0 loses 'by' rows at the bottom. For example, the 160 px menu panel becomes 156 px.
    r.f[0] = f.getSubimage(0, 0, f.getWidth(), f.getHeight() - by);
    r.by = by; r.pt = pt;
    return r;
  }

  static BufferedImage frame(int w, int h, int fill, int line) {
    BufferedImage i = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
    Graphics2D g = i.createGraphics();
    g.setColor(new Color(fill, true)); g.fillRect(0, 0, w, h);
    g.setColor(new Color(line, true)); g.drawRect(0, 0, w - 1, h - 1);
    return i;
  }

  // n flat frames w x h, colour per frame (last one repeats); plain rgb = opaque with a lighter outline,
  // argb with alpha = translucent, no outline
  static Rec box(int n, int w, int h, int... c) {
    BufferedImage[] f = new BufferedImage[n];
    for (int i = 0; i < n; i++) {
      int k = c[Math.min(i, c.length - 1)];
      // A colour with alpha gets its own colour as outline. A plain RGB colour becomes opaque with
      // a brighter outline.
      f[i] = k >>> 24 != 0 ? frame(w, h, k, k) : frame(w, h, k | 0xFF000000, new Color(k).brighter().getRGB());
    }
    return rec(f, w, h);
  }

  static Rec frames(int n, int w, int h, int fill, int... line) { // outlines only
    BufferedImage[] f = new BufferedImage[n];
    for (int i = 0; i < n; i++) f[i] = frame(w, h, fill, line[Math.min(i, line.length - 1)]);
    return rec(f, w, h);
  }

  static Rec big(int rgb) { // 32x32 large-tower part: inset square, transparent border
    BufferedImage[] f = new BufferedImage[2];
    for (int i = 0; i < 2; i++) {
      f[i] = new BufferedImage(32, 32, BufferedImage.TYPE_INT_ARGB);
      Graphics g = f[i].getGraphics();
      g.setColor(new Color(rgb)); g.fillRect(3, 3, 26, 26);
      g.setColor(Color.WHITE); g.drawRect(3, 3, 25, 25);
    }
    return rec(f, 32, 32);
  }

  static Rec dots(int n, int d, int argb) { // filled circles, fading per frame
    BufferedImage[] f = new BufferedImage[n];
    for (int i = 0; i < n; i++) {
      f[i] = new BufferedImage(d, d, BufferedImage.TYPE_INT_ARGB);
      Graphics g = f[i].getGraphics();
      // Alpha falls by 160 / n per frame. With n = 4 that is 255, 215, 175, 135.
      g.setColor(new Color(argb & 0xFFFFFF | (255 - i * 160 / n) << 24, true)); g.fillOval(0, 0, d, d);
    }
    return rec(f, d, d);
  }

  static Rec arrows() { // 8x8 white triangles: left, right, up, down
    int[][] x = {{7, 0, 7}, {0, 7, 0}, {0, 4, 8}, {0, 4, 8}}, y = {{0, 4, 8}, {0, 4, 8}, {7, 0, 7}, {0, 7, 0}};
    BufferedImage[] f = new BufferedImage[4];
    for (int i = 0; i < 4; i++) {
      f[i] = new BufferedImage(8, 8, BufferedImage.TYPE_INT_ARGB);
      Graphics g = f[i].getGraphics();
      g.setColor(Color.WHITE); g.fillPolygon(x[i], y[i], 3);
    }
    return rec(f, 8, 8);
  }

  // font sheet: glyph i white with a black outline; frame width = advance + 1, tile height = line height
  static Rec font(int size) throws Exception {
    Font f;
    try {
      // If the file is absent, the font of that name is taken from the system.
      f = Font.createFont(Font.TRUETYPE_FONT, new File("/usr/share/fonts/truetype/dejavu/DejaVuSans-Bold.ttf"));
    } catch (Exception e) {
      f = new Font("DejaVu Sans", Font.BOLD, 1);
    }
    f = f.deriveFont(Font.BOLD, (float) size);
    Graphics2D m = new BufferedImage(1, 1, 2).createGraphics();
    FontMetrics fm = m.getFontMetrics(f);
    // The ascent is measured on tall accented capitals so their marks fit in the frame.
    int asc = (int) Math.ceil(f.createGlyphVector(m.getFontRenderContext(), "ÄÅÉČŽĄ").getVisualBounds().getMinY() * -1);
    // Two extra rows leave room for the one-pixel outline above and below.
    int h = asc + fm.getDescent() + 2;
    BufferedImage[] fr = new BufferedImage[140];
    for (int i = 0; i < 140; i++) {
      // The extra pixel is for the outline. A glyph with no advance still gets a frame 1 px wide.
      int w = Math.max(1, fm.stringWidth(G[i]) + 1);
      fr[i] = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
      Graphics2D g = fr[i].createGraphics();
      g.setFont(f);
      g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
      g.setColor(Color.BLACK);
      // Drawing at the nine offsets of -1..1 on each axis makes the black outline.
      for (int d = 0; d < 9; d++) g.drawString(G[i], d % 3 - 1, asc + 1 + d / 3 - 1);
      g.setColor(Color.WHITE);
      g.drawString(G[i], 0, asc + 1);
    }
    Rec r = rec(fr, 0, h);
    for (BufferedImage i : fr) r.tw = Math.max(r.tw, i.getWidth());
    return r;
  }

  // ---- text tables: s32 length + glyph bytes per record ----
  static int glyph(String s, int p) {
    // Lower case shares the capital glyphs. toUpperCase on a char leaves ß unchanged, so ß reaches
    // its own check.
    char c = Character.toUpperCase(s.charAt(p));
    int i;
    if (c >= 'A' && c <= 'Z') return c - 'A';
    if (c >= '0' && c <= '9') return c - '0' + 26;
    if ((i = ",.:\"/?!'()".indexOf(c)) >= 0) return 36 + i;
    if ((i = "$#-+%*©@&Œ".indexOf(c)) >= 0) return 80 + i;
    if ((i = CYR.indexOf(c)) >= 0) return 90 + i;
    if ((i = CZPL.indexOf(c)) >= 0) return 123 + i;
    if (c == '¡') return 46;
    if (c == 'ß') return 64;
    // U+00BF to U+00DE map to 47 to 78. For example, Ä (0xC4) gives 52.
    if (c >= 0xBF && c < 0xDF) return c - 0xBF + 47;
    if (c == '´' || c == '`') return 43;
    // ~ becomes 251, where the game may break a long word.
    if (c == '~') return 251;
    // Every other character, the space included, becomes 254.
    return 254;
  }

  static void texts(String lang) throws IOException {
    String[] t = new String[209];
    for (String l : Files.readAllLines(Paths.get("res-src/lan__" + lang + ".txt"))) {
      int e = l.indexOf('=');
      if (!l.startsWith("#") && e > 0) t[Integer.parseInt(l.substring(0, e))] = l.substring(e + 1);
    }
    ByteArrayOutputStream table = new ByteArrayOutputStream(); // written out once all 209 texts are there
    DataOutputStream o = new DataOutputStream(table);
    for (int k = 0; k < 209; k++) {
      String s = t[k];
      // All ids 0 to 208 must have a non-empty text, or nothing is written for that language.
      if (s == null || s.isEmpty()) throw new IllegalStateException(lang + ": text " + k + " missing");
      ByteArrayOutputStream b = new ByteArrayOutputStream();
      for (int i = 0; i < s.length(); i++) {
        // A literal backslash-n becomes 252, 255, and i skips the n.
        if (s.startsWith("\\n", i)) { b.write(252); b.write(255); i++; }
        else b.write(glyph(s, i));
      }
      o.writeInt(b.size()); b.writeTo(o);
    }
    Files.write(Paths.get(R + "lan__" + lang + ".txt_conv"), table.toByteArray());
  }

  // ---- maps: 20x15 tiles of 16 px; road tile 0, buildable 10; path points in tiles, goal off the right edge ----
  static final int W = 20, H = 15;

  static void maps() throws IOException {
    int[][][] L = {
      {{0, 7, 4, 7, 4, 3, 15, 3, 15, 7, 20, 7}, {0, 7, 4, 7, 4, 11, 15, 11, 15, 7, 20, 7}},
      {{0, 3, 9, 3, 9, 7, 17, 7, 17, 11, 20, 11}, {0, 3, 3, 3, 3, 11, 10, 11, 16, 11, 20, 11}},
      {{0, 12, 6, 12, 6, 2, 13, 2, 13, 12, 20, 12}, {0, 12, 6, 12, 6, 7, 13, 7, 13, 12, 20, 12}},
      {{0, 5, 7, 5, 7, 10, 14, 10, 14, 5, 20, 5}, {0, 5, 3, 5, 3, 13, 17, 13, 17, 5, 20, 5}}};
    // The 16 levels repeat the four layouts in turn.
    for (int i = 1; i <= 16; i++) map("l" + i, L[(i - 1) % 4]);
    // tutorial: road on row 9 through (10,9); cells (8..9,8), (8..9,10), (11..12,10..11) stay buildable
    map("l98", new int[][] {{0, 9, 4, 9, 8, 9, 12, 9, 16, 9, 20, 9}, {0, 9, 3, 9, 3, 12, 6, 12, 6, 9, 20, 9}});
    map("l99", L[0]);
  }

  static void map(String name, int[][] paths) throws IOException {
    int[] m = new int[W * H];
    Arrays.fill(m, 10);
    for (int[] p : paths)
      for (int k = 0; k + 3 < p.length; k += 2)
        for (int x = Math.min(p[k], p[k + 2]); x <= Math.max(p[k], p[k + 2]); x++)
          for (int y = Math.min(p[k + 1], p[k + 3]); y <= Math.max(p[k + 1], p[k + 3]); y++)
            if (x < W) m[y * W + x] = 0;
    ByteArrayOutputStream b = new ByteArrayOutputStream();
    DataOutputStream o = new DataOutputStream(b);
    // The header includes the tile size 16 x 16, the map of 20 x 15 cells, and the cell count 300.
    for (int v : new int[] {0, 0, 16, 16, W, H, 3, 0, W * H}) o.writeShort(v);
    // For l1, the first run is rows 0 to 2 plus 4 cells of row 3: {64, 10}. Next comes {12, 0} for
    // the road at x 4 to 15.
    for (int i = 0, j; i < m.length; i = j) { // terrain, run-length {s16 run, s8 tile}
      for (j = i; j < m.length && m[j] == m[i]; j++);
      o.writeShort(j - i); o.writeByte(m[i]);
    }
    o.writeShort(0); o.writeShort(W * H); o.writeShort(W * H); o.writeByte(0); // no pre-placed items
    // Both paths must have as many points as the first. Every layout here has 6 points, which
    // gives 5 segments.
    int n = paths[0].length / 2 - 1;
    o.writeShort(0); o.writeShort(2 * n);
    for (int q = 0; q < 2; q++)
      for (int e = 1; e <= n; e++) {
        int[] p = paths[q];
        // Path 0 segments get ids 1 to 5 and path 1 gets 21 to 25. Tile coordinates become pixels
        // at 16 per tile.
        for (int v : new int[] {e + 20 * q, -128, p[2 * e - 2] * 16, p[2 * e - 1] * 16, p[2 * e] * 16, p[2 * e + 1] * 16})
          o.writeShort(v);
      }
    Files.write(Paths.get(R + name + ".exp"), b.toByteArray());
  }

  // ---- silent sounds ----
  static void sounds() throws IOException {
    for (String s : new String[] {"pt", "bam", "alert", "breach", "bamSmall"}) {
      ByteArrayOutputStream b = new ByteArrayOutputStream();
      DataOutputStream o = new DataOutputStream(b);
      // 1600 bytes are 800 samples of 16 bit, which at 8000 Hz lasts 0.1 s.
      int n = 1600; // 0.1 s, 8 kHz, 16 bit mono, all zero
      // WAV fields are little-endian while DataOutputStream writes big-endian, hence reverseBytes.
      // The RIFF size is 36 header bytes plus the data.
      o.writeBytes("RIFF"); o.writeInt(Integer.reverseBytes(36 + n)); o.writeBytes("WAVEfmt ");
      o.writeInt(Integer.reverseBytes(16)); o.writeShort(Short.reverseBytes((short) 1)); o.writeShort(Short.reverseBytes((short) 1));
      // The byte rate is 8000 samples x 2 bytes = 16000.
      o.writeInt(Integer.reverseBytes(8000)); o.writeInt(Integer.reverseBytes(16000));
      o.writeShort(Short.reverseBytes((short) 2)); o.writeShort(Short.reverseBytes((short) 16));
      o.writeBytes("data"); o.writeInt(Integer.reverseBytes(n)); o.write(new byte[n]);
      Files.write(Paths.get(R + "sfx/" + s + ".wav"), b.toByteArray());
    }
    // MIDI format 0, one track: tempo, one beat of rest, end of track
    byte[] trk = {0, (byte) 0xFF, 0x51, 3, 7, (byte) 0xA1, 0x20, (byte) 0x83, 0x60, (byte) 0xFF, 0x2F, 0};
    ByteArrayOutputStream b = new ByteArrayOutputStream();
    DataOutputStream o = new DataOutputStream(b);
    // MIDI header: length 6, format 0, one track, 480 ticks per quarter note.
    o.writeBytes("MThd"); o.writeInt(6); o.writeShort(0); o.writeShort(1); o.writeShort(480);
    o.writeBytes("MTrk"); o.writeInt(trk.length); o.write(trk);
    Files.write(Paths.get(R + "sfx/title.mid"), b.toByteArray());
  }
}
