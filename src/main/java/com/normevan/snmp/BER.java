/*
 * Encodes and decodes values in Basic Encoding Rules form, where each value is a tag byte, a
 * length and content bytes. The value encoders take the tag as a syntax argument and write it
 * through encodeHeader, which calls encodeSyntax and then encodeLength before the content. The
 * value decoders begin at the length, so the tag must already have been read, for example with
 * decodeSyntax; decodeSequence reads its own tag. Integers are big-endian and minimal, unsigned
 * ones gain a zero pad byte when their top bit is set, and OID arcs are base-128 digits with a
 * continuation bit. All methods are static and share no mutable state.
 */
package com.normevan.snmp;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * This class provides Basic Encoding Rules (BER) codecs for basic
 * BER data types.
 */
class BER
{
  private static final int MAX_SUBIDENTIFIERS = 128;

  // the universal tags that the other classes also write as numbers
  static final int INTEGER32 = 2;
  static final int OCTETSTRING = 4;
  static final int NULL = 5;
  static final int OID = 6;

  /**
   * Reads big-endian two's complement content. Starting at -1 when the first byte's top bit is set
   * sign-extends the result, so FF 7F gives -129. Shifting in an int keeps only the last four
   * bytes of longer content.
   */
  static final int decodeInteger32(InputStream is) throws IOException
  {
    final int len = decodeLength(is);
    if (len < 1)
    {
      throw new IOException("decodeInteger32");
    }
    byte[] b = new byte[len];
    if (is.read(b) < len)
    {
      throw new IOException("decodeInteger32");
    }
    int ret = 0;
    if ( (b[0] & 0x80) != 0)
      ret = -1;
    for (int i = 0; i < len; i++)
    {
      ret = (ret << 8) | (b[i] & 0xFF);
    }

    return ret;
  }
  static final void encodeInteger32(OutputStream os, int i, int syntax) throws
      IOException
  {
    // The nine-bit mask covers a leading byte plus the next byte's top bit, and a byte is dropped
    // only when all nine bits are equal, so the sign survives. For example, 127 shrinks to the
    // single byte 7F, while 128 stays two bytes, 00 80.
    int mask = 0xff800000;
    int k = i;
    int len = 4;

    while ( ( (k & mask) == 0 || (k & mask) == mask) && len > 1)
    {
      len--;
      k <<= 8;
    }

    encodeHeader(os, len, syntax);
    mask = 0xff000000;
    // The value has been shifted so its first kept byte sits in the top eight bits, and each pass
    // writes that byte and moves the next one up.
    do
    {
      os.write( (k & mask) >> 24);
      k <<= 8;
    }
    while (--len != 0);

  }

  /**
   * reads an unsigned Integer
   * @return the Integer
   */
  private final static long decodeUnsignedInteger(InputStream is, int max)
      throws IOException
  {
    final int len = decodeLength(is);
    byte[] b = new byte[len];
    if (is.read(b) < len)
    {
      throw new IOException("decodeUnsignedInteger");
    }
    // Accepts up to max content bytes, or max+1 when the extra leading byte is a zero pad. With
    // max 4, the content 00 FF FF FF FF reads as 4294967295.
    if ( (len <= max + 1) && ( (len <= max) || (b[0] == 0)))
    {
      long ret = 0;
      for (int i = 0; i < len; i++)
      {
        ret = (ret << 8) | (b[i] & 0xFF);
      }
      return ret;
    }
    throw new IOException("decodeUnsignedInteger");

  }
  /**
   * writes a BER unsigned Integer
   * @param i Integer to encode
   */
  private final static void encodeUnsignedInteger(OutputStream os, long i,
                                                 int syntax, int max) throws
      IOException
  {
    int len = max;
    long k = i;

    // Finds the fewest bytes that hold the value, then adds one when that top byte has its high
    // bit set, so the value cannot read as negative. With max 4, the value 0x80 gets length 2 and
    // is written as 00 80.
    while ( (len > 1) && ( (k >>> ( (len - 1) << 3)) == 0))
    {
      len--;
    }

    if ( ( (k >>> ( (len - 1) << 3)) & 0x80) != 0)
    {
      len++;
    }
    encodeHeader(os, len, syntax);
    int j = 0;
    // For a 64-bit value with its top bit set, the pad byte would need a 64-bit shift, which Java
    // takes modulo 64. The zero is therefore written here, and the loop starts at the next byte.
    if (len == max + 1)
    {
      os.write(0);
      j++;
    }

    do
    {
      os.write( (int) (k >>> ( (len - 1 - j) << 3)));
    }
    while (++j < len);
  }

  final static long decodeUnsignedInteger64(InputStream is) throws IOException
  {
    return decodeUnsignedInteger(is, 8);
  }

  final static void encodeUnsignedInteger64(OutputStream os, long i, int syntax)
      throws IOException
  {
    encodeUnsignedInteger(os, i, syntax, 8);
  }

  final static long decodeUnsignedInteger32(InputStream is) throws IOException
  {
    return decodeUnsignedInteger(is, 4);
  }

  final static void encodeUnsignedInteger32(OutputStream os, long i, int syntax)
      throws IOException
  {
    // The mask keeps only the low 32 bits, so a negative long is encoded as its unsigned 32-bit
    // pattern.
    encodeUnsignedInteger(os, i & 0xffffffffL, syntax, 4);
  }

  /**
   * reads a BER standard octet string
   */
  final static byte[] decodeOctets(InputStream is) throws IOException
  {
    final int len = decodeLength(is);
    final byte[] ret = new byte[len];
    // A zero length returns an empty array without reading the stream.
    if (len != 0)
    {
      if (is.read(ret) == -1)
      {
        throw new IOException("decodeOctets");
      }
    }
    return ret;
  }

  /**
   * Write an Array of bytes as an OCTET STRING object.
   */
  final static void encodeOctets(OutputStream os, byte[] in, int len,
                                 int syntax) throws IOException
  {
    // A null array is written as an empty octet string with length 0.
    if (null == in)
    {
      in = new byte[0];
      len = 0;
    }
    encodeHeader(os, len, syntax);
    os.write(in, 0, len);
  }

  final static byte[] decodeBitString(InputStream is) throws IOException
  {
    final int len = decodeLength(is);
    if (len < 1)
    {
      throw new IOException("decodeBitString");
    }
    final int unused = is.read();
    if (unused == -1)
    {
      throw new IOException("decodeBitString");
    }
    final byte[] ret = new byte[len - 1];
    if (ret.length != 0)
    {
      if (is.read(ret) == -1)
      {
        throw new IOException("decodeBitString");
      }
      // The first content byte counts the unused bits at the end of the last byte, and this mask
      // clears them. For example, 3 unused bits gives -8, which keeps the top five bits.
      ret[ret.length - 1] &= - (1 << unused);
    }
    return ret;

  }

  final static void encodeBitString(OutputStream os, byte[] in, int len,
                                    int syntax) throws IOException
  {
    encodeHeader(os, len + 1, syntax);
    int zeros = 0;
    final int bitmask = 0x01;
    // an empty bit string has no last byte and no unused bits
    int inbyte = (len == 0) ? 0 : in[len - 1];

    // count the unused trailing bits of the last byte
    while ( (inbyte & bitmask << zeros) == 0)
    {
      // Reaching eight means the whole last byte is zero, and then no bits are marked unused. A
      // last byte of 0x40 stops at 6.
      if (++zeros == 8)
      {
        zeros = 0;
        break;
      }
    }
    os.write(zeros);

    os.write(in, 0, len);
  }

  /**
   * Reads BER encoded NULL
   * @return 0;
   */
  final static int decodeNull(InputStream is) throws IOException
  {
    // A NULL must have empty content, and the returned 0 carries no value.
    if (decodeLength(is) != 0)
    {
      throw new IOException("malformed NULL in readNull");
    }
    return 0;
  }

  /**
   * writes 'NULL' in BER format.
   */
  final static void encodeNull(OutputStream os, int syntax) throws IOException
  {
    encodeHeader(os, 0, syntax);
  }

  /**
   * decodes an OID
   * @return the OID
   */
  final static int[] decodeOID(InputStream is) throws IOException
  {
    int[] b = new int[128];
    int b0, b1;
    int c = 1;
    int result;
    int l = decodeLength(is);
    if (l == 0)
    {
      b[1] = b[0] = 0;
    }

    // Each sub-identifier is read as base-128 digits, high digit first, until a byte without bit
    // 0x80, so 86 48 gives 840. Values are stored from index 1, leaving index 0 for splitting the
    // first one into two arcs. The counter i caps the loop at 127 values, so c stays within the
    // 128-slot array.
    for (int i = b.length - 1; l > 0 && i-- > 0; )
    {
      result = 0;
      do
      {
        b0 = is.read();
        if (b0 == -1)
        {
          throw new IOException("decodeOID");
        }
        result = (result << 7) + (b0 & 0xFF & 0x7F);
        --l;
      }
      while ( (b0 & 0xFF & 0x80) != 0);
      b[c++] = result;
    }

    // read first two OID components from first byte.
    b1 = b[1];
    // The first sub-identifier packs two arcs as first*40+second. Here 43 yields 1.3; below, 82
    // yields 2.2 and 120 yields 2.40.
    if (b1 == 43)
    {
      b[0] = 1;
      b[1] = 3;
    }
    else
    {
      // only the first arc 2 takes a second arc of 40 or more
      b[0] = Math.min(b1 / 40, 2);
      b[1] = b1 - b[0] * 40;

    }

    // c is one more than the number of sub-identifiers read, which equals the arc count once the
    // first one is split in two.
    int[] oid = new int[c];
    System.arraycopy(b, 0, oid, 0, oid.length);

    return oid;

  }


  final static void encodeOID(OutputStream os, int[] in, int len, int syntax) throws
      IOException
  {
    // The content is built in a buffer first because the header needs its byte length.
    final ByteArrayOutputStream ByteArrayOS = new ByteArrayOutputStream();
    int oidLen = 2;
    int k, i;
    if (len >= oidLen)
    {
      // writing first byte of OID
      ByteArrayOS.write(in[oidLen - 1] + in[oidLen - 2] * 40);
      i = oidLen;
      len -= oidLen;
      long inoidLen;
      long probe, mask;
      int shift;
      while (len-- > 0)
      {
        k = 0;
        shift = 0;
        mask = 127;
        probe = 127;
        inoidLen = in[i++] & 0xffffffffL;
        // Values of 127 or more need several base-128 digits. The scan leaves mask on the highest
        // non-zero seven-bit group and shift at its bit offset. Each higher group is then written
        // with bit 0x80 set, and the last group is written without it. For example, 840 scans to
        // mask 127<<7 and shift 7, and is written as 86 48.
        if (inoidLen >= probe)
        {
          while ( (probe != 0))
          {
            if ( (inoidLen & probe) != 0)
            {
              mask = probe;
              shift = k;
            }
            probe <<= 7;
            k += 7;
          }
          while (mask != 0x7f)
          {
            if (mask == (0xfL << 21))
            {
              mask = (0x7fL << 21);
            }
            ByteArrayOS.write( (int) (0xffffff80 | ( (inoidLen & mask) >> shift)));
            mask >>= 7;
            shift -= 7;
          }
        }
        ByteArrayOS.write( (int) (inoidLen & mask));
      }
    }
    else
    {
      // Fewer than two arcs are written as a single zero byte.
      ByteArrayOS.write(0);
    }
    encodeHeader(os, ByteArrayOS.size(), syntax);
    // write OID
    os.write(ByteArrayOS.toByteArray());
  }

  final static int decodeLength(InputStream is) throws IOException
  {
    int ret = 0;

    int val = is.read();
    if (val == -1)
    {
      throw new IOException("decodeLength");
    }
    // The short form holds lengths below 128 in one byte. Otherwise the low seven bits give how
    // many length bytes follow, from 1 to 4, so 82 01 00 means 256; a count of 0 is rejected.
    if (val < 128)
    {
      ret = val;
    }
    else
    {
      val &= 0xFF - 128;
      final int len = val;
      if ( (len == 0) || (len > 4))
      {
        throw new IOException("decodeLength");
      }
      for (int i = 0; val-- != 0; i++)
      {
        final int k = is.read();
        if (k == -1)
        {
          throw new IOException("decodeLength");
        }
        ret = (ret << 8) | (k & 0xFF);
      }
      // Four length bytes with the top bit set overflow to a negative int and are rejected.
      if (ret < 0)
      {
        throw new IOException("decodeLength");
      }
      // Only long-form lengths are checked against the bytes available on the stream.
      if (is.available() < ret)
      {
        throw new IOException("insufficient data");
      }
    }
    return ret;
  }

  final static void encodeLength(OutputStream os, int len) throws
      IOException
  {
    // Lengths below 128 use the short form; larger ones use 0x81 or 0x82 followed by one or two
    // length bytes. For example, 200 gives 81 C8 and 300 gives 82 01 2C. Only the low 16 bits of
    // larger lengths are written.
    if (len < 128)
    {
      os.write(len);
    }
    else if (len <= 0xFF)
    {
      os.write(129);
      os.write(len);
    }
    else
    {
      os.write(0x82);
      os.write( (len >> 8) & 0xFF);
      os.write(len & 0xFF);
    }
  }

  final static void encodeHeader(OutputStream os, int len, int syntax) throws
      IOException
  {
    encodeSyntax(os, syntax);
    encodeLength(os, len);
  }

  final static void encodeSyntax(OutputStream os, int syntax) throws IOException
  {
    // OutputStream.write keeps only the low eight bits of syntax.
    os.write(syntax);
  }

  final static byte decodeSyntax(InputStream is) throws IOException
  {
    byte syntax;
    // A tag whose low five bits are all set marks the multi-byte tag form, which is rejected. End
    // of stream reads as -1, casts to 0xFF and is rejected the same way.
    if ( ( (syntax = (byte) is.read()) & 31) == 31)
    {
      throw new IOException("invalid type in readType");
    }
    return syntax;
  }

  final static void encodeSequence(OutputStream os, int len, int header) throws
      IOException
  {
    encodeSyntax(os, header);
    // The length always uses the long form 0x82 with two bytes, so the header is four bytes
    // whatever len is. For example, tag 0x30 with len 5 gives 30 82 00 05.
    os.write(0x82);
    os.write( (len >> 8) & 0xFF);
    os.write(len & 0xFF);
  }

  final static int decodeSequence(InputStream is) throws IOException
  {
    // 0x30 is the constructed SEQUENCE tag, and the returned value is its content length.
    if (BER.decodeSyntax(is) != 0x30)
    {
      throw new IOException("BERdecode:Invalid sequence");
    }
    return BER.decodeLength(is);
  }

}
