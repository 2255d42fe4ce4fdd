import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

/** One packet: a tag and its payload. */
public class ByteStreamHolder {
    final byte tag;
    final byte[] data;
    /** One stream over the data, so repeated calls to getDataInput read on where the last stopped. */
    private final DataInputStream dataInput;

    ByteStreamHolder(byte tag, byte[] data) {
        this.tag = tag;
        this.data = data;
        this.dataInput = new DataInputStream(new ByteArrayInputStream(data));
    }

    DataInputStream getDataInput() {
        return this.dataInput;
    }
}
