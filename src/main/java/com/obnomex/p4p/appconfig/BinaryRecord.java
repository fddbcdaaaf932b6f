/*
 * Serializes a record as: version int, name via writeUTF (2-byte length plus bytes), index count,
 * then each index; version 2, name "a", indexes {5,9} take 19 bytes.
 */
package com.obnomex.p4p.appconfig;

import java.io.DataOutput;
import java.io.IOException;

public final class BinaryRecord implements BinaryWritable {
    private int version;
    private String name;
    private int[] indexes;

    protected BinaryRecord() {
    }

    @Override
    public final void writeTo(DataOutput out) throws IOException {
        out.writeInt(this.version);
        out.writeUTF(this.name);
        out.writeInt(this.indexes.length);

        for (int i = 0; i < this.indexes.length; ++i) {
            out.writeInt(this.indexes[i]);
        }

    }
}
