/*
 * Stores typed values as strings in one SharedPreferences file and parses them back on read. The
 * Builder's build() fills the two static fields that every other method uses. With a key, write
 * seals each value with AES-GCM under a fresh 12-byte nonce and stores nonce plus ciphertext as
 * Base64, and read splits the same layout back apart. Without a key, the text is stored and read
 * as it is.
 */
package prefs;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Static access to the app's private SharedPreferences, set up once by the Builder. Every value is
 * stored as text; with encryption on, that text is AES-GCM encrypted with a key made on this device
 * at the first start and kept in the private file NAME.key.
 */
public final class AppPrefs {
    /**
     * Null until Builder.build runs, so any get or put before that throws NullPointerException.
     */
    public static SharedPreferences prefs;
    /**
     * Null when encryption is off; values are then stored unencrypted.
     */
    public static SecretKey key;

    public static int getInt(String name, int defValue) {
        String value = read(name);
        // Integer.parseInt throws NumberFormatException if the stored text is not a whole number,
        // for example a value written by putDouble under the same name.
        return value == null ? defValue : Integer.parseInt(value);
    }

    public static long getLong(String name, long defValue) {
        String value = read(name);
        return value == null ? defValue : Long.parseLong(value);
    }

    public static double getDouble(String name, double defValue) {
        String value = read(name);
        return value == null ? defValue : Double.parseDouble(value);
    }

    public static boolean getBoolean(String name, boolean defValue) {
        String value = read(name);
        return value == null ? defValue : Boolean.parseBoolean(value);
    }

    public static String getString(String name, String defValue) {
        String value = read(name);
        return value == null ? defValue : value;
    }

    public static void putInt(String name, int value) {
        write(name, String.valueOf(value));
    }

    public static void putLong(String name, long value) {
        write(name, String.valueOf(value));
    }

    public static void putDouble(String name, double value) {
        write(name, String.valueOf(value));
    }

    public static void putBoolean(String name, boolean value) {
        write(name, String.valueOf(value));
    }

    public static void putString(String name, String value) {
        write(name, value);
    }

    public static String read(String name) {
        String stored = prefs.getString(name, null);
        // A missing value, or any value when encryption is off, is returned exactly as stored.
        if (stored == null || key == null) {
            return stored;
        }
        try {
            byte[] data = Base64.decode(stored, Base64.NO_WRAP);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // The first 12 bytes are the nonce, and the rest is ciphertext followed by the 128-bit
            // tag. doFinal checks the tag, so a changed value or a different key fails instead of
            // giving wrong text.
            cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(128, data, 0, 12));
            return new String(cipher.doFinal(data, 12, data.length - 12), StandardCharsets.UTF_8);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            // A value that does not decrypt counts as absent
            return null;
        }
    }

    public static void write(String name, String value) {
        if (value == null || key == null) {
            // A null value is stored as null, which SharedPreferences treats as removing the name,
            // so the next get returns its default.
            prefs.edit().putString(name, value).apply();
            return;
        }
        try {
            byte[] iv = new byte[12];
            // Every write gets a new random nonce, as GCM must not reuse a nonce with the same
            // key.
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(128, iv));
            byte[] sealed = cipher.doFinal(value.getBytes(StandardCharsets.UTF_8));
            byte[] data = new byte[iv.length + sealed.length];
            System.arraycopy(iv, 0, data, 0, iv.length);
            // The value "1" gives 12 + 1 + 16 = 29 bytes here, or 40 Base64 characters.
            System.arraycopy(sealed, 0, data, iv.length, sealed.length);
            prefs.edit().putString(name, Base64.encodeToString(data, Base64.NO_WRAP)).apply();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    public static final class Builder {
        public Context context;
        public int mode = Context.MODE_PRIVATE;
        public String name;
        public boolean encryption;

        public Builder withContext(Context context) {
            this.context = context;
            return this;
        }

        public Builder withMode(int mode) {
            this.mode = mode;
            return this;
        }

        public Builder withName(String name) {
            this.name = name;
            return this;
        }

        public Builder withEncryption(boolean encryption) {
            this.encryption = encryption;
            return this;
        }

        public void build() {
            prefs = context.getSharedPreferences(name, mode);
            // The key file is always opened MODE_PRIVATE, whatever mode the values use.
            key = encryption ? loadKey(context.getSharedPreferences(name + ".key", Context.MODE_PRIVATE)) : null;
        }

        /**
         * The key is made at random on the first start and then read back.
         */
        public static SecretKey loadKey(SharedPreferences store) {
            String stored = store.getString("k", null);
            if (stored == null) {
                try {
                    KeyGenerator generator = KeyGenerator.getInstance("AES");
                    // A 256-bit key is 32 bytes, stored as 44 Base64 characters.
                    generator.init(256);
                    stored = Base64.encodeToString(generator.generateKey().getEncoded(), Base64.NO_WRAP);
                } catch (GeneralSecurityException e) {
                    throw new IllegalStateException(e);
                }
                // commit writes the key synchronously, so it is on disk before the first value is
                // encrypted with it.
                store.edit().putString("k", stored).commit();
            }
            return new SecretKeySpec(Base64.decode(stored, Base64.NO_WRAP), "AES");
        }
    }
}
