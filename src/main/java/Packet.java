/** An outgoing packet with a tag and no payload. */
public class Packet extends ByteStreamHolder {
    Packet(int tag) {
        super((byte) tag, new byte[0]);
    }
}
