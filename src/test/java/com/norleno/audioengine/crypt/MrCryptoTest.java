/*
 * Checks MrCrypto on a 50000-byte random file, with a fresh key and the same 20480 argument
 * throughout. The main entry point must encrypt to exactly encryptedSize bytes and decrypt back to
 * the input. CryptoGrowingFileInputStream must return the right plaintext after a seek forward to
 * the tail and another back again.
 */
package com.norleno.audioengine.crypt;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;

import com.norleno.audioengine.io.CryptoGrowingFileInputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MrCryptoTest {
    @Rule public TemporaryFolder dir = new TemporaryFolder();

    @Test
    public void commandLineEncryptsAndDecryptsAFile() throws Exception {
        byte[] plain = new byte[50000];
        new Random(7).nextBytes(plain);
        File in = dir.newFile("in.mp3"), enc = dir.newFile("enc"), out = dir.newFile("out.mp3");
        Files.write(in.toPath(), plain);
        String key = MrCrypto.randomKey();

        MrCrypto.main(new String[] {"e", in.getPath(), enc.getPath(), "20480", key});
        byte[] cipher = Files.readAllBytes(enc.toPath());
        assertEquals(new MrCrypto(20480).encryptedSize(plain.length), cipher.length);
        // Cipher bytes 16 to 80 must differ from the first 64 plain bytes, so the output is not
        // the input copied at that offset.
        assertFalse(Arrays.equals(Arrays.copyOf(plain, 64), Arrays.copyOfRange(cipher, 16, 80)));

        MrCrypto.main(new String[] {"d", enc.getPath(), out.getPath(), "20480", key});
        assertArrayEquals(plain, Files.readAllBytes(out.toPath()));
    }

    @Test
    public void theChapterStreamReadsTheRightBytesAfterSeeksForwardAndBack() throws Exception {
        byte[] plain = new byte[50000];
        new Random(3).nextBytes(plain);
        File in = dir.newFile("in.mp3"), enc = dir.newFile("enc");
        Files.write(in.toPath(), plain);
        String key = MrCrypto.randomKey();
        MrCrypto.encryptFile(in.getPath(), enc.getPath(), 20480, key);
        CryptoGrowingFileInputStream stream = new CryptoGrowingFileInputStream(
                enc, enc.length(), new MrCrypto(20480), key, 1024 * 1024);

        assertEquals(plain[0] & 0xff, stream.read());
        stream.seekTo(45000);
        byte[] tail = new byte[5000];
        assertEquals(5000, stream.read(tail));
        assertArrayEquals(Arrays.copyOfRange(plain, 45000, 50000), tail);
        // After the 5000 tail bytes the stream sits at 50000, the end, so read returns -1.
        assertEquals(-1, stream.read());

        // Seeking back must work even after end of stream; 20480 bytes read from offset 100 end at
        // 20580.
        stream.seekTo(100);
        byte[] back = new byte[20480];
        assertEquals(20480, stream.read(back));
        assertArrayEquals(Arrays.copyOfRange(plain, 100, 20580), back);
    }
}
