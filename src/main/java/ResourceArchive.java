import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * The header is a little-endian entry count, then for each entry a one-byte name length, the name
 * bytes, a 4-byte offset and a 4-byte size.
 */
public final class ResourceArchive {
  private String[] names;
  private int[] offsets;
  private int[] sizes;
  private int count;
  private String archiveBase;

  public ResourceArchive(String archiveBase) {
    this.archiveBase = archiveBase;
    InputStream stream = this.getClass().getResourceAsStream(this.archiveBase);
    try {
      // readFully takes as many reads as the stream needs, as one read may return fewer bytes.
      DataInputStream in = new DataInputStream(stream);
      byte[] buffer = new byte[4];
      in.readFully(buffer);

      this.count = bytesToInt(buffer);
      this.names = new String[this.count];
      this.offsets = new int[this.count];
      this.sizes = new int[this.count];

      for (int i = 0; i < this.count; i++) {
        byte[] bName = new byte[1];
        in.readFully(bName);
        bName = new byte[bName[0]];
        in.readFully(bName);

        // Each byte becomes one char, so names match only as single-byte text.
        this.names[i] = bytesToString(bName);

        buffer = new byte[4];
        in.readFully(buffer);
        this.offsets[i] = bytesToInt(buffer);

        buffer = new byte[4];
        in.readFully(buffer);
        this.sizes[i] = bytesToInt(buffer);
      }
      stream.close();
    }
    catch (IOException ex) {
    }
  }

  public final byte[] getEntry(String name) {
    for (int i = 0; i < this.count; i++) {
      // The search is linear, the first matching name wins, and the method returns null if no name
      // matches.
      if (name.compareTo(this.names[i]) == 0) {
        InputStream stream = this.getClass().getResourceAsStream(this.archiveBase);
        byte[] data = new byte[this.sizes[i]];
        try {
          // The offset counts from the start of the archive, so the resource is reopened for every
          // lookup.
          // One skip or read may cover fewer bytes than asked, so both go on until the whole span
          // is done. A skip that moves nothing reads a byte instead; the end of the stream throws.
          DataInputStream in = new DataInputStream(stream);
          int left = this.offsets[i];
          while (left > 0) {
            int skipped = in.skipBytes(left);
            if (skipped == 0) {
              in.readByte();
              skipped = 1;
            }
            left -= skipped;
          }
          in.readFully(data);
          stream.close();
          return data;
        }
        catch (IOException ex1) {
        }
      }
    }
    return null;
  }

  private
      String bytesToString(byte[] bytes) {
    String ch = "";
    for (int i = 0; i < bytes.length; i++) {
      ch += (char) bytes[i];
    }
    return ch;
  }

  private
      int bytesToInt(byte[] bytes) {
    if (bytes.length < 4) {
      return 0;
    }
    // Bytes are little-endian, so {1, 0, 0, 0} gives 1. The masks remove sign extension from
    // negative bytes.
    return bytes[3] << 24 & 0xff000000 |
        bytes[2] << 16 & 0xff0000 |
        bytes[1] << 8 & 0xff00 |
        bytes[0] & 0xff;
  }
}
