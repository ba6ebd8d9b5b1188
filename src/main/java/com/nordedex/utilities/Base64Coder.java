package com.nordedex.utilities;

/**
 * Utilities for BASE64 data encoding and decoding.
 */
public class Base64Coder{

  // Mapping table from 6-bit nibbles to Base64 characters.
  private static char[] ENCODE_TABLE = new char[64];

  // Mapping table from Base64 characters to 6-bit nibbles.
  private static byte[] DECODE_TABLE;

  static{
    // Populate encode table.
    int i = 0;
    for(char c='A'; c<='Z'; c++) ENCODE_TABLE[i++] = c;
    for(char c='a'; c<='z'; c++) ENCODE_TABLE[i++] = c;
    for(char c='0'; c<='9'; c++) ENCODE_TABLE[i++] = c;
    ENCODE_TABLE[i++] = '+';
    ENCODE_TABLE[i] = '/';
    // Populate decode table from encode table.
    DECODE_TABLE = new byte[128];
    for(i=0; i<DECODE_TABLE.length; i++) DECODE_TABLE[i] = -1;
    // Indexed by character code; only codes 0 to 127 are covered, and every char outside the
    // alphabet maps to -1.
    for(i=0; i<64; i++) DECODE_TABLE[ENCODE_TABLE[i]] = (byte) i;
  }

  /**
   * Encodes a byte array into a char array using the BASE64 encoding protocol.
   * @param in An array containing the data bytes to be encoded.
   * @return Base 64 version of in.
   * @throws NullPointerException in is null.
   */
  public static char[] encode(byte[] in){
    int iLen = in.length;	// Length of data to process
    // Example: 4 input bytes give 6 data chars and 8 in total, so two '=' pad the end.
    int oDataLen = (iLen*4+2)/3;	// Length of output (excluding padding)
    int oLen = ((iLen+2)/3)*4;	  // Length of output (including padding)
    char[] out = new char[oLen];	// Output
    int ip = 0;	// Index of next byte to be processed in in[]
    int op = 0;	  // Index of next placement into out[]
    while(ip < iLen){
      int i0 = in[ip++] & 0xff;				// Next byte of input data
      // Missing trailing bytes count as 0 so the last group can still be split; chars falling past
      // oDataLen become '='.
      int i1 = ip < iLen ? in[ip++] & 0xff : 0;	// Next byte of input data or 0 if none
      int i2 = ip < iLen ? in[ip++] & 0xff : 0;	// Next byte of input data or 0 if none
      int o0 = i0 >>> 2;					  // 6 bits
      int o1 = ((i0 & 3) << 4) | (i1 >>> 4);   // 6 bits
      int o2 = ((i1 & 0xf) << 2) | (i2 >>> 6); // 6 bits
      int o3 = i2 & 0x3f;						                 // 6 bits
      out[op++] = ENCODE_TABLE[o0];
      out[op++] = ENCODE_TABLE[o1];
      out[op] = op < oDataLen ? ENCODE_TABLE[o2] : '=';
      op++;
      out[op] = op < oDataLen ? ENCODE_TABLE[o3] : '=';
      op++;
    }
    return out;
  }

  /**
   * Decodes a BASE64 encoded char array. Can handle both arrays with
   * and without padding. Arrays whose length is not a multiple of 4 are illegal.
   * @param in An array containing the Base64 encoded data.
   * @return A byte array containing the decoded data.
   * @throws IllegalArgumentException if the input is not a valid Base64 encoded string.
   * @throws NullPointerException in is null.
   */
  public static byte[] decode(char[] in){
    int iLen = in.length;
    // Checked before padding is stripped, so unpadded input passes only if its length is already a
    // multiple of 4.
    if(iLen% 4!=0) throw new IllegalArgumentException ("Length of Base64 encoded input string is not a multiple of 4.");
    while(iLen>0 && in[iLen-1]=='=') iLen--;
    // Example: 8 chars ending in two '=' leave 6, giving 4 bytes.
    int oLen = (iLen*3)/4;
    byte[] out = new byte[oLen];
    int ip = 0;	// Index of next character to be processed in in[]
    int op = 0;	// Index of next byte position in out[]
    while(ip<iLen){
      // Each 6 bits are now processed into 8 bits values.
      int i0 = in[ip++];						 // Next character of input
      // Always read; if only one char is left after stripping, this reads an '=', which maps to -1
      // and is rejected.
      int i1 = in[ip++];
      // Absent chars in the last group decode as 'A', which is zero bits, and the bytes they would
      // add are cut off by oLen.
      int i2 = ip < iLen ? in[ip++] : 'A';
      int i3 = ip < iLen ? in[ip++] : 'A';
      // Checked before the lookup because DECODE_TABLE has only 128 entries.
      if(i0 > 127 || i1 > 127 || i2 > 127 || i3 > 127) throw new IllegalArgumentException ("Illegal character in Base64 encoded data.");
      int b0 = DECODE_TABLE[i0];
      int b1 = DECODE_TABLE[i1];
      int b2 = DECODE_TABLE[i2];
      int b3 = DECODE_TABLE[i3];
      if(b0 < 0 || b1 < 0 || b2 < 0 || b3 < 0) throw new IllegalArgumentException ("Illegal character in Base64 encoded data.");
      // Resulting 4*6 = 24 bits are now split into 3*8 bits
      int o0 = (b0 <<2) | (b1>>>4);		 // 8 bits
      int o1 = ((b1 & 0xf)<<4) | (b2>>>2);  // 8 bits
      int o2 = ((b2 & 3)<<6) | b3;		   // 8 bits
      out[op++]=(byte)o0;
      if(op<oLen) out[op++]=(byte)o1;
      if(op<oLen) out[op++]=(byte)o2;
    }
    return out;
  }

}
