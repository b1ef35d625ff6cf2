package coldfusion.util;

import coldfusion.server.ServiceFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import java.util.Observable;
import java.util.Observer;
import java.util.Properties;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for ColdFusion's password utility: AES-GCM keyed by the seed. The seed is kept in
 * lib/seed.properties, made at random when absent; observers are told the seed when added and when it changes.
 */
public class PasswordUtils extends Observable {

    private static final SecureRandom RANDOM = new SecureRandom();

    private static PasswordUtils instance;

    private String seed;

    private PasswordUtils() throws IOException {
        File file = seedFile();
        Properties props = new Properties();
        if (file.exists()) {
            try (InputStream in = new FileInputStream(file)) {
                props.load(in);
            }
        }
        seed = props.getProperty("seed");
        if (null == seed) {
            byte[] bytes = new byte[16];
            RANDOM.nextBytes(bytes);
            setSeed(Base64.getEncoder().encodeToString(bytes));
        }
    }

    public static synchronized PasswordUtils getInstance() throws IOException {
        if (null == instance) {
            instance = new PasswordUtils();
        }
        return instance;
    }

    @Override
    public synchronized void addObserver(Observer o) {
        super.addObserver(o);
        o.update(this, seed);
    }

    /** The host changes the seed: it is kept, and the observers are told the new one. */
    public void setSeed(String newSeed) throws IOException {
        Properties props = new Properties();
        props.setProperty("seed", newSeed);
        try (OutputStream out = new FileOutputStream(seedFile())) {
            props.store(out, null);
        }
        seed = newSeed;
        setChanged();
        notifyObservers(newSeed);
    }

    private static File seedFile() {
        return new File(ServiceFactory.getRuntimeService().getLibDir(), "seed.properties");
    }

    public static String encryptPassword(String password, String seed) {
        try {
            byte[] iv = new byte[12];
            RANDOM.nextBytes(iv);
            byte[] data = cipher(Cipher.ENCRYPT_MODE, seed, iv).doFinal(password.getBytes(StandardCharsets.UTF_8));
            return Base64.getEncoder().encodeToString(ByteBuffer.allocate(12 + data.length).put(iv).put(data).array());
        } catch (Exception e) {
            throw new IllegalStateException("The password could not be encrypted", e);
        }
    }

    public static String decryptPassword(String encrypted, String seed) {
        try {
            byte[] bytes = Base64.getDecoder().decode(encrypted);
            Cipher cipher = cipher(Cipher.DECRYPT_MODE, seed, Arrays.copyOf(bytes, 12));
            return new String(cipher.doFinal(bytes, 12, bytes.length - 12), StandardCharsets.UTF_8);
        } catch (Exception e) {
            throw new IllegalArgumentException("The password could not be decrypted with this seed", e);
        }
    }

    public static String reEncryptWithNewSeed(String encrypted, String oldSeed, String newSeed) {
        return encryptPassword(decryptPassword(encrypted, oldSeed), newSeed);
    }

    public static String reEncryptWithNewSeed(String encrypted, String oldSeed, String newSeed, String oldAlgoValue,
            int majorVersion, int minorVersion) {
        return reEncryptWithNewSeed(encrypted, oldSeed, newSeed);
    }

    private static Cipher cipher(int mode, String seed, byte[] iv) throws Exception {
        byte[] key = Arrays.copyOf(MessageDigest.getInstance("SHA-256").digest(seed.getBytes(StandardCharsets.UTF_8)), 16);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(mode, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, iv));
        return cipher;
    }
}
