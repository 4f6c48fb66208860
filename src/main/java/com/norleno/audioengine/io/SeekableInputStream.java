package com.norleno.audioengine.io;

import java.io.IOException;

/**
 * A stream that can be positioned before it is read.
 */
public interface SeekableInputStream {
	void seekTo(long position) throws IOException;
}
