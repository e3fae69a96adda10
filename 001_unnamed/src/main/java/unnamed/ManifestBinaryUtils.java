/*
 * Reads and rewrites Android binary XML manifests at the chunk level. Both collectPermissionFlags
 * and applyTemplate first validate the document header with getHeaderSize. They then walk the
 * chunks that follow it in order, decoding each string pool with readStringPool and resolving
 * element and attribute names against the most recent pool. collectPermissionFlags gathers
 * permission names with their maxSdkVersion and usesPermissionFlags values. applyTemplate copies a
 * template while renaming pool strings, overwriting versionCode, targetSdkVersion and permission
 * attributes, and dropping uses-permission-sdk-23 elements absent from a flag map. Multi-byte
 * fields are little-endian, read and written through ByteBuffer helpers.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract class ManifestBinaryUtils {
    /**
     * Element tags whose start chunks collectPermissionFlags inspects for a permission
     * declaration; applyTemplate matches only the last of them.
     */
    public static final Set permissionTags = AppUtils.setOf(new String[]{"uses-permission", "uses-permission-sdk-m", "uses-permission-sdk-23"});

    /**
     * Maps each declared permission name to its merged flags. Chunks are read in file order, so
     * names resolve against the most recent string pool; an element before any pool resolves
     * against the initial list java.util.Collections.EMPTY_LIST.
     */
    public static final LinkedHashMap collectPermissionFlags(byte[] data) {
        // Insertion-ordered, so permissions come back in the order of their first appearance.
        LinkedHashMap result = new LinkedHashMap();
        // The whole-document header is validated first, and chunk walking starts after its
        // headerSize bytes.
        int headerSize = getHeaderSize(data);
        ChunkIterator chunkIterator = new ChunkIterator();
        // The reader and the iterator are linked in both directions before the first hasNext call;
        // each next then yields one chunk, with its type in the first two bytes.
        ChunkReader chunkReader = new ChunkReader(headerSize, data, chunkIterator);
        chunkReader.iterator = chunkIterator;
        chunkIterator.source = chunkReader;
        List strings = java.util.Collections.EMPTY_LIST;
        // Counts open elements: 0 outside any element, 1 inside the root. A start chunk seen while
        // depth is 1 is therefore a direct child of the root.
        int depth = 0;
        while (chunkIterator.hasNext()) {
            byte[] chunk = (byte[]) chunkIterator.next();
            int chunkType = readUInt16(0, chunk);
            if (chunkType != 1) {
                if (chunkType != 258) {
                    // 259: end of an XML element
                    if (chunkType == 259) {
                        depth--;
                    }
                    continue;
                }
                // 258: start of an XML element; permissions are direct children of <manifest>
                if (depth == 1) {
                    // The element name index sits 4 bytes past the chunk header, after the
                    // namespace index. An index outside the pool, or no pool yet, gives null,
                    // which matches no tag.
                    String tag = (String) kotlin.collections.CollectionsKt.getOrNull(strings, readInt32(readUInt16(2, chunk) + 4, chunk));
                    if (kotlin.collections.CollectionsKt.contains(permissionTags, tag)) {
                        Pair permission = findPermissionAttrs(chunk, strings);
                        if (permission != null) {
                            String name = (String) permission.first;
                            PermFlags flags = (PermFlags) permission.second;
                            PermFlags existing = (PermFlags) result.get(name);
                            // On a name's first occurrence the new flags are merged with
                            // themselves, so they are stored unchanged.
                            if (existing == null) {
                                existing = flags;
                            }
                            // Duplicates merge: the larger maxSdk wins and the bits are ORed. For
                            // example, (28, 0) then (Integer.MAX_VALUE, 65536) gives
                            // (Integer.MAX_VALUE, 65536). An absent maxSdkVersion counts as
                            // Integer.MAX_VALUE, so one unrestricted declaration lifts the limit.
                            result.put(name, new PermFlags(Math.max(existing.maxSdk, flags.maxSdk), flags.bits | existing.bits));
                        }
                    }
                }
                // Depth rises for every start chunk, permission or not, so that it pairs with the
                // decrement on the element's end chunk.
                depth++;
            } else {
                // 1: string pool
                strings = readStringPool(chunk);
            }
        }
        return result;
    }

    /**
     * Signed 32-bit little-endian read; ByteBuffer.wrap throws IndexOutOfBoundsException when
     * offset+4 runs past the array.
     */
    public static final int readInt32(int offset, byte[] data) {
        return ByteBuffer.wrap(data, offset, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
    }

    /** Returns the decoded length and the number of bytes the length field occupies. */
    public static final Pair readStringLength(int offset, boolean utf8, byte[] data) {
        // UTF-16 pools: a 16-bit length below 0x8000 is the length itself. Otherwise its low 15
        // bits are the high half and the next word is the low half. For example, words 0x8001,
        // 0x0002 decode to 65538 using 4 bytes.
        if (!utf8) {
            int uInt16 = readUInt16(offset, data);
            return uInt16 < 32768 ? new Pair(Integer.valueOf(uInt16), 2) : new Pair(Integer.valueOf(readUInt16(offset + 2, data) | ((uInt16 & 32767) << 16)), 4);
        }
        // UTF-8 pools: a byte below 0x80 is the length. Otherwise its low 7 bits go above the next
        // byte, so 0x81 0x05 gives 261 in 2 bytes.
        byte first = data[offset];
        int value = first & 255;
        return value < 128 ? new Pair(Integer.valueOf(value), 1) : new Pair(Integer.valueOf(((first & Byte.MAX_VALUE) << 8) | (data[offset + 1] & 255)), 2);
    }

    /**
     * Little-endian in-place write of four bytes, used to patch sizes, offsets and attribute data
     * inside existing arrays.
     */
    public static final void writeInt32(byte[] data, int offset, int value) {
        ByteBuffer.wrap(data, offset, 4).order(ByteOrder.LITTLE_ENDIAN).putInt(value);
    }

    /**
     * Reads a start-element chunk's attributes and returns the permission name with its
     * maxSdkVersion and usesPermissionFlags, or null when no usable name attribute is found.
     */
    public static final Pair findPermissionAttrs(byte[] chunk, List strings) {
        // The attribute-extension fields follow the chunk header: attribute start (relative to
        // that header) at +8, record size at +10 and record count at +12.
        int headerSize = readUInt16(2, chunk);
        int attrStart = headerSize + readUInt16(headerSize + 8, chunk);
        int attrSize = readUInt16(headerSize + 10, chunk);
        int attrCount = readUInt16(headerSize + 12, chunk);
        // The extension must be at least 20 bytes, each record at least 20 bytes, and all records
        // must fit inside the chunk, which keeps the per-record reads below in range.
        if (attrStart > chunk.length || headerSize + 20 > attrStart || attrSize < 20 || attrCount > (chunk.length - attrStart) / attrSize) {
            ErrorThrower.throwIllegalArgument("Failed requirement.");
            return null;
        }
        // Defaults for missing attributes: no SDK limit (Integer.MAX_VALUE) and no flag bits.
        int maxSdk = Integer.MAX_VALUE;
        Object name = null;
        int flags = 0;
        for (int i = 0; i < attrCount; i++) {
            int attrOffset = (i * attrSize) + attrStart;
            // Only attributes whose namespace string equals the Android resource URI count;
            // same-named attributes in other namespaces are ignored.
            if (AppUtils.areEqual(kotlin.collections.CollectionsKt.getOrNull(strings, readInt32(attrOffset, chunk)), "http://schemas.android.com/apk/res/android")) {
                // Each record holds its typed value's type byte at +15 and its 32-bit data at +16.
                int valueOffset = attrOffset + 16;
                int value = readInt32(valueOffset, chunk);
                int valueType = chunk[valueOffset - 1] & 255;
                String attrName = (String) kotlin.collections.CollectionsKt.getOrNull(strings, readInt32(attrOffset + 4, chunk));
                if (attrName != null) {
                    int hashCode = attrName.hashCode();
                    // Each hashCode branch also checks equals, so a hash collision cannot pick the
                    // wrong attribute.
                    if (hashCode != -696599412) {
                        if (hashCode != 3373707) {
                            // maxSdkVersion is taken only for value types 16 and 17 with a
                            // positive value; otherwise the Integer.MAX_VALUE default stays.
                            if (hashCode == 1159968706 && attrName.equals("maxSdkVersion") && 16 <= valueType && valueType < 18 && value > 0) {
                                maxSdk = value;
                            }
                        } else if (attrName.equals("name") && valueType == 3) {
                            // For type 3 the data is a string-pool index. An out-of-range index
                            // leaves name null, and then the whole element yields null.
                            name = kotlin.collections.CollectionsKt.getOrNull(strings, value);
                        }
                    } else if (attrName.equals("usesPermissionFlags") && 16 <= valueType && valueType < 18) {
                        // Keeps only the 65536 bit and drops all others, so a value of 65537
                        // becomes 65536.
                        flags = value & 65536;
                    }
                }
            }
        }
        String permissionName = (String) name;
        if (permissionName != null) {
            return new Pair(permissionName, new PermFlags(maxSdk, flags));
        }
        return null;
    }

    /**
     * Decodes every string of a pool chunk into a list indexed like the pool, using the offset
     * table right after the header and string data from stringsStart.
     */
    public static final ArrayList readStringPool(byte[] chunk) {
        int headerSize = readUInt16(2, chunk);
        // String count is at +8, flags at +16 (bit 256 selects UTF-8, else UTF-16LE) and the
        // string data start at +20.
        int stringCount = readInt32(8, chunk);
        boolean utf8 = (readInt32(16, chunk) & 256) != 0;
        int stringsStart = readInt32(20, chunk);
        // Rejects a header under 28 bytes, a start outside the chunk, a negative count, or more
        // offsets than fit between the header and the string data.
        if (28 > headerSize || headerSize > chunk.length || headerSize > stringsStart || stringsStart > chunk.length || stringCount < 0 || stringCount > (stringsStart - headerSize) / 4) {
            ErrorThrower.throwIllegalArgument("Failed requirement.");
            return null;
        }
        ArrayList strings = new ArrayList(stringCount);
        for (int i = 0; i < stringCount; i++) {
            // Each offset-table entry is relative to stringsStart.
            int stringOffset = readInt32((i * 4) + headerSize, chunk) + stringsStart;
            Pair length = readStringLength(stringOffset, utf8, chunk);
            int charCount = ((Number) length.first).intValue();
            int lengthSize = ((Number) length.second).intValue();
            String str;
            if (utf8) {
                // UTF-8 entries carry two lengths, character count then byte count; only the byte
                // count sizes the decode.
                int byteLengthOffset = stringOffset + lengthSize;
                Pair byteLength = readStringLength(byteLengthOffset, true, chunk);
                int byteCount = ((Number) byteLength.first).intValue();
                int byteLengthSize = ((Number) byteLength.second).intValue();
                str = new String(chunk, byteLengthOffset + byteLengthSize, byteCount, java.nio.charset.StandardCharsets.UTF_8);
            } else {
                // UTF-16 entries span charCount code units of two bytes each.
                str = new String(chunk, stringOffset + lengthSize, charCount * 2, java.nio.charset.StandardCharsets.UTF_16LE);
            }
            strings.add(str);
        }
        return strings;
    }

    /**
     * Copies a template manifest chunk by chunk into a new document, rewriting as it goes. The
     * replacements map takes original pool strings to new ones, and every key must already appear
     * in the template's pool.
     */
    public static final byte[] applyTemplate(byte[] template, Map replacements, int versionCode, Integer targetSdk, LinkedHashMap permissionFlags) throws IOException {
        // The document header is copied verbatim; its size field is patched at the end.
        int headerSize = getHeaderSize(template);
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        output.write(template, 0, headerSize);
        ChunkIterator chunkIterator = new ChunkIterator();
        ChunkReader chunkReader = new ChunkReader(headerSize, template, chunkIterator);
        chunkReader.iterator = chunkIterator;
        chunkIterator.source = chunkReader;
        // skipping suppresses the chunks of a removed permission element; the two Set flags record
        // whether the required attributes were found and patched.
        boolean skipping = false;
        boolean versionCodeSet = false;
        boolean targetSdkSet = false;
        List strings = java.util.Collections.EMPTY_LIST;
        while (chunkIterator.hasNext()) {
            byte[] chunk = (byte[]) chunkIterator.next();
            int chunkType = readUInt16(0, chunk);
            if (skipping) {
                // drop chunks until the removed uses-permission-sdk-23 element ends
                if (chunkType == 259 && AppUtils.areEqual(kotlin.collections.CollectionsKt.getOrNull(strings, readInt32(readUInt16(2, chunk) + 4, chunk)), "uses-permission-sdk-23")) {
                    // The end chunk itself is dropped too, because this branch never writes to
                    // output.
                    skipping = false;
                }
            } else if (chunkType == 1) {
                ArrayList original = readStringPool(chunk);
                // If any replacement key is missing from the pool, an error is reported before the
                // pool is rebuilt.
                if (!original.containsAll(replacements.keySet())) {
                    ErrorThrower.throwIllegalArgument("入口模板缺少占位字符串");
                    return null;
                }
                // The value mapped to the bare template prefix also renames every string that
                // starts with that prefix plus a dot. For example, with the prefix mapped to p.q,
                // the prefix followed by .Foo becomes p.q.Foo.
                String templatePrefix = (String) replacements.get("com.cyvevel.autodpi.dpi.template");
                ArrayList replaced = new ArrayList(CollectionUtils.collectionSizeOrDefault(original));
                Iterator originalIterator = original.iterator();
                while (originalIterator.hasNext()) {
                    String name = (String) originalIterator.next();
                    String replacement = (String) replacements.get(name);
                    // An exact key match takes precedence over the prefix rule; strings matching
                    // neither pass through unchanged.
                    if (replacement == null) {
                        if (templatePrefix != null && StringUtil.startsWith(name, "com.cyvevel.autodpi.dpi.template.")) {
                            replacement = templatePrefix.concat(StringUtils.removePrefix(name, "com.cyvevel.autodpi.dpi.template"));
                        } else {
                            replacement = name;
                        }
                    }
                    replaced.add(replacement);
                }
                // The pool is rebuilt without style data, so a template with a non-zero style
                // count at +12 is rejected.
                if (readInt32(12, chunk) != 0) {
                    ErrorThrower.throwIllegalArgument("入口模板不支持字符串样式");
                    return null;
                }
                int poolHeaderSize = readUInt16(2, chunk);
                int poolFlags = readInt32(16, chunk);
                boolean utf8 = (poolFlags & 256) != 0;
                ByteArrayOutputStream stringData = new ByteArrayOutputStream();
                ArrayList offsets = new ArrayList(CollectionUtils.collectionSizeOrDefault(replaced));
                Iterator replacedIterator = replaced.iterator();
                while (replacedIterator.hasNext()) {
                    String str = (String) replacedIterator.next();
                    // Offsets are relative to the start of string data, matching how
                    // readStringPool adds stringsStart.
                    int offset = stringData.size();
                    Charset charset = utf8 ? java.nio.charset.StandardCharsets.UTF_8 : java.nio.charset.StandardCharsets.UTF_16LE;
                    byte[] bytes = str.getBytes(charset);
                    // The first length is str.length() in UTF-16 units; UTF-8 entries add the
                    // encoded byte count. A NUL terminator of one byte (UTF-8) or two (UTF-16)
                    // follows the bytes.
                    writeStringLength(stringData, str.length(), utf8);
                    if (utf8) {
                        writeStringLength(stringData, bytes.length, true);
                    }
                    stringData.write(bytes);
                    stringData.write(0);
                    if (!utf8) {
                        stringData.write(0);
                    }
                    offsets.add(Integer.valueOf(offset));
                }
                // String data is zero-padded to a 4-byte boundary so the following chunk stays
                // aligned.
                while (stringData.size() % 4 != 0) {
                    stringData.write(0);
                }
                // The offset table sits right after the copied header, with no style table. For
                // example, a 28-byte header and 3 strings give stringsStart 40, and 13 bytes of
                // data padded to 16 give a 56-byte chunk.
                int stringsStart = (replaced.size() * 4) + poolHeaderSize;
                int chunkSize = stringData.size() + stringsStart;
                byte[] newChunk = new byte[chunkSize];
                // Only the header is copied from the old pool; the size, flags and stringsStart
                // fields are then overwritten.
                System.arraycopy(chunk, 0, newChunk, 0, poolHeaderSize);
                writeInt32(newChunk, 4, chunkSize);
                // clear the sorted flag
                writeInt32(newChunk, 16, poolFlags & (-2));
                writeInt32(newChunk, 20, stringsStart);
                Iterator offsetIterator = offsets.iterator();
                int index = 0;
                while (offsetIterator.hasNext()) {
                    int offset = ((Number) offsetIterator.next()).intValue();
                    int nextIndex = index + 1;
                    // index only goes negative after int overflow, which would misplace the
                    // offset-table writes.
                    if (index < 0) {
                        throw new ArithmeticException("Index overflow has happened.");
                    }
                    writeInt32(newChunk, (index * 4) + poolHeaderSize, offset);
                    index = nextIndex;
                }
                byte[] byteArray = stringData.toByteArray();
                System.arraycopy(byteArray, 0, newChunk, stringsStart, byteArray.length);
                output.write(newChunk);
                // Later name lookups use the original strings, so tag and attribute matching below
                // is against template names, not their replacements.
                strings = original;
            } else {
                if (chunkType == 258) {
                    String tag = (String) kotlin.collections.CollectionsKt.getOrNull(strings, readInt32(readUInt16(2, chunk) + 4, chunk));
                    if (AppUtils.areEqual(tag, "uses-permission-sdk-23")) {
                        Pair permission = findPermissionAttrs(chunk, strings);
                        // A declaration whose name is missing or absent from permissionFlags is
                        // removed. Its start chunk is not written, and skipping swallows
                        // everything up to its end chunk.
                        PermFlags permFlags = (PermFlags) permissionFlags.get(permission != null ? (String) permission.first : null);
                        if (permFlags == null) {
                            skipping = true;
                            continue;
                        }
                        // These are the same attribute-extension checks as in findPermissionAttrs,
                        // repeated here because values are written back into this chunk.
                        int elementHeaderSize = readUInt16(2, chunk);
                        int attrStart = elementHeaderSize + readUInt16(elementHeaderSize + 8, chunk);
                        int attrSize = readUInt16(elementHeaderSize + 10, chunk);
                        int attrCount = readUInt16(elementHeaderSize + 12, chunk);
                        if (attrStart > chunk.length || elementHeaderSize + 20 > attrStart || attrSize < 20 || attrCount > (chunk.length - attrStart) / attrSize) {
                            ErrorThrower.throwIllegalArgument("Failed requirement.");
                            return null;
                        }
                        for (int i = 0; i < attrCount; i++) {
                            int attrOffset = (i * attrSize) + attrStart;
                            String attrName = (String) kotlin.collections.CollectionsKt.getOrNull(strings, readInt32(attrOffset + 4, chunk));
                            // Data words at +16 are overwritten in place with the merged values.
                            // Attributes absent from the template are not added, and the namespace
                            // is not checked.
                            if (AppUtils.areEqual(attrName, "maxSdkVersion")) {
                                writeInt32(chunk, attrOffset + 16, permFlags.maxSdk);
                            } else if (AppUtils.areEqual(attrName, "usesPermissionFlags")) {
                                writeInt32(chunk, attrOffset + 16, permFlags.bits);
                            }
                        }
                    } else if (AppUtils.areEqual(tag, "manifest") || (AppUtils.areEqual(tag, "uses-sdk") && targetSdk != null)) {
                        int elementHeaderSize = readUInt16(2, chunk);
                        int attrStart = elementHeaderSize + readUInt16(elementHeaderSize + 8, chunk);
                        int attrSize = readUInt16(elementHeaderSize + 10, chunk);
                        int attrCount = readUInt16(elementHeaderSize + 12, chunk);
                        if (attrStart > chunk.length || elementHeaderSize + 20 > attrStart || attrSize < 20 || attrCount > (chunk.length - attrStart) / attrSize) {
                            ErrorThrower.throwIllegalArgument("Failed requirement.");
                            return null;
                        }
                        for (int i = 0; i < attrCount; i++) {
                            int attrOffset = (i * attrSize) + attrStart;
                            String attrName = (String) kotlin.collections.CollectionsKt.getOrNull(strings, readInt32(attrOffset + 4, chunk));
                            // versionCode must be patched. targetSdkVersion must be patched only
                            // when targetSdk is non-null; both requirements are checked after the
                            // loop.
                            if (AppUtils.areEqual(tag, "manifest") && AppUtils.areEqual(attrName, "versionCode")) {
                                writeInt32(chunk, attrOffset + 16, versionCode);
                                versionCodeSet = true;
                            }
                            if (AppUtils.areEqual(tag, "uses-sdk") && AppUtils.areEqual(attrName, "targetSdkVersion") && targetSdk != null) {
                                writeInt32(chunk, attrOffset + 16, targetSdk.intValue());
                                targetSdkSet = true;
                            }
                        }
                    }
                }
                // All other chunks, patched or not, are written at their original length.
                output.write(chunk);
            }
        }
        // A template without a versionCode attribute on manifest is rejected.
        if (!versionCodeSet) {
            ErrorThrower.throwIllegalArgument("入口模板缺少版本号");
            return null;
        }
        if (targetSdk != null && !targetSdkSet) {
            ErrorThrower.throwIllegalArgument("入口模板缺少目标 API");
            return null;
        }
        byte[] result = output.toByteArray();
        // The rebuilt pool changes the total size, so the document size at +4 is set to the final
        // length.
        writeInt32(result, 4, result.length);
        return result;
    }

    /**
     * Unsigned 16-bit little-endian read; masking maps the sign-extended short to 0..65535.
     */
    public static final int readUInt16(int offset, byte[] data) {
        return ByteBuffer.wrap(data, offset, 2).order(ByteOrder.LITTLE_ENDIAN).getShort() & 0xffff;
    }

    /**
     * Encodes a pool string length in the layout readStringLength decodes.
     */
    public static final void writeStringLength(ByteArrayOutputStream stream, int length, boolean utf8) {
        if (utf8) {
            if (length >= 32768) {
                ErrorThrower.throwIllegalArgument("Failed requirement.");
                return;
            }
            // UTF-8 lengths must stay below 32768. From 128 up, the high byte with its top bit set
            // comes first, so 200 writes 0x80 then 0xC8.
            if (length >= 128) {
                stream.write((length >> 8) | 128);
            }
            stream.write(length);
            return;
        }
        // UTF-16 lengths of 32768 or more take two words: the high word with its top bit set, then
        // the low word, each little-endian. For example, 65538 writes 01 80 02 00.
        if (length >= 32768) {
            stream.write(length >> 16);
            stream.write((length >> 24) | 128);
        }
        stream.write(length);
        stream.write(length >> 8);
    }

    /**
     * The document must be at least 8 bytes, start with chunk type 3 and have a size field equal
     * to the array length. The header size it returns must lie between 8 and that length.
     */
    public static final int getHeaderSize(byte[] data) {
        if (data.length < 8 || readUInt16(0, data) != 3 || readInt32(4, data) != data.length) {
            ErrorThrower.throwIllegalArgument("Failed requirement.");
            return 0;
        }
        int headerSize = readUInt16(2, data);
        if (8 > headerSize || headerSize > data.length) {
            ErrorThrower.throwIllegalArgument("Failed requirement.");
            return 0;
        }
        return headerSize;
    }
}
