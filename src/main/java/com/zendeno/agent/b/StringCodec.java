package com.zendeno.agent.b;

import java.io.DataOutput;
import java.io.IOException;

public class StringCodec {

	// written as UTF so that readUTF reads it back; null is written as the empty string
	public static void writeString(DataOutput out, String s) throws IOException {
		out.writeUTF(s == null ? "" : s);
	}

	private StringCodec() {
	}
}
