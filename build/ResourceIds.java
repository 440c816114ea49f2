/*
 * Reads every entry of the APK into memory, keeping zip order and each entry's compression method.
 * renumberTable then rewrites resources.arsc and fills typeMap with old-to-new type ids. Every
 * compiled XML file is then patched in place with that map. Last, the zip is written back over the
 * same path. typeMap is the only state the steps share, so the table must be renumbered before any
 * XML is patched. Any mismatch stops the run with an IllegalStateException from check.
 */
import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/**
 * Build step run after Debian's aapt: gives the resource package the ids that the committed R.java
 * holds. aapt1 makes type attr 0x01 and numbers the other types by folder kind, while R.java numbers
 * them alphabetically without attr. This renumbers the types of resources.arsc (type ids, the
 * type-name pool and chunk order) and every resource reference in it and in the compiled XML files,
 * then fails when res/ and R.java name different resources or ids.
 *
 * Usage: java build/ResourceIds.java RESOURCE_APK R_JAVA
 */
public final class ResourceIds {
    /**
     * Top byte of the app package's resource ids; remapId leaves references with any other top
     * byte, such as framework ids, untouched.
     */
    private static final int PACKAGE_ID = 0x7f;

    public static void main(String[] args) throws Exception {
        Path apk = Path.of(args[0]);
        // The second argument is the path to R.java, whose nested classes give the wanted type
        // numbering and every expected id.
        Map<String, Map<Integer, String>> declared = readRJava(Files.readString(Path.of(args[1])));
        Map<String, byte[]> files = new LinkedHashMap<>();
        Map<String, Integer> methods = new LinkedHashMap<>();
        try (ZipFile zip = new ZipFile(apk.toFile())) {
            for (ZipEntry entry : Collections.list(zip.entries())) {
                files.put(entry.getName(), zip.getInputStream(entry).readAllBytes());
                methods.put(entry.getName(), entry.getMethod());
            }
        }
        // Indexed by old type id (one byte, so 256 slots); 0 means the type has no new id, and
        // remapId fails on references to such types.
        int[] typeMap = new int[256];
        files.put("resources.arsc", renumberTable(files.get("resources.arsc"), declared, typeMap));
        for (Map.Entry<String, byte[]> file : files.entrySet()) {
            // Chunk type 0x0003 marks a binary XML tree, so .xml entries stored as plain text are
            // skipped.
            if (file.getKey().endsWith(".xml") && u16(buffer(file.getValue()), 0) == 0x0003) {
                remapXml(file.getValue(), typeMap);
            }
        }
        // The input zip is already closed here, so the same file can be overwritten.
        try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(apk))) {
            for (Map.Entry<String, byte[]> file : files.entrySet()) {
                ZipEntry entry = new ZipEntry(file.getKey());
                byte[] data = file.getValue();
                // A STORED entry needs its size and CRC before putNextEntry, while deflated
                // entries get them filled in as they are written.
                if (methods.get(file.getKey()) == ZipEntry.STORED) {
                    CRC32 crc = new CRC32();
                    crc.update(data);
                    entry.setMethod(ZipEntry.STORED);
                    entry.setSize(data.length);
                    entry.setCrc(crc.getValue());
                }
                out.putNextEntry(entry);
                out.write(data);
                out.closeEntry();
            }
        }
    }

    /** Type name to (id to entry name), from R.java's nested classes. */
    private static Map<String, Map<Integer, String>> readRJava(String source) {
        Map<String, Map<Integer, String>> declared = new LinkedHashMap<>();
        // The pattern matches class headers and 8-hex-digit int fields in source order; each field
        // goes to the last nested class seen, and fields before any nested class are dropped
        // because current is still null.
        Matcher matcher = Pattern.compile(
                "class (\\w+) \\{|int (\\w+) = 0x([0-9a-fA-F]{8});").matcher(source);
        Map<Integer, String> current = null;
        while (matcher.find()) {
            if (matcher.group(1) != null) {
                if (!matcher.group(1).equals("R")) {
                    // A TreeMap keeps ids sorted, so renumberTable reads the type byte from the
                    // smallest id.
                    current = new TreeMap<>();
                    declared.put(matcher.group(1), current);
                }
            } else if (current != null) {
                // The hex is parsed as a long because values of 0x80000000 and above overflow
                // parseInt; the cast keeps the low 32 bits.
                current.put((int) Long.parseLong(matcher.group(3), 16), matcher.group(2));
            }
        }
        return declared;
    }

    private static byte[] renumberTable(byte[] table, Map<String, Map<Integer, String>> declared,
            int[] typeMap) {
        ByteBuffer in = buffer(table);
        // The table's header size; the global value string pool begins right after it, and the
        // package chunk follows that pool.
        int tableHeader = u16(in, 2);
        int poolStart = tableHeader;
        int packageStart = poolStart + in.getInt(poolStart + 4);
        // 0x0200 is the package chunk type, and the int at offset 8 of the table header is the
        // package count.
        check(u16(in, packageStart) == 0x0200 && in.getInt(8) == 1, "one package expected");
        int packageHeader = u16(in, packageStart + 2);
        int packageEnd = packageStart + in.getInt(packageStart + 4);
        // In the package header, the id (4 bytes) and the 256-byte name follow the 8-byte chunk
        // header, then come the type-strings offset, lastPublicType and the key-strings offset.
        int typePool = packageStart + in.getInt(packageStart + 8 + 4 + 256);
        int keyPool = packageStart + in.getInt(packageStart + 8 + 4 + 256 + 8);
        List<String> typeNames = readPool(in, typePool);
        List<String> keys = readPool(in, keyPool);
        // 0x100 in the pool flags marks UTF-8 strings; the rewritten type pool keeps the same
        // encoding.
        boolean utf8 = (in.getInt(typePool + 16) & 0x100) != 0;

        Set<Integer> typesWithEntries = new HashSet<>();
        List<int[]> chunks = new ArrayList<>();
        // Type and type-spec chunks are taken to follow the key pool directly and run to the end
        // of the package.
        for (int at = keyPool + in.getInt(keyPool + 4); at < packageEnd; at += in.getInt(at + 4)) {
            int kind = u16(in, at);
            check(kind == 0x0201 || kind == 0x0202, "unexpected chunk " + kind);
            chunks.add(new int[]{at, in.getInt(at + 4)});
            // Both chunk kinds hold the type id at offset 8 and an entry count at offset 12; types
            // with no entries may be missing from R.java.
            if (in.getInt(at + 12) > 0) typesWithEntries.add(in.get(at + 8) & 0xff);
        }
        String[] newNames = new String[declared.size()];
        // Old type ids are 1-based positions in the type-name pool.
        for (int old = 1; old <= typeNames.size(); old++) {
            String name = typeNames.get(old - 1);
            Map<Integer, String> ids = declared.get(name);
            if (ids == null) {
                check(!typesWithEntries.contains(old), "res/ has type " + name + ", R.java has not");
                continue;
            }
            // Takes the type byte of the smallest R.java id: 0x7f040001 gives new id 4.
            int newId = (ids.keySet().iterator().next() >> 16) & 0xff;
            // Each R.java type must land on a distinct id in 1..n, where n is the number of R.java
            // types, so the new ids form a gapless sequence.
            check(newId >= 1 && newId <= newNames.length && newNames[newId - 1] == null,
                    "R.java's " + name + " ids are not one type of 1.." + newNames.length);
            newNames[newId - 1] = name;
            typeMap[old] = newId;
        }
        for (String name : declared.keySet()) {
            check(Arrays.asList(newNames).contains(name), "res/ lacks type " + name);
        }

        Set<Integer> found = new HashSet<>();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        // Chunks are emitted grouped by new id, keeping their old relative order within a type;
        // chunks of unmapped types have typeMap 0, match no newId and are dropped.
        for (int newId = 1; newId <= newNames.length; newId++) {
            for (int[] chunk : chunks) {
                int old = in.get(chunk[0] + 8) & 0xff;
                if (typeMap[old] != newId) continue;
                byte[] copy = Arrays.copyOfRange(table, chunk[0], chunk[0] + chunk[1]);
                ByteBuffer out = buffer(copy);
                out.put(8, (byte) newId);
                // Only 0x0201 type chunks hold entries; spec chunks carry flags alone.
                if (u16(out, 0) == 0x0201) {
                    remapEntries(out, newId, keys, declared.get(newNames[newId - 1]), typeMap, found);
                }
                body.writeBytes(copy);
            }
        }
        // Each R.java id must occur in at least one configuration chunk.
        for (Map.Entry<String, Map<Integer, String>> type : declared.entrySet()) {
            for (Map.Entry<Integer, String> id : type.getValue().entrySet()) {
                check(found.contains(id.getKey()), "res/ lacks " + type.getKey() + "/" + id.getValue());
            }
        }

        byte[] pool = writePool(List.of(newNames), utf8);
        // Keys are copied unchanged because entries refer to them by index, which renumbering does
        // not touch.
        byte[] keyBytes = Arrays.copyOfRange(table, keyPool, keyPool + in.getInt(keyPool + 4));
        int packageSize = packageHeader + pool.length + keyBytes.length + body.size();
        ByteBuffer header = buffer(Arrays.copyOfRange(table, packageStart,
                packageStart + packageHeader));
        header.putInt(4, packageSize);
        // The new type pool is placed right after the package header, and the key pool right after
        // it.
        header.putInt(8 + 4 + 256, packageHeader);
        header.putInt(8 + 4 + 256 + 4, newNames.length);
        header.putInt(8 + 4 + 256 + 8, packageHeader + pool.length);

        ByteArrayOutputStream result = new ByteArrayOutputStream();
        // The table header and global value pool stay as they were; only the total size at offset
        // 4 is patched below.
        result.writeBytes(Arrays.copyOfRange(table, 0, packageStart));
        result.writeBytes(header.array());
        result.writeBytes(pool);
        result.writeBytes(keyBytes);
        result.writeBytes(body.toByteArray());
        byte[] rewritten = result.toByteArray();
        buffer(rewritten).putInt(4, rewritten.length);
        return rewritten;
    }

    /** Checks each entry of a ResTable_type chunk against R.java and renumbers its references. */
    private static void remapEntries(ByteBuffer type, int typeId, List<String> keys,
            Map<Integer, String> declared, int[] typeMap, Set<Integer> found) {
        // Flag 0x01 marks a sparse chunk, whose offset array is laid out differently from the
        // dense one read here.
        check((type.get(9) & 0x01) == 0, "sparse types are not read");
        int count = type.getInt(12);
        int entriesStart = type.getInt(16);
        // The entry offset array starts right after the chunk header; offsets are relative to
        // entriesStart.
        int offsets = u16(type, 2);
        for (int index = 0; index < count; index++) {
            int offset = type.getInt(offsets + 4 * index);
            // -1 marks an entry absent from this configuration.
            if (offset == -1) continue;
            int entry = entriesStart + offset;
            // For example, type 3 index 5 gives 0x7f030005.
            int id = (PACKAGE_ID << 24) | (typeId << 16) | index;
            // An entry starts with its size (u16), flags (u16) and a key index into the key pool.
            String name = keys.get(type.getInt(entry + 4));
            // Also fails when R.java has no name at that id, since the lookup then gives null.
            check(name.equals(declared.get(id)), String.format(
                    "res/ puts %s at 0x%08x, R.java has %s there", name, id, declared.get(id)));
            found.add(id);
            int entrySize = u16(type, entry);
            // Without flag 0x0001 the entry is simple: a single Res_value follows its header.
            if ((u16(type, entry + 2) & 0x0001) == 0) {
                remapValue(type, entry + entrySize, typeMap);
                continue;
            }
            // A complex entry holds the parent reference at +8 and the map count at +12; each
            // 12-byte map item is a name reference followed by a Res_value.
            remapId(type, entry + 8, typeMap);
            for (int map = 0, at = entry + entrySize; map < type.getInt(entry + 12); map++, at += 12) {
                remapId(type, at, typeMap);
                remapValue(type, at + 4, typeMap);
            }
        }
    }

    /** Walks a compiled XML file and renumbers the references in its resource map and values. */
    private static void remapXml(byte[] xml, int[] typeMap) {
        ByteBuffer in = buffer(xml);
        // Starts after the file header and steps by each chunk's size.
        for (int at = u16(in, 2); at < xml.length; at += in.getInt(at + 4)) {
            int kind = u16(in, at);
            int header = u16(in, at + 2);
            // 0x0180 is the resource map: one attribute id per 4 bytes after the header.
            if (kind == 0x0180) {
                for (int id = at + header; id < at + in.getInt(at + 4); id += 4) remapId(in, id, typeMap);
            } else if (kind == 0x0102) {
                int ext = at + header;
                int size = u16(in, ext + 10);
                for (int attr = 0; attr < u16(in, ext + 12); attr++) {
                    remapValue(in, ext + u16(in, ext + 8) + attr * size + 12, typeMap);
                }
            } else if (kind == 0x0104) {
                remapValue(in, at + header + 4, typeMap);
            }
        }
    }

    /** A Res_value: references and attribute references (plain or dynamic) carry an id. */
    private static void remapValue(ByteBuffer buffer, int value, int[] typeMap) {
        // The dataType byte sits at offset 3 of a Res_value and the data at offset 4; other data
        // types carry no id.
        int dataType = buffer.get(value + 3) & 0xff;
        if (dataType == 0x01 || dataType == 0x02 || dataType == 0x07 || dataType == 0x08) {
            remapId(buffer, value + 4, typeMap);
        }
    }

    private static void remapId(ByteBuffer buffer, int at, int[] typeMap) {
        int id = buffer.getInt(at);
        if (id >>> 24 != PACKAGE_ID) return;
        int newType = typeMap[(id >> 16) & 0xff];
        check(newType != 0, String.format("reference 0x%08x names no known type", id));
        // Only the type byte changes: with typeMap[1] = 4, 0x7f010003 becomes 0x7f040003.
        buffer.putInt(at, (id & 0xff00ffff) | (newType << 16));
    }

    private static List<String> readPool(ByteBuffer in, int pool) {
        // Count, flags and strings start sit at offsets 8, 16 and 20; the offset array follows the
        // pool header.
        int count = in.getInt(pool + 8);
        boolean utf8 = (in.getInt(pool + 16) & 0x100) != 0;
        int strings = pool + in.getInt(pool + 20);
        List<String> result = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            int at = strings + in.getInt(pool + u16(in, pool + 2) + 4 * i);
            if (utf8) {
                // A UTF-8 string starts with its UTF-16 length (1 or 2 bytes, skipped here), then
                // its byte length in the same form.
                at += (in.get(at) & 0x80) != 0 ? 2 : 1;
                int length = in.get(at) & 0x7f;
                if ((in.get(at) & 0x80) != 0) length = (length << 8) | (in.get(at + 1) & 0xff);
                at += (in.get(at) & 0x80) != 0 ? 2 : 1;
                result.add(new String(in.array(), at, length, StandardCharsets.UTF_8));
            } else {
                int length = u16(in, at);
                // With the high bit set, the UTF-16 length spans two units: 0x8001 then 0x0002
                // gives 0x10002.
                if ((length & 0x8000) != 0) {
                    length = ((length & 0x7fff) << 16) | u16(in, at + 2);
                    at += 2;
                }
                result.add(new String(in.array(), at + 2, 2 * length, StandardCharsets.UTF_16LE));
            }
        }
        return result;
    }

    /** A string pool of short names, in the encoding that the original pool used. */
    private static byte[] writePool(List<String> names, boolean utf8) {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        int[] offsets = new int[names.size()];
        for (int i = 0; i < names.size(); i++) {
            offsets[i] = data.size();
            byte[] text = names.get(i).getBytes(utf8 ? StandardCharsets.UTF_8 : StandardCharsets.UTF_16LE);
            // Under 0x80 bytes, each length fits in one byte with the high bit clear.
            check(text.length < 0x80, "type name too long");
            if (utf8) {
                data.write(text.length);
                data.write(text.length);
                data.writeBytes(text);
                data.write(0);
            } else {
                // The UTF-16 unit count is written as a little-endian u16, and two zero bytes end
                // the string.
                data.write(text.length / 2);
                data.write(0);
                data.writeBytes(text);
                data.write(0);
                data.write(0);
            }
        }
        while (data.size() % 4 != 0) data.write(0);
        // A 28-byte pool header: the 8-byte chunk header, then string count, style count, flags,
        // strings start and styles start.
        int header = 28;
        int stringsStart = header + 4 * names.size();
        ByteBuffer pool = buffer(new byte[stringsStart + data.size()]);
        pool.putShort(0, (short) 0x0001).putShort(2, (short) header).putInt(4, pool.capacity())
                .putInt(8, names.size()).putInt(12, 0).putInt(16, utf8 ? 0x100 : 0)
                .putInt(20, stringsStart).putInt(24, 0);
        for (int i = 0; i < offsets.length; i++) pool.putInt(header + 4 * i, offsets[i]);
        pool.put(stringsStart, data.toByteArray());
        return pool.array();
    }

    private static ByteBuffer buffer(byte[] bytes) {
        // Resource tables and binary XML are little-endian.
        return ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
    }

    private static int u16(ByteBuffer buffer, int at) {
        return buffer.getShort(at) & 0xffff;
    }

    private static void check(boolean condition, String message) {
        if (!condition) throw new IllegalStateException("ResourceIds: " + message);
    }
}
