/*
 * Plain holder of packet header values as public byte, short and int fields, with no behaviour and
 * only Java's zero defaults.
 */
package trade.protocol;

public class PacketHeader {
    public byte flagA;
    public byte flagB;
    public byte mode;
    public byte kind;
    public int length;
    public short code;
    public short sequence;
    public short count;
    public int timestamp;
    public int offset;
    public byte status;
    public short size;
    public short checksum;
    public short limit;
    public byte priority;
    public byte version;
}
