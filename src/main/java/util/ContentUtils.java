package util;

import java.io.File;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class ContentUtils {
    private ContentUtils() {
    }

    public static String sha256Hex(byte[] data) {
        try {
            StringBuilder hex = new StringBuilder(64);
            // b & 255 treats the byte as unsigned, so -1 prints as ff, not ffffffff. The 32 digest
            // bytes give 64 hex digits.
            for (byte b : MessageDigest.getInstance("SHA-256").digest(data)) hex.append(String.format("%02x", b & 255));
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform provides SHA-256.
            throw new IllegalStateException(e);
        }
    }

    /** AES-GCM: the 12-byte IV comes first, the 16-byte tag last. */
    public static byte[] decrypt(byte[] data, byte[] key) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // The tag is 128 bits, and the IV is the first 12 bytes.
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, data, 0, 12));
        // doFinal checks the tag and throws AEADBadTagException if any byte changed. A 100-byte
        // input holds 12 IV, 72 ciphertext and 16 tag bytes, and gives 72 bytes.
        return cipher.doFinal(data, 12, data.length - 12);
    }

    /** Deletes each stored or partial object in contentDir/objects whose hash is not kept. */
    public static void pruneObjects(File contentDir, Set<String> keep) {
        File[] files = new File(contentDir, "objects").listFiles();
        // listFiles returns null when the directory is missing or unreadable.
        if (files == null) return;
        for (File file : files) {
            String name = file.getName();
            // Other files stay. The hash is the name before the last dot: h.part gives h.
            if ((name.endsWith(".nsp") || name.endsWith(".part")) && !keep.contains(name.substring(0, name.lastIndexOf('.')))) file.delete();
        }
    }

    public static Set<String> mergeHashes(Set<String> installedHashes, List<? extends Set<String>> catalogHashes) {
        // A copy, so the installed set is never changed.
        Set<String> all = new HashSet<>(installedHashes);
        for (Set<String> hashes : catalogHashes) all.addAll(hashes);
        return all;
    }
}
