import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * Build step (run by Maven before the resources are copied): turns the text sources in
 * src/main/data into /lang.dat and /1.pak on the game's classpath.
 *
 * java tools/BuildData.java SOURCE_DIR OUTPUT_DIR
 */
public class BuildData {

    public static void main(String[] args) throws Exception {
        Path src = Path.of(args[0]);
        Path out = Path.of(args[1]);
        Files.createDirectories(out);
        Files.write(out.resolve("lang.dat"), lang(src.resolve("lang.txt")));
        Map<String, byte[]> pak = new LinkedHashMap<>();
        pak.put("units.bin", units(src.resolve("units.txt")));
        pak.put("terrain.bin", numbers(src.resolve("terrain.txt")));
        for (File f : src.toFile().listFiles()) {
            String name = f.getName();
            if (name.startsWith("level") && name.endsWith(".txt"))
                pak.put(name.replace(".txt", ".bin"), level(f.toPath()));
        }
        art(src.resolve("art.txt"), pak);
        Files.write(out.resolve("1.pak"), pack(pak));
    }

    /** Lines that are not blank and do not start with '#'. */
    static List<String> lines(Path path) throws Exception {
        List<String> result = new ArrayList<>();
        for (String line : Files.readAllLines(path, StandardCharsets.UTF_8))
            if (!line.isBlank() && !line.startsWith("#"))
                result.add(line);
        return result;
    }

    /** "INDEX TEXT" lines; gaps become empty strings; "\n" in the text is a line break. */
    static byte[] lang(Path path) throws Exception {
        List<String> strings = new ArrayList<>();
        for (String line : lines(path)) {
            int space = line.indexOf(' ');
            int index = Integer.parseInt(line.substring(0, space));
            if (index < strings.size())
                throw new IllegalArgumentException("lang.txt: index " + index + " out of order");
            while (strings.size() < index)
                strings.add("");
            strings.add(line.substring(space + 1).replace("\\n", "\n"));
        }
        while (strings.size() < 64)
            strings.add("");
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(bytes);
        data.writeInt(strings.size());
        for (String s : strings)
            data.writeUTF(s);
        return bytes.toByteArray();
    }

    /** One line per type: move attack defence range minRange cost | x,y ... | ability bits. */
    static byte[] units(Path path) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(bytes);
        for (String line : lines(path)) {
            String[] parts = line.split("\\|", -1);
            String[] stats = parts[0].trim().split("\\s+");
            for (int i = 1; i <= 5; i++)
                data.writeByte(Integer.parseInt(stats[i]));
            data.writeShort(Integer.parseInt(stats[6]));
            String[] places = parts[1].trim().split("\\s+");
            data.writeByte(places.length);
            for (String place : places) {
                String[] xy = place.split(",");
                data.writeByte(Integer.parseInt(xy[0]));
                data.writeByte(Integer.parseInt(xy[1]));
            }
            String[] bits = parts[2].trim().isEmpty() ? new String[0] : parts[2].trim().split("\\s+");
            data.writeByte(bits.length);
            for (String bit : bits)
                data.writeByte(Integer.numberOfTrailingZeros(Integer.parseInt(bit)));
        }
        return bytes.toByteArray();
    }

    /** Every number after the first word of each line, one byte each. */
    static byte[] numbers(Path path) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        for (String line : lines(path)) {
            String[] words = line.trim().split("\\s+");
            for (int i = 1; i < words.length; i++)
                bytes.write(Integer.parseInt(words[i]));
        }
        return bytes.toByteArray();
    }

    // Map letters: road, water, bridge and grass are tiles 0 to 3; woods, hill, mountain, town and
    // castle are tiles 19 to 23 (tiles 4 to 18 are grass edges, 24 the castle's top).
    static final String GROUND = "=~b.", OVERLAYS = "fhMtC";

    /**
     * A level: "size COLS ROWS", "gold G0 G1", "human H0 H1" (0: the computer plays that side),
     * "maxtype T" (the buy grid offers types 0 to T), ROWS lines of map letters,
     * "building COL ROW OWNER" (-1 neutral), "unit TYPE OWNER COL ROW", "brief PORTRAIT STRING".
     */
    static byte[] level(Path path) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(bytes);
        List<String> map = new ArrayList<>();
        List<int[]> buildings = new ArrayList<>();
        List<int[]> units = new ArrayList<>();
        List<int[]> briefs = new ArrayList<>();
        int[] size = null, gold = null, human = null, maxType = null;
        for (String line : lines(path)) {
            String[] w = line.trim().split("\\s+");
            switch (w[0]) {
                case "size" -> size = ints(w);
                case "gold" -> gold = ints(w);
                case "human" -> human = ints(w);
                case "maxtype" -> maxType = ints(w);
                case "brief" -> briefs.add(ints(w));
                case "building" -> buildings.add(ints(w));
                case "unit" -> units.add(ints(w));
                default -> map.add(line.trim());
            }
        }
        data.writeByte(size[0]);
        data.writeByte(size[1]);
        for (int col = 0; col < size[0]; col++)
            for (int row = 0; row < size[1]; row++) {
                char c = map.get(row).charAt(col);
                int tile = GROUND.indexOf(c) >= 0 ? GROUND.indexOf(c) : 19 + OVERLAYS.indexOf(c);
                if (tile < 0 || tile == 18)
                    throw new IllegalArgumentException(path + ": unknown map letter " + c);
                data.writeByte(tile);
            }
        data.writeShort(gold[0]);
        data.writeShort(gold[1]);
        data.writeByte(human[0]);
        data.writeByte(human[1]);
        data.writeByte(maxType[0]);
        data.writeByte(buildings.size());
        for (int[] b : buildings)
            for (int v : b)
                data.writeByte(v);
        data.writeByte(units.size());
        for (int[] u : units)
            for (int v : u)
                data.writeByte(v);
        data.writeByte(briefs.size());
        for (int[] brief : briefs) {
            data.writeByte(brief[0]);
            data.writeShort(brief[1]);
        }
        return bytes.toByteArray();
    }

    static int[] ints(String[] words) {
        int[] result = new int[words.length - 1];
        for (int i = 1; i < words.length; i++)
            result[i - 1] = Integer.parseInt(words[i]);
        return result;
    }

    /**
     * Placeholder art: "sprite NAME FRAMES W H RRGGBB [STYLE]" writes NAME.sprite and a one-row
     * sheet NAME.png; "image NAME W H RRGGBB [STYLE]" writes NAME.png. Every PNG is indexed
     * (with a PLTE chunk, which SpriteImage.recolorPng edits). Styles: fill (the default), inset
     * (transparent 3 px margin), outline (2 px frame), shade (half-transparent), border (the 8
     * popup border pieces: corners, then top, bottom, left and right edges, 6 px wide).
     */
    static void art(Path path, Map<String, byte[]> pak) throws Exception {
        for (String line : lines(path)) {
            String[] w = line.trim().split("\\s+");
            boolean sprite = w[0].equals("sprite");
            int i = sprite ? 3 : 2;
            int frames = sprite ? Integer.parseInt(w[2]) : 1;
            int fw = Integer.parseInt(w[i]), fh = Integer.parseInt(w[i + 1]);
            String style = w.length > i + 3 ? w[i + 3] : "fill";
            if (sprite)
                pak.put(w[1] + ".sprite", new byte[] {(byte) frames, (byte) fw, (byte) fh});
            pak.put(w[1] + ".png", png(frames, fw, fh, colours(w[i + 2], frames), style));
        }
    }

    /** "RRGGBB" for every frame, or one per frame, comma-separated, "RRGGBB*N" standing for N. */
    static int[] colours(String list, int frames) {
        List<Integer> result = new ArrayList<>();
        for (String item : list.split(",")) {
            String[] repeat = item.split("\\*");
            for (int n = repeat.length > 1 ? Integer.parseInt(repeat[1]) : 1; n > 0; n--)
                result.add(Integer.parseInt(repeat[0], 16));
        }
        while (result.size() < frames)
            result.add(result.get(0));
        return result.stream().mapToInt(Integer::intValue).toArray();
    }

    static byte[] png(int frames, int fw, int fh, int[] rgb, String style) throws Exception {
        // Palette entry 0 is transparent, entry f + 1 is frame f's colour.
        byte[] r = new byte[frames + 1], g = new byte[frames + 1], b = new byte[frames + 1], a = new byte[frames + 1];
        for (int f = 0; f < frames; f++) {
            r[f + 1] = (byte) (rgb[f] >> 16);
            g[f + 1] = (byte) (rgb[f] >> 8);
            b[f + 1] = (byte) rgb[f];
            a[f + 1] = (byte) (style.equals("shade") ? 128 : 255);
        }
        IndexColorModel palette = new IndexColorModel(8, frames + 1, r, g, b, a);
        BufferedImage image = new BufferedImage(fw * frames, fh, BufferedImage.TYPE_BYTE_INDEXED, palette);
        for (int f = 0; f < frames; f++)
            for (int x = 0; x < fw; x++)
                for (int y = 0; y < fh; y++)
                    if (painted(style, f, x, y, fw, fh))
                        image.getRaster().setSample(f * fw + x, y, 0, f + 1);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageIO.write(image, "png", bytes);
        return bytes.toByteArray();
    }

    static boolean painted(String style, int frame, int x, int y, int w, int h) {
        switch (style) {
            case "inset":
                return x >= 3 && y >= 3 && x < w - 3 && y < h - 3;
            case "outline":
                return x < 2 || y < 2 || x >= w - 2 || y >= h - 2;
            case "border":
                boolean top = y < 6, bottom = y >= h - 6, left = x < 6, right = x >= w - 6;
                return switch (frame) {
                    case 0 -> top || left;
                    case 1 -> top || right;
                    case 2 -> bottom || left;
                    case 3 -> bottom || right;
                    case 4 -> top;
                    case 5 -> bottom;
                    case 6 -> left;
                    default -> right;
                };
            default:
                return true;
        }
    }

    /** 1.pak: little-endian count, then per entry name length, name, offset and size; then data. */
    static byte[] pack(Map<String, byte[]> entries) {
        int header = 4;
        for (String name : entries.keySet())
            header += 1 + name.length() + 8;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        writeLE(out, entries.size());
        int offset = header;
        for (Map.Entry<String, byte[]> e : entries.entrySet()) {
            out.write(e.getKey().length());
            out.writeBytes(e.getKey().getBytes(StandardCharsets.ISO_8859_1));
            writeLE(out, offset);
            writeLE(out, e.getValue().length);
            offset += e.getValue().length;
        }
        for (byte[] data : entries.values())
            out.writeBytes(data);
        return out.toByteArray();
    }

    static void writeLE(ByteArrayOutputStream out, int v) {
        out.write(v);
        out.write(v >> 8);
        out.write(v >> 16);
        out.write(v >> 24);
    }
}
