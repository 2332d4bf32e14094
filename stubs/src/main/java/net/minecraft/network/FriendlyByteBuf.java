// Stand-in for Minecraft's FriendlyByteBuf: a byte buffer with Minecraft's wire formats (VarInt enums,
// VarInt-length UTF-8 strings).
package net.minecraft.network;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public class FriendlyByteBuf {
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    /**
     * Reads use only this array, so a buffer made empty can't read back its writes, unlike a
     * Netty-backed one.
     */
    private final byte[] in;
    private int reader;

    public FriendlyByteBuf() {
        this.in = null;
    }

    public FriendlyByteBuf(byte[] data) {
        this.in = data;
    }

    public byte[] toByteArray() {
        return in != null ? Arrays.copyOf(in, in.length) : out.toByteArray();
    }

    public void writeByte(int value) {
        out.write(value);
    }

    public byte readByte() {
        if (reader >= in.length) {
            throw new IndexOutOfBoundsException("readerIndex " + reader + " past the end of " + in.length + " bytes");
        }
        return in[reader++];
    }

    public void writeBoolean(boolean value) {
        writeByte(value ? 1 : 0);
    }

    public boolean readBoolean() {
        return readByte() != 0;
    }

    public void writeVarInt(int value) {
        while ((value & ~0x7F) != 0) {
            writeByte((value & 0x7F) | 0x80);
            value >>>= 7;
        }
        writeByte(value);
    }

    public int readVarInt() {
        int value = 0;
        for (int shift = 0; ; shift += 7) {
            byte b = readByte();
            value |= (b & 0x7F) << shift;
            if ((b & 0x80) == 0) {
                return value;
            }
            if (shift >= 28) {
                throw new IllegalStateException("VarInt too big");
            }
        }
    }

    /** writeEnum. */
    public void m_130068_(Enum<?> value) {
        writeVarInt(value.ordinal());
    }

    /** readEnum. */
    public <T extends Enum<T>> T m_130066_(Class<T> type) {
        return type.getEnumConstants()[readVarInt()];
    }

    /** writeUtf, at most 32767 characters. */
    public void m_130070_(String value) {
        if (value.length() > 32767) {
            throw new IllegalArgumentException("String too big (was " + value.length() + " characters, max 32767)");
        }
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        writeVarInt(bytes.length);
        out.write(bytes, 0, bytes.length);
    }

    /** readUtf, refusing a string longer than max characters. */
    public String m_130136_(int max) {
        int length = readVarInt();
        // Negative or overrunning lengths share this message here; Minecraft gives a negative
        // length its own DecoderException message.
        if (length > max * 3 || length < 0 || reader + length > in.length) {
            throw new IllegalStateException("The received encoded string buffer length is longer than maximum allowed (" + length + " > " + max * 3 + ")");
        }
        String value = new String(in, reader, length, StandardCharsets.UTF_8);
        reader += length;
        if (value.length() > max) {
            throw new IllegalStateException("The received string length is longer than maximum allowed (" + value.length() + " > " + max + ")");
        }
        return value;
    }
}
