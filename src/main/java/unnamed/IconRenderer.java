package unnamed;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.LinearGradientPaint;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.Arc2D;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Point2D;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * Vector-drawn app icon. Graphics2D is the source of truth: it produces the PNG set and the
 * multi-size .ico, and the images handed to Swing via Frame.setIconImages. Shape: a rounded tile
 * with a diagonal gradient, four ascending signal bars, and (at larger sizes) two signal arcs with
 * a dot above the tallest bar plus a gold border.
 */
public final class IconRenderer {

    private IconRenderer() {}

    // Tile gradient colours.
    private static final Color GRADIENT_TOP     = new Color(0x3A0E3F);
    private static final Color GRADIENT_MID     = new Color(0x6D1B5E);
    private static final Color GRADIENT_BOTTOM  = new Color(0x9A2A6B);
    /** Bar gradient colours, top to bottom. */
    private static final Color BAR_HIGHLIGHT    = new Color(0xFBE9A6);
    private static final Color BAR_MID          = new Color(0xE6C158);
    private static final Color BAR_BOTTOM       = new Color(0xB8860B);
    private static final Color BORDER_COLOR     = new Color(0xE6, 0xC1, 0x58, 82);
    private static final Color GLOSS_COLOR      = new Color(0xFF, 0xFF, 0xFF, 26);

    /**
     * Sizes handed to Swing. The PNG and .ico lists in writeIconSet are separate.
     */
    private static final int[] ICON_SIZES = { 16, 20, 24, 32, 40, 48, 64, 128, 256, 512 };

    /** Images for Swing (Frame.setIconImages), one per size. */
    public static List<Image> allSizes() {
        List<Image> out = new ArrayList<>(ICON_SIZES.length);
        for (int s : ICON_SIZES) out.add(renderIcon(s));
        return out;
    }

    /** A single icon at the given size. */
    public static BufferedImage render(int size) {
        return renderIcon(size);
    }

    private static BufferedImage renderIcon(int size) {
        BufferedImage image = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
        g.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);

        // Rounded-square tile — nearly full-bleed (only a hairline inset).
        float pad = Math.max(0.5f, size * 0.020f);
        // At 16 px: pad = max(0.5, 0.32) = 0.5, tile = 15. At 256 px: pad = 5.12, tile = 245.76.
        float tile = size - pad * 2;
        float arc = size * 0.22f;
        RoundRectangle2D.Float plate = new RoundRectangle2D.Float(pad, pad, tile, tile, arc, arc);

        // Small sizes drop the gloss overlay, the arcs and the border, and use stubbier bars.
        boolean small = size <= 26;

        // Tile fill: diagonal gradient (top-left -> bottom-right).
        g.setPaint(new LinearGradientPaint(
                new Point2D.Float(pad, pad), new Point2D.Float(size - pad, size - pad),
                new float[] {0f, 0.55f, 1f},
                new Color[] {GRADIENT_TOP, GRADIENT_MID, GRADIENT_BOTTOM}));
        g.fill(plate);

        // Soft top gloss clipped to the tile.
        if (!small) {
            // The clip is saved and restored so the bars and border drawn later are not limited to
            // the tile.
            Shape clip = g.getClip();
            g.setClip(plate);
            g.setPaint(new LinearGradientPaint(
                    new Point2D.Float(0, pad), new Point2D.Float(0, size * 0.5f),
                    new float[] {0f, 1f}, new Color[] {GLOSS_COLOR, new Color(255, 255, 255, 0)}));
            g.fill(plate);
            g.setClip(clip);
        }

        // ── Bars (4, ascending) ──
        g.setPaint(new LinearGradientPaint(
                new Point2D.Float(0, size * (small ? 0.18f : 0.26f)), new Point2D.Float(0, size * 0.82f),
                new float[] {0f, 0.42f, 1f},
                new Color[] {BAR_HIGHLIGHT, BAR_MID, BAR_BOTTOM}));
        // Large layout spans 0.205 + 4×0.104 + 3×0.062 = 0.807 of the width. Small layout spans
        // 0.15 + 4×0.14 + 3×0.047 = 0.851, so both stay inside the tile.
        float baseline = size * (small ? 0.80f : 0.745f);
        float barW = size * (small ? 0.14f : 0.104f);
        float gap = size * (small ? 0.047f : 0.062f);
        float startX = size * (small ? 0.15f : 0.205f);
        float[] heights = small
                ? new float[] {0.26f, 0.40f, 0.54f, 0.66f}   // small: wider, taller bars
                : new float[] {0.155f, 0.255f, 0.355f, 0.455f};
        float cornerArc = barW * (small ? 0.32f : 0.6f);
        for (int i = 0; i < 4; i++) {
            // The tallest bar's top sits at 0.745 − 0.455 = 0.29 of the size (large) or 0.80 −
            // 0.66 = 0.14 (small).
            float h = heights[i] * size;
            g.fill(new RoundRectangle2D.Float(startX + i * (barW + gap), baseline - h, barW, h, cornerArc, cornerArc));
        }

        // Signal arcs above the tallest bar — hidden at small sizes where they muddy.
        if (!small) {
        // The horizontal centre of the fourth (tallest) bar anchors the arcs and the dot.
        float activeCx = startX + 3 * (barW + gap) + barW / 2;
        float activeTop = baseline - heights[3] * size;
        g.setStroke(new BasicStroke(size * 0.03f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
        for (int i = 1; i <= 2; i++) {
            // The radii are 0.113 and 0.198 of the size, about 58 px and 101 px at 512. Each arc
            // runs from 18° to 92°, counter-clockwise from three o'clock.
            float r = size * (0.028f + 0.085f * i);
            g.draw(new Arc2D.Float(activeCx - r, activeTop - r, r * 2, r * 2, 18, 74, Arc2D.OPEN));
        }
        // Dot at the arcs' centre, on top of the tallest bar.
        float dotR = size * 0.044f;
        // dotR is used as the diameter, so the dot is centred exactly on the tallest bar's top
        // edge.
        g.fill(new Ellipse2D.Float(activeCx - dotR / 2, activeTop - dotR / 2, dotR, dotR));
        }

        // Gold border — skipped at tiny sizes (no room, only noise).
        if (!small) {
            g.setPaint(BORDER_COLOR);
            g.setStroke(new BasicStroke(Math.max(1f, size / 64f)));
            // The half-pixel inset keeps a one-pixel stroke inside the tile edge.
            g.draw(new RoundRectangle2D.Float(pad + 0.5f, pad + 0.5f, tile - 1f, tile - 1f, arc, arc));
        }

        g.dispose();
        return image;
    }

    /** Writes the full icon set (PNGs + a multi-size .ico) into {@code outDir}. */
    public static void writeIconSet(Path outDir) throws IOException {
        Files.createDirectories(outDir);
        int[] pngSizes = {16, 32, 48, 64, 128, 256, 512};
        for (int s : pngSizes) {
            ImageIO.write(renderIcon(s), "png", outDir.resolve("rm520monitor-" + s + ".png").toFile());
        }
        writeIco(outDir.resolve("rm520monitor.ico"), new int[] {16, 24, 32, 48, 64, 128, 256});
    }

    /** Multi-resolution .ico with PNG-encoded frames. */
    private static void writeIco(Path out, int[] sizes) throws IOException {
        byte[][] frames = new byte[sizes.length][];
        for (int i = 0; i < sizes.length; i++) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            ImageIO.write(renderIcon(sizes[i]), "png", bytes);
            frames[i] = bytes.toByteArray();
        }
        try (OutputStream o = Files.newOutputStream(out)) {
            writeShort(o, 0);           // reserved
            writeShort(o, 1);           // type: icon
            writeShort(o, sizes.length);
            // The 6-byte header plus 16 bytes per directory entry puts the first frame at offset
            // 118 for 7 sizes.
            int offset = 6 + 16 * sizes.length;
            for (int i = 0; i < sizes.length; i++) {
                int s = sizes[i];
                // A byte of 0 is read as 256. Larger frames would also be labelled 256, so the
                // lists passed here stop at 256.
                o.write(s >= 256 ? 0 : s); // width  (0 means 256)
                o.write(s >= 256 ? 0 : s); // height
                o.write(0);                 // palette count
                o.write(0);                 // reserved
                writeShort(o, 1);           // color planes
                writeShort(o, 32);          // bits per pixel
                // Byte length of the PNG data, which is stored unchanged as the frame.
                writeInt(o, frames[i].length);
                writeInt(o, offset);
                offset += frames[i].length;
            }
            for (byte[] f : frames) o.write(f);
        }
    }

    /**
     * Little-endian, as the .ico header and directory fields require.
     */
    private static void writeShort(OutputStream o, int v) throws IOException {
        o.write(v & 0xff);
        o.write((v >> 8) & 0xff);
    }

    private static void writeInt(OutputStream o, int v) throws IOException {
        o.write(v & 0xff);
        o.write((v >> 8) & 0xff);
        o.write((v >> 16) & 0xff);
        o.write((v >> 24) & 0xff);
    }

    /** args[0] = output dir (default "icon-out"). */
    public static void main(String[] args) throws Exception {
        Path out = Path.of(args.length > 0 ? args[0] : "icon-out");
        writeIconSet(out);
        System.out.println("Wrote icon assets to " + out.toAbsolutePath());
    }
}
