package com.nordedex.geneious.common.contig;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * A class for reading large/small values to/from a DataInput/DataOutput/ByteBuffer.
 * <p/>
 * This avoids using the full 4 bytes for a whole array of values in those (frequent) cases when they all only require 1 or 2 bytes
 */
public class DataIOUtilities {

    /**
     * After the shift, bit 1 means one byte, bit 2 means two bytes, and neither means a 4-byte
     * int. The flags and shift must match those given to getSignedFlags when writing, and values
     * must be read in the order they were written.
     */
    public static int readSignedValue(DataInput dataInput, int flags, int bitShiftForFlags) throws IOException {
        flags = flags >>> bitShiftForFlags;
        if ((flags & 1) != 0) {
            return dataInput.readByte();
        }
        if ((flags & 2) != 0) {
            // readChar yields 0..65535, so the upper half maps to negatives: 65535 becomes -1.
            int s = dataInput.readChar();
            if(s >= 32768) s -= 65536; //treat as signed
            return s;
        }
        return dataInput.readInt();
    }

    public static int readUnsignedValue(DataInput dataInput, int flags, int bitShiftForFlags) throws IOException {
        flags = flags >>> bitShiftForFlags;
        if ((flags & 1) != 0) {
            // readByte is signed, so -1 maps back to 255.
            int s = dataInput.readByte();
            if(s < 0) s += 256; //treat as unsigned
            return s;
        }
        if ((flags & 2) != 0) {
            int s = dataInput.readChar();
            if(s < 0) s += 65536; //treat as unsigned
            return s;
        }
        return dataInput.readInt();
    }

    public static int readSignedValue(ByteBuffer dataInput, int flags, int bitShiftForFlags) throws IOException {
        flags = flags >>> bitShiftForFlags;
        if ((flags & 1) != 0) {
            return dataInput.get();
        }
        if ((flags & 2) != 0) {
            int s = dataInput.getChar();
            if(s >= 32768) s -= 65536; //treat as signed
            return s;
        }
        return dataInput.getInt();
    }

    public static int readUnsignedValue(ByteBuffer dataInput, int flags, int bitShiftForFlags) throws IOException {
        flags = flags >>> bitShiftForFlags;
        if ((flags & 1) != 0) {
            int s = dataInput.get();
            if(s < 0) s += 256; //treat as unsigned
            return s;
        }
        if ((flags & 2) != 0) {
            int s = dataInput.getChar();
            if(s < 0) s += 65536; //treat as unsigned
            return s;
        }
        return dataInput.getInt();
    }

    /**
     * Writes the specified value to the stream, using a smaller more compact format if possible
     * @param dataOutput the stream
     * @param value the value to write. Must be >= 0
     * @return the number of bytes written. This should be incorporated into a bit mask which is returned by {@link #getUnSignedFlags}
     * @throws IOException
     */
    public static int writeUnsignedValue(DataOutput dataOutput, int value) throws IOException {
        // A negative value fails both size checks and is written as a 4-byte int. The returned
        // count 4 corresponds to a flag of 0 from getUnSignedFlags.
        if (isUnsignedByteSized(value)) {
            dataOutput.writeByte(value);
            return 1;
        } else if (isUnsignedInt16Sized(value)) {
            dataOutput.writeChar(value);
            return 2;
        } else {
            dataOutput.writeInt(value);
            return 4;
        }
    }

    /**
     * Writes the specified value to the stream, using a smaller more compact format if possible.
     * This can write negative numbers
     *
     * @param dataOutput the stream
     * @param value the value to write.
     * @return the number of bytes written. This should be incorporated into a bit mask which is returned by {@link #getSignedFlags}
     * @throws IOException
     */
    public static int writeSignedValue(DataOutput dataOutput, int value) throws IOException {
        // writeByte and writeChar keep only the low 8 or 16 bits. -1 is written as 0xFF or 0xFFFF
        // and read back as -1 by readSignedValue.
        if (isSignedByteSized(value)) {
            dataOutput.writeByte(value);
            return 1;
        } else if (isSignedInt16Sized(value)) {
            dataOutput.writeChar(value);
            return 2;
        } else {
            dataOutput.writeInt(value);
            return 4;
        }
    }

    /**
     * Returns a bit mask to describe the number of bytes in a signed int
     * @param bitShift the number of bits to shift the bitmask so that it doesn't interfere with another bitmask, such as the one returned by {@link #getUnSignedFlags}
     * @return a bitmask
     */
    public static int getSignedFlags(int value, int bitShift) {
        // Signed and unsigned flags packed into one int need shifts that are at least 2 apart,
        // since each uses two bits. With shift 2, the value 200 gives 0x8.
        if(isSignedByteSized(value)) {
            return 0x1 << bitShift;
        }
        if(isSignedInt16Sized(value)) {
            return 0x2 << bitShift;
        }
        return 0;
    }

    /**
     * Returns a bit mask to describe the number of bytes in an unsigned int
     * @param bitShift the number of bits to shift the bitmask so that it doesn't interfere with another bitmask, such as the one returned by {@link #getSignedFlags}
     * @return a bitmask
     */
    public static int getUnSignedFlags(int value, int bitShift) {
        if(isUnsignedByteSized(value)) {
            return 0x1 << bitShift;
        }
        if(isUnsignedInt16Sized(value)) {
            return 0x2 << bitShift;
        }
        return 0;
    }
    
    /**
     * 255 fits in a byte; 256 does not.
     */
    public static boolean isUnsignedByteSized(int gapSize) {
        return gapSize >= 0 && gapSize < 256;
    }

    public static boolean isUnsignedInt16Sized(int gapSize) {
        return gapSize >= 0 && gapSize < 256 * 256;
    }
    
    public static boolean isSignedByteSized(int value) {
        return value >= -128 && value < 128;
    }

    public static boolean isSignedInt16Sized(int value) {
        return value >= -32768 & value < 32768;
    }
    
}
