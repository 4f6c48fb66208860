package com.norleno.audioengine.io;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/*
 * Wrapper around a FileInputStream that is expected to grow. It is assumed that
 * it is being written at the tail end of the stream, and not over any part of
 * the already written file. Our implementation doesn't try to account for the
 * possibility that writes will be happening for the file at another byte offset
 * than what we are currently at. It will simply return the next bytes that we
 * were expecting to read. (ie we don't track the writing file's tail)
 * "finalLength" is expected to be the end of the file available for read.
 */

public class GrowingFileInputStream extends InputStream implements
		SeekableInputStream {
	private static final String TAG = "GrowingFileInputStream";
	private int readCount;
	protected long bytesRead;
	protected long finalLength;
	protected File file;
	protected FileInputStream fileStream;
	protected byte[] buf;
	protected int buffer_index;

	public GrowingFileInputStream(File file, long finalLength, int buffSize)
			throws FileNotFoundException {
		this.file = file;
		this.finalLength = finalLength;
		this.bytesRead = 0;
		this.readCount = 0;
		this.buf = new byte[buffSize];
		// Roll our buffer over
		this.buffer_index = buf.length;
		this.fileStream = new FileInputStream(this.file);

	}
	
	@Override
	public void close() throws IOException {
		super.close();
		fileStream.close();
	}

	protected void fillBuffer() throws IOException {
		fileStream.read(this.buf);
		this.buffer_index = 0;
	}

	protected long getFinalLength() {
		return finalLength;
	}

	protected boolean haveBufferedBytes() {
		return this.buffer_index < this.buf.length;
	}

	/**
	 * Up to a full buf could possibly be filled next so just calculate as
	 * though it is available. ... If there is only a partial buf available,
	 * read will return -1 from the file input stream.
	 * 
	 * @return whether the file is long enough for the next buffer fill.
	 */
	protected boolean isByteAvailable() {
		// No stdio or File EOF detection on growing files.
		long virtualLength = file.length() ;
		// ending length (expected).
		long nextLogicalReadPosition = bytesRead + this.buf.length;
		if (nextLogicalReadPosition >finalLength) {
			nextLogicalReadPosition = finalLength;
		}
		return virtualLength >= nextLogicalReadPosition;
	}

	/*
	 * Read a byte from the file if it is available or buffered.
	 * @see java.io.InputStream#read()
	 */
	@Override
	public int read() throws IOException {
		int dataByte = -1;
		if (bytesRead == getFinalLength()) {
			return dataByte;
		}
		if (!haveBufferedBytes()) {
			while (!isByteAvailable()) {
				try {
					this.file.length();
					Thread.sleep(100);
				} catch (InterruptedException e) {
					throw new IOException(e);
				}
			}
			this.fillBuffer();
		}
		bytesRead++;
		dataByte = readAByte();
		 
		return dataByte;

	}

	protected int readAByte() {
		return buf[buffer_index++] & 0xff;
	}

	@Override
	public void seekTo(long position) throws IOException {
		// Position is an address in a theoretical future file.
		long length = file.length();
		while (length < position) {
			try {
				length = file.length();
				Thread.sleep(100);
			} catch (InterruptedException e) {
			}
		}
		// Move the stream to the absolute position and drop the bytes buffered before it.
		this.fileStream.getChannel().position(position);
		this.buffer_index = buf.length;
		this.bytesRead = position;

	}

}
