/*
 * Builds GPML byte images for tests. block() pairs tags with values. file() encodes each block
 * through encode() into one body, then appends the block offset table and the tag table. Tag names
 * are stored in the instance's tags list in the order encode() first meets them, so all blocks of
 * one writer share tag indexes, and the list is kept across calls.
 */
package com.valvirex.iidcontrolbase.gui;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Test data: writes GPML files as GPMLFile reads them. A block is a list of tag/value pairs whose
 * values are Integers, Strings or nested blocks.
 */
class GpmlWriter {
	private final List<String> tags = new ArrayList<>();

	/**
	 * Arguments are read as tag, value, tag, value; an odd count throws
	 * ArrayIndexOutOfBoundsException on the last tag.
	 */
	static List<Object[]> block(Object... tagsAndValues) {
		List<Object[]> block = new ArrayList<>();
		for (int i = 0; i < tagsAndValues.length; i += 2)
			block.add(new Object[] {tagsAndValues[i], tagsAndValues[i + 1]});
		return block;
	}

	@SafeVarargs
	final byte[] file(List<Object[]>... blocks) {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		List<Integer> offsets = new ArrayList<>();
		for (List<Object[]> b : blocks) {
			// Offsets count the 8-byte header that comes before the body.
			offsets.add(8 + body.size());
			byte[] encoded = encode(b);
			body.write(encoded, 0, encoded.length);
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The header holds the offset of the block count, then the offset of the tag count, which
		// is 4 bytes plus 4 per block further on. One block encoding to 10 bytes gives 18 and 26.
		// No blocks give a 16-byte file: 8, 12, 0, 0.
		int index = 8 + body.size();
		u32(out, index);
		u32(out, index + 4 + 4 * offsets.size());
		out.write(body.toByteArray(), 0, body.size());
		u32(out, offsets.size());
		for (int o : offsets)
			u32(out, o);
		u32(out, tags.size());
		for (String t : tags) {
			byte[] b = t.getBytes(StandardCharsets.UTF_8);
			// Each tag's length is written as two little-endian bytes, followed by its UTF-8
			// bytes.
			out.write(b.length);
			out.write(b.length >> 8);
			out.write(b, 0, b.length);
		}
		return out.toByteArray();
	}

	@SuppressWarnings("unchecked")
	private byte[] encode(List<Object[]> block) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		varint(out, block.size());
		for (Object[] pair : block) {
			// The tag is registered before a nested value is encoded, so an outer tag gets a lower
			// index than the tags inside it.
			if (!tags.contains(pair[0]))
				tags.add((String) pair[0]);
			ByteArrayOutputStream value = new ByteArrayOutputStream();
			if (pair[1] instanceof Integer) {
				int v = (Integer) pair[1];
				// An Integer is written as type 0 or 1 for its sign, then its magnitude as a
				// varint.
				varint(value, v < 0 ? 1 : 0);
				varint(value, Math.abs(v));
			} else if (pair[1] instanceof String) {
				varint(value, 2);
				byte[] s = ((String) pair[1]).getBytes(StandardCharsets.UTF_8);
				value.write(s, 0, s.length);
			} else {
				varint(value, 3);
				byte[] nested = encode((List<Object[]>) pair[1]);
				value.write(nested, 0, nested.length);
			}
			// Each pair is written as its tag index, the value's byte length, then the value.
			varint(out, tags.indexOf(pair[0]));
			varint(out, value.size());
			out.write(value.toByteArray(), 0, value.size());
		}
		return out.toByteArray();
	}

	private static void varint(ByteArrayOutputStream out, int v) {
		// Writes seven bits at a time, low bits first, with the high bit set while more follow;
		// 300 gives 0xAC 0x02.
		while (v >= 0x80) {
			out.write((v & 0x7f) | 0x80);
			v >>>= 7;
		}
		out.write(v);
	}

	private static void u32(ByteArrayOutputStream out, int v) {
		// Writes little-endian; ByteArrayOutputStream.write keeps only the low byte of each shift.
		for (int i = 0; i < 4; i++)
			out.write(v >> (8 * i));
	}
}
