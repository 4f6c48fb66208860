package com.norleno.audioengine.crypt;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.SecureRandom;
import java.util.Random;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts chunks to an OutputStream or decrypts chunks from an InputStream.
 * Each chunk of cleartext is encrypted with a new IV, which is stored in the
 * 16 bytes in front of the chunk.
 */
public class MrCrypto {

    private final static String TAG = MrCrypto.class.getSimpleName();
    private InputStream inputStream;
    private OutputStream outputStream;
    private Cipher cipher;
    private SecretKey key;
    private IvParameterSpec IV;
    private short mode;
    private byte[] buf;
    private byte[] out;
    private int chunkSize;
    private static final short MODE_UNSET = 3;
    private static final short ENCRYPT_MODE = 1;
    private static final short DECRYPT_MODE = 2;
    boolean done;

    public MrCrypto(int chunkSize) throws MrCryptoException {
        // mode must be set when encrypt or decypt method is called.
        this.chunkSize = chunkSize;
        // the first 16 bytes line up with the IV header of a chunk on disk.
        buf = new byte[this.chunkSize + 16];
        out = new byte[this.chunkSize];
        done = false;
        try {
            this.cipher = Cipher.getInstance("AES/CFB8/NoPadding");
        } catch (Exception e) {
            throw new MrCryptoException(e.toString());
        }
        mode = MODE_UNSET;
    }

    private static SecretKeySpec StringToKey(String keyHex)
            throws MrCryptoException {
        SecretKeySpec skeySpec;
        byte[] key;
        try {

            // need to generate this 128 bit key from the hexstring we pass in
            key = KeyMangler.keyStringToBytes(keyHex);

            skeySpec = new SecretKeySpec(key, "AES");
            return skeySpec;

        } catch (Exception e) {
            throw new MrCryptoException(e);
        }
    }

    public static void decryptFile(String inPath, String outPath, int chunkSize,
            String key) {
        doAFile("d", inPath, outPath, chunkSize, key);
    }

    private static void doAFile(String type, String inPath, String outPath,
            int chunkSize, String key) {
        int bytesRead;
        FileOutputStream out;
        byte[] chunkRead = new byte[chunkSize];
        System.out.println("CHUNKSIZE = " + chunkSize);
        try {
            out = new FileOutputStream(new File(outPath));
            FileInputStream ins = new FileInputStream(new File(inPath));

            MrCrypto crypt = new MrCrypto(chunkSize);
            if (type.equals("d")) {
                crypt.decryptFrom(ins, key);
                while ((bytesRead = crypt.read(chunkRead, 0)) != -1) {
                    out.write(chunkRead, 0, bytesRead);
                }
                crypt.close();
                out.close();
                ins.close();
            } else if (type.equals("e")) {
                crypt.encryptTo(out, key);
                int totalBytes = 0;
                File infile = new File(inPath);
                while (totalBytes < infile.length()) {
                    int got;
                    int self = 0;
                    // read chunksize if we can, but double check to make sure
                    // we got it all even if we don't need to since we keep
                    // track
                    // of what we've read.
                    do {
                        got = ins.read(chunkRead, 0, chunkSize - self);
                        if (got == -1) {
                            // its possible that we got here with self > 0 if
                            // the last read got less than chunksize.
                            break;
                        }
                        self += got;
                    } while (self != chunkSize);
                    // now chunkRead contains our chunk, with self saying how
                    // many bytes we have. (should be = chunk_size)
                    totalBytes += self;
                    crypt.write(chunkRead, 0, self);
                }
                assert (totalBytes == infile.length());
                crypt.close();
                out.close();
                ins.close();
            }

        } catch (Exception e) {
            System.out.println(e.toString());
        }
    }

    public static void encryptFile(String inPath, String outPath,
            int chunkSize, String key) {
        doAFile("e", inPath, outPath, chunkSize, key);
    }

    public static void main(String[] argsIn) {
        if (argsIn.length < 4) {
            System.err
                    .println("java MrCrypto mode in_path out_path chunk_size [key]\nwhere mode is e or d");
            System.exit(1);
        }
        doAFile(argsIn[0], argsIn[1], argsIn[2], Integer.valueOf(argsIn[3]),
                argsIn.length == 4 ? randomKey() : argsIn[4]);
    }

    public static String randomKey() {
        byte[] out = new byte[16];
        SecureRandom rand = new SecureRandom();
        rand.nextBytes(out);
        return (KeyMangler.bytesToKeyString(out));
    }

    public void close() {
    }

    /**
     * The input stream was moved to another chunk, so it is not done any more.
     */
    public void inputMoved() {
        done = false;
    }

    public void decryptFrom(InputStream inputStream, String keyHex)
            throws MrCryptoException {
        key = StringToKey(keyHex);
        if (this.mode != MODE_UNSET) {
            throw new MrCryptoException(
                    "Encryption or decryption mode as already been selected for this instance.");
        }
        this.inputStream = inputStream;
        mode = DECRYPT_MODE;

    }

    public void encryptTo(OutputStream outputStream, String keyHex)
            throws MrCryptoException {
        key = StringToKey(keyHex);
        if (this.mode != MODE_UNSET) {
            throw new MrCryptoException(
                    "Encryption or decryption mode as already been selected for this instance.");
        }
        this.outputStream = outputStream;
        mode = ENCRYPT_MODE;
    }

    public long encryptedSize(long originalSize) {
        if ((originalSize % chunkSize) > 0) {
            return ((originalSize / chunkSize) * (chunkSize + 16))
                    + (originalSize % chunkSize) + 16;
        } else
            return ((originalSize / chunkSize) * (chunkSize + 16));
    }

    public int getChunkOnDiskSize() {
        return chunkSize + 16;
    }

    public int getChunkSize() {
        return chunkSize;
    }

    public long originalSize(long encryptedSize) {
        long chunkCount = (long) Math
                .ceil((double) encryptedSize / getChunkOnDiskSize());

        return encryptedSize - (16 * chunkCount);
    }

    public byte[] randomIVBytes() {
        byte[] out = new byte[16];
        Random rand = new Random();
        for (int i = 0; i < out.length; ++i) {
            out[i] = (byte) rand.nextInt(255);
        }
        return (out);
    }

    /**
     * Reads the next chunk from the input stream and decrypts it into
     * plainText starting at offset.
     *
     * @param plainText
     * @param offset
     * @return the number of decrypted bytes, or -1 once the input is done.
     */
    public int read(byte[] plainText, int offset) throws MrCryptoException {
        // inputStream is encrypted.
        if (mode != DECRYPT_MODE) {
            throw new MrCryptoException(
                    "This MrCrypto instance is not in decrypt mode. Did you rememeber to call decryptFrom ()?");
        }
        if (done) {
            return -1;
        }
        try {
            int got;
            byte[] header = new byte[16];

            int self = 0;
            int totalBytes = chunkSize + 16;
            // keep reading until we get 16 bytes.
            for (; self < 16; self++) {
                got = inputStream.read();
                if (got == -1) {
                    // If we get -1 here, then we didn't get until we got our
                    // full header, so something has gone wrong and we should
                    // bail.
                    throw new MrCryptoException("end of file during header");
                }
                header[self] = (byte) got;
            }
            // now fill buf[16..] with the ciphertext of the chunk.
            while (self < totalBytes) {
                got = inputStream.read(buf, self, (totalBytes - self));
                if (got == -1) {
                    System.out.println("received -1 from underlying input stream");
                    done=true;
                    // self will be = exactly one chunk until we read the last
                    // chunk.
                    break;
                }
                self += got;
            }
            // Now decrypt only what was read, the last chunk may be short.
            IV = new IvParameterSpec(header);
            cipher.init(Cipher.DECRYPT_MODE, key, IV);
            // We get the IV from the first 16 bytes of the ciphertext
            if (self == totalBytes) {
                return cipher.doFinal(buf, 16, chunkSize, plainText, offset);
            } else {
                return cipher.doFinal(buf, 16, self - 16, plainText, offset);
            }
        } catch (Exception e) {
            throw new MrCryptoException(e.toString());
        }
    }

    /**
     * Encrypts length bytes of plainText from offset with a new IV and writes
     * the IV followed by the ciphertext to the output stream.
     *
     * @param plainText
     * @param offset
     * @param length
     */
    public void write(byte[] plainText, int offset, int length)
            throws MrCryptoException {
        try {
            byte[] header = this.randomIVBytes();
            IV = new IvParameterSpec(header);
            cipher.init(Cipher.ENCRYPT_MODE, key, IV);
            cipher.doFinal(plainText, offset, length, out);
            outputStream.write(header, 0, header.length);
            outputStream.write(out, 0, length);
        } catch (Exception e) {
            System.out.println("EXCEPTION writing to output: " + e.getMessage());            
            throw new MrCryptoException(e.toString());
        }
    }

    public static class MrCryptoException extends Exception {
        static final long serialVersionUID = -233823124229948L;
        public MrCryptoException(Exception e) {
            super(e);
        }
        public MrCryptoException(String string) {
            super (string);
        }
    }
}
