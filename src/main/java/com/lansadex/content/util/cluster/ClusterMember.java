/*
 * Wraps a JGroups Address so cluster members can be held in sets, compared and serialised as plain
 * values. Besides real members, four public markers (NONE, REMOTE, ROUNDROBIN, COORDINATOR) and a
 * package-private STANDALONE wrap Placeholder addresses, which the proxy client reads as targeting
 * rules rather than hosts. Deserialisation runs in two steps: Placeholder.readResolve first swaps
 * the stream copy of the address for the canonical one, then ClusterMember.readResolve uses that
 * identity to return the matching singleton. Static helpers convert between address collections
 * and member lists.
 */
package com.lansadex.content.util.cluster;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Vector;

import org.jgroups.Address;

public class ClusterMember implements Serializable {
    /**
     * Pseudo-address behind each marker member; it is never sent to as a real host, and only its
     * name is written to the stream.
     */
    private static final class Placeholder implements Address {
        String name;
        public Placeholder() {  // required for externalization
        }
        Placeholder(String name) {
            this.name = name;
        }
        public boolean isMulticastAddress() {
            return false;
        }
        public int compareTo(Object o) {
            return name.compareTo(((Placeholder)o).name);
        }
        public int hashCode() {
            return getClass().hashCode() + name.hashCode();
        }
        public boolean equals(Object o) {
            // Identity equality works only because readResolve keeps one instance per name; two
            // separately constructed Placeholders with the same name are not equal.
            return o == this;
        }
        public String toString() {
            return name;
        }
        public void writeExternal(ObjectOutput out) throws IOException {
            out.writeUTF(name);
        }
        public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
            name = in.readUTF();
        }
        /**
         * Maps the name read from the stream back to the singleton marker's address, so that the
         * == checks in ClusterMember.readResolve match; an unknown name fails hard with an Error.
         */
        private Object readResolve() throws ObjectStreamException {
            if (name.equals("NONE"))
                return NONE.address;
            else if (name.equals("REMOTE"))
                return REMOTE.address;
            else if (name.equals("COORDINATOR"))
                return COORDINATOR.address;
            else if (name.equals("ROUNDROBIN"))
                return ROUNDROBIN.address;
            else if (name.equals("STANDALONE"))
                return STANDALONE.address;
            else
                throw new Error("Unexpected name: " + name);
        }
    }

    public static final ClusterMember NONE = new ClusterMember(new Placeholder("NONE"));
    public static final ClusterMember REMOTE = new ClusterMember(new Placeholder("REMOTE"));
    public static final ClusterMember ROUNDROBIN = new ClusterMember(new Placeholder("ROUNDROBIN"));
    public static final ClusterMember COORDINATOR = new ClusterMember(new Placeholder("COORDINATOR"));

    static final ClusterMember STANDALONE = new ClusterMember(new Placeholder("STANDALONE"));

    private static final long serialVersionUID = 726497981899345014L;

    private final Address address;

    /**
     * Called after the address field has already been resolved, so a marker's address is the
     * canonical instance and the comparisons by reference succeed; any real address keeps this
     * deserialised object.
     */
    private Object readResolve() throws ObjectStreamException {
        if (address == NONE.address)
            return NONE;
        else if (address == REMOTE.address)
            return REMOTE;
        else if (address == COORDINATOR.address)
            return COORDINATOR;
        else if (address == ROUNDROBIN.address)
            return ROUNDROBIN;
        else if (address == STANDALONE.address)
            return STANDALONE;
        else
            return this;
    }
    /**
     * Package-private, so outside code gets members only from the manager or the marker constants;
     * a null address fails at once with NullPointerException.
     */
    ClusterMember(Address address) {
        if (address == null)
            throw new NullPointerException();
        this.address = address;
    }
    Address getAddress() {
        return this.address;
    }
    /**
     * Two members are equal when their addresses are equal; any object that is not a ClusterMember
     * gives false through the caught cast failure.
     */
    public boolean equals(Object o) {
        if (o == this)
            return true;
        try {
            return ((ClusterMember)o).address.equals(this.address);
        } catch (ClassCastException x) {
            return false;
        }
    }
    public int hashCode() {
        return address.hashCode();
    }
    public String toString() {
        return address.toString();
    }

    /**
     * Wraps each address in iteration order; an element that is not an Address throws
     * ClassCastException, and a null one throws NullPointerException.
     */
    static List newMemberList(Collection addresses) {
        Object[] array = addresses.toArray();
        List members = new ArrayList(array.length);
        for (int i=0; i<array.length; i++)
            members.add(new ClusterMember((Address)array[i]));
        return members;
    }
    /**
     * Reverse of newMemberList, giving a Vector of raw addresses in the collection's iteration
     * order, as the client passes to castMessage.
     */
    static Vector newAddressVector(Collection members) {
        Object[] array = members.toArray();
        Vector addresses = new Vector(array.length);
        for (int i=0; i<array.length; i++)
            addresses.add(((ClusterMember)array[i]).address);
        return addresses;
    }
}
