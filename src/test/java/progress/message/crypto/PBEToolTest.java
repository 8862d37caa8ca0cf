/*
 * Runs the password-based encryption command line twice, in encrypt mode and then in decrypt mode,
 * through files in a temporary folder, and then calls the in-memory stream methods directly. The
 * round trip must give back the exact bytes, the encrypted file must not contain the clear text,
 * and reading with a different phrase must throw IOException.
 */
package progress.message.crypto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * P1: the command line encrypts a file and decrypts it back; a wrong phrase is refused.
 */
public class PBEToolTest {

    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    @Test
    public void encryptThenDecryptGivesTheClearTextBack() throws Exception {
        byte[] text = "user=alice\npassword=s3cret, nine bytes over".getBytes("UTF-8");
        File clear = dir.newFile("clear.txt");
        File enc = new File(dir.getRoot(), "clear.enc");
        File back = new File(dir.getRoot(), "back.txt");
        Files.write(clear.toPath(), text);

        PBETool.main(new String[] {"-m", "encrypt", "-c", clear.getPath(), "-e", enc.getPath(), "-p", "phrase"});
        byte[] encrypted = Files.readAllBytes(enc.toPath());
        // ISO-8859-1 maps each byte to exactly one char, so any raw copy of the clear text's bytes
        // would show up in the search.
        assertFalse(new String(encrypted, "ISO-8859-1").contains("alice"));

        PBETool.main(new String[] {"-m", "decrypt", "-c", back.getPath(), "-e", enc.getPath(), "-p", "phrase"});
        assertArrayEquals(text, Files.readAllBytes(back.toPath()));

        // Output of readStream with the phrase "other" is decrypted by readPBEStream with the same
        // phrase, without going through any files.
        assertArrayEquals(text, PBETool.readPBEStream(PBETool.readStream(text, "other"), "other"));
        try {
            // This phrase differs from "phrase" only in case, so the check that rejects it is
            // case-sensitive.
            PBETool.readPBEStream(encrypted, "Phrase");
            fail("wrong phrase accepted");
        } catch (IOException e) {
            // the embedded SHA digest does not match
        }
    }
}
