package com.norleno.audioengine.io;

import com.norleno.audioengine.exceptions.AudioEngineException;

import java.io.IOException;

/**
 * Maps a request path of the local web server to the stream it serves and its length.
 */
public interface FileResolver {
	SeekableInputStream getSeekableInputStream(String uri) throws AudioEngineException, IOException;

	long getLength(String uri);
}
