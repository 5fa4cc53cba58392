/*
 * Holds one restriction record made of a long id, two int values named from and to, and a one-byte
 * class code, which can be set through the constructor or the setters. Through the Var interface
 * it writes its fields to an OutStream and reads them back from an InStream in a fixed order.
 * toString uses clazzToString to add a three-letter tag for the class code.
 */
package de.cm.osm2po.model;

import de.cm.osm2po.converter.tiler.RelationTagResolver;
import de.cm.osm2po.primitives.InStream;
import de.cm.osm2po.primitives.OutStream;
import de.cm.osm2po.primitives.Var;

public class Restriction implements Var<Restriction> {

    private long id;
    private int from;
    private int to;
    private byte clazz;

    /**
     * Leaves every field at zero until the setters or readFromStream fill them in.
     */
    public Restriction() {
    }

    public Restriction(long id, byte clazz, int from, int to) {
        this.id = id;
        this.clazz = clazz;
        this.from = from;
        this.to = to;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getId() {
        return id;
    }

    public void setClazz(byte clazz) {
        this.clazz = clazz;
    }

    public byte getClazz() {
        return clazz;
    }

    public void setFrom(int from) {
        this.from = from;
    }

    public int getFrom() {
        return from;
    }

    public void setTo(int to) {
        this.to = to;
    }

    public int getTo() {
        return to;
    }

    @Override
    public String toString() {
        return "Id:" + id + " From:" + from + " To:" + to + " Clazz:" + clazz + "(" +clazzToString(clazz) + ")";
    }

    /**
     * Checks the code against each RelationTagResolver constant in turn and returns the tag of the
     * first match. A code that matches none gives an empty string, which toString shows as empty
     * parentheses.
     */
    public static String clazzToString(byte clazz) {
        if (RelationTagResolver.CLAZZ_RESTRICTION_NO_LEFT_TURN == clazz) {
            return "NLT";
        } else if (RelationTagResolver.CLAZZ_RESTRICTION_NO_RIGHT_TURN == clazz) {
            return "NRT";
        } else if (RelationTagResolver.CLAZZ_RESTRICTION_NO_STRAIGHT_ON == clazz) {
            return "NSO";
        } else if (RelationTagResolver.CLAZZ_RESTRICTION_NO_U_TURN == clazz) {
            return "NUT";
        } else if (RelationTagResolver.CLAZZ_RESTRICTION_NO_ENTRY == clazz) {
            return "NNY";
        } else if (RelationTagResolver.CLAZZ_RESTRICTION_NO_EXIT == clazz) {
            return "NXT";
        } else if (RelationTagResolver.CLAZZ_RESTRICTION_ONLY_LEFT_TURN == clazz) {
            return "OLT";
        } else if (RelationTagResolver.CLAZZ_RESTRICTION_ONLY_RIGHT_TURN == clazz) {
            return "ORT";
        } else if (RelationTagResolver.CLAZZ_RESTRICTION_ONLY_STRAIGHT_ON == clazz) {
            return "OSO";
        } else {
            return "";
        }
    }

    @Override
    public Restriction readFromStream(InStream inStream) {
        this.id = inStream.readLong();
        this.from = inStream.readInt();
        this.to = inStream.readInt();
        this.clazz = inStream.readByte();
        return this;
    }

    @Override
    public void writeToStream(OutStream outStream) {
        outStream.writeLong(id);
        outStream.writeInt(from);
        outStream.writeInt(to);
        outStream.writeByte(clazz);
    }
}
