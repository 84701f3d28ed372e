/*
 * A contract for types that write themselves to a protobuf CodedOutputStream and read themselves
 * back from a CodedInputStream; either call may throw IOException.
 */
package uc.ucdl.Common;

import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;

import java.io.IOException;

public interface GPBSerializable {    
	public void writeTo(CodedOutputStream output)
            throws IOException;
    
    public void readFrom(CodedInputStream input)
            throws IOException;

}
