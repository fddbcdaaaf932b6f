/*
 * Lets AppDataCache.save store an entry by writing it to a DataOutput.
 */
package com.obnomex.p4p.appconfig;

import java.io.DataOutput;
import java.io.IOException;

public interface BinaryWritable {
    void writeTo(DataOutput output) throws IOException;
}
