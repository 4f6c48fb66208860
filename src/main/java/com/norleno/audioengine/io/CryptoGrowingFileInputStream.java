package com.norleno.audioengine.io;

import com.norleno.audioengine.crypt.MrCrypto;
import com.norleno.audioengine.crypt.MrCrypto.MrCryptoException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Decrypting stream over a growing encrypted file. Every chunk on disk is a 16
 * byte IV followed by the chunk's ciphertext, so a seek goes to the start of
 * the chunk on disk and then to an offset inside the decrypted chunk.
 * 
 */
public class CryptoGrowingFileInputStream extends InputStream implements SeekableInputStream {
	private static final String TAG = "CryptoGrowingFileInputStream";

	protected MrCrypto crypto;
	protected byte[] decryptedBuf;
	protected int decryptedIndex;
	protected int endOfChunk;
	protected int remainingSeekOffset;
    protected GrowingFileInputStream gfis;
	

	public CryptoGrowingFileInputStream(File file, long expectedLength,
			MrCrypto crypto, String key, int buffSize) throws MrCryptoException, FileNotFoundException {
        this.gfis = new GrowingFileInputStream(file, expectedLength, buffSize);
		this.crypto = crypto;
        this.crypto.decryptFrom(this.gfis, key);
		decryptedBuf = new byte[crypto.getChunkSize()];
		// Roll our buffer over 
		decryptedIndex = decryptedBuf.length;
        endOfChunk = decryptedBuf.length;
		remainingSeekOffset = 0;
	}

	@Override
	public int read() throws IOException {
		try {
            int byteRead = -1;
			if (decryptedIndex >= decryptedBuf.length) {
				// Grab another chunk
				decryptedIndex = 0;
				if (remainingSeekOffset != 0) {
					decryptedIndex = remainingSeekOffset;
					remainingSeekOffset = 0;
				}
				int bytesInChunk = crypto.read(decryptedBuf, 0);
                
                if (bytesInChunk == -1) {
                    // if we've reached the end of the readable file it returns -1.
                    System.out.println("got -1 from crypto. returning -1");
                }
                else {
                    byteRead = decryptedBuf[decryptedIndex++] & 0xff;
                    //If we didn't get a maximum size chunk back, then it means that this is the
                    //last partial chunk.
                    if (bytesInChunk < decryptedBuf.length) {
                        endOfChunk = bytesInChunk;
                    }
                }
			} else if (decryptedIndex >= endOfChunk) {
                //End of the last partial chunk.
                System.out.println("endOflastChunk returning -1");
            } else {
                byteRead = decryptedBuf[decryptedIndex++] & 0xff;
            }
            return byteRead;
        } catch (MrCryptoException e) {
			throw new IOException(e);
		}
	}

	@Override
	public void seekTo(long position) throws IOException {
		//it is expected that this file is already open.
		int decryptedChunkSize = crypto.getChunkSize();
		int paddingBytes = crypto.getChunkOnDiskSize() - decryptedChunkSize ;
		//Seek on disk will go to chunk on disk for that chunk, then an offset 
		//in that chunk if there is any.
		//so these are the chunk aligned seek arguments.
		long desiredChunk = position/decryptedChunkSize;
		remainingSeekOffset = (int) (position -  (desiredChunk * decryptedChunkSize));
		long seekToPosition = (desiredChunk * (decryptedChunkSize + paddingBytes));
		// Roll our buffer over, so the next read decrypts the chunk at the new position, which
		// may be a full one after the last partial chunk.
		decryptedIndex = decryptedBuf.length;
		endOfChunk = decryptedBuf.length;
		
		System.out.println("Seeking to position:"+position+ " actual position: "+ seekToPosition + " remaining: " + remainingSeekOffset);
		gfis.seekTo(seekToPosition);
		crypto.inputMoved();

	}

}
