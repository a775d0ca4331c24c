/*
 * Serializable probe descriptor that holds an id, a description and an active flag, with equality
 * by id and a compact binary writer.
 */
package com.zendeno.agent.probe;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.Serializable;

public final class Descriptor implements Serializable {
    /**
     * Read once when the class initializes. With the default of 10000 characters, writeUTF output
     * stays at most 30000 bytes, within its 65535-byte limit.
     */
    public static final int MAXIMUM_DESCRIPTION_SIZE =
        Integer.getInteger("zendeno.maximumDescriptionSize", 10000).intValue();

    /**
     * A unique id.
     */
    private int id;

    private String description;

    /**
     * True if the descriptor has been activated.
     */
    private boolean active;

    public Descriptor(int id, String description) {
        this.id = id;
        this.description = description;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public int getId() {
        return id;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    /**
     * Only the id counts; the description and the active flag are ignored, matching hashCode,
     * which returns the id.
     */
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        final Descriptor otherDescriptor = (Descriptor) o;

        if (id != otherDescriptor.id) return false;

        return true;
    }

    public int hashCode() {
        return id;
    }

    public void writeTo(DataOutputStream out) throws IOException {
        out.writeInt(id);
        writeString(out, description);
    }

    public static void writeString(DataOutputStream out, String s) throws IOException  {
        // Null is written as the literal text <null>, so it reads back the same as that string.
        if (s == null) {
            out.writeUTF("<null>");
            return;
        }

        if (s.length() > MAXIMUM_DESCRIPTION_SIZE) {
            // Longer strings are cut to their first MAXIMUM_DESCRIPTION_SIZE characters before
            // writing.
            s = s.substring(0, MAXIMUM_DESCRIPTION_SIZE);
        }
        out.writeUTF(s);
    }

    public String toString() {
        return description;
    }
}
