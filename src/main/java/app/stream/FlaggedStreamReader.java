/*
 * Reads a framed header in stages through the base class readInto, passing the header buffer and
 * the state for the next stage. The constructor and resetHeader arm a one-byte read of a flag
 * bitmap. parseFlags turns that bitmap into flags and arms either an 8-byte read (sizeState) or a
 * one-byte read (typeState). readBlockType and readHeaderByte pass the decoded value to
 * handleValue and, unless it is 3, arm a payload read into a view of the current buffer.
 * createBlock stamps the parsed flags onto each new block.
 */
package app.stream;

import bytes.util.BufferCodec;
import bytes.util.Errno;

import location.StreamLocation;

import core.GeoManager;

import transport.BaseStreamReader;

import java.nio.Buffer;
import java.nio.ByteBuffer;

public final class FlaggedStreamReader extends BaseStreamReader {

    public FlaggedStreamReader(Errno x, int rid, long timeout, StreamLocation location) {
        super(x, rid, timeout, location);
        ((Buffer) header).limit(1);
        readInto(header, flagsState);
    }

    @Override
    public GeoManager createBlock(int type) {
        var block = blocks.create(type);
        block.setFlags(flags);
        return block;
    }

    @Override
    public int readBlockType() {
        ((Buffer) header).position(0).limit(Long.BYTES);
        // Decodes the full 8-byte field from index 0 after widening the limit to Long.BYTES.
        int type = handleValue(BufferCodec.readLong(header, 0));
        // Any result other than 3 continues with the payload
        if (type != 3) {
            // duplicate shares content but has its own position and limit, so filling it leaves
            // current.buffer's own markers unmoved.
            readInto(current.buffer.duplicate(), payloadState);
        }
        return type;
    }

    @Override
    public void parseFlags() {
        var bitmap = header.get(0);

        // Example: bitmap 0x05 gives flags 3, bitmap 0x04 gives 2, and bitmap 0x07 also gives 3
        // and selects the 8-byte field.
        flags = 0;
        if ((bitmap & 1) > 0) {
            flags |= 1;
        }
        if ((bitmap & 4) > 0) {
            flags |= 2;
        }

        // Rewind to the start of the header buffer
        ((Buffer) header).position(0);

        // Bit 2 selects an 8-byte field, otherwise a single byte follows
        if ((bitmap & 2) > 0) {
            ((Buffer) header).limit(Long.BYTES);
            readInto(header, sizeState);

        } else {
            ((Buffer) header).limit(Byte.BYTES);
            readInto(header, typeState);
        }
    }

    @Override
    public void resetHeader() {
        ((Buffer) header).position(0).limit(1);
        readInto(header, flagsState);
    }

    @Override
    public int readHeaderByte() {
        // The mask turns a byte such as 0x80 into 128 rather than -128.
        int b = handleValue(header.get(0) & 0xff);
        if (b != 3) {
            readInto(current.buffer.duplicate(), payloadState);
        }
        return b;
    }

    public int
        flags;

    /**
     * Eight bytes fit the largest field (Long.BYTES); every stage reuses this buffer and only its
     * limit changes.
     */
    public final ByteBuffer
        header = ByteBuffer.allocate(8);
}
