package mc.bluewave.cmap.tools.securestore;

import android.app.Application;
import android.content.SharedPreferences;
import android.util.Base64;
import android.util.Log;

import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * SharedPreferences whose keys and values are stored AES-encrypted (Base64 of IV + ciphertext)
 * in a plain preferences file. The AES key is derived from the secret. Keys use an IV derived
 * from the key name, so the same name always maps to the same entry; values use a random IV and
 * are stored as strings. Without encryption or a secret, every call goes to the plain file.
 */
public class SecurePreferences implements SharedPreferences {

    private static final String TAG = "SecurePreferences";
    private static final Charset UTF8 = Charset.forName("UTF-8");

    private final SharedPreferences prefs;
    private final boolean encryptionEnabled;
    private SecretKeySpec aesKey;
    private SecretKeySpec macKey;
    private final Map<OnSharedPreferenceChangeListener, OnSharedPreferenceChangeListener> listeners = new HashMap<>();

    public SecurePreferences(Application application, SharedPreferences prefs, boolean encryptionEnabled) {
        this.prefs = prefs;
        this.encryptionEnabled = encryptionEnabled;
    }

    public void setSecret(String secret) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] keyBytes = digest.digest(secret.getBytes(UTF8));
            aesKey = new SecretKeySpec(keyBytes, "AES");
            macKey = new SecretKeySpec(digest.digest(keyBytes), "HmacSHA256");
        } catch (GeneralSecurityException e) {
            Log.e(TAG, "Cannot derive key", e);
        }
    }

    private boolean encrypting() {
        return encryptionEnabled && aesKey != null;
    }

    private String encrypt(String plain, boolean fixedIv) {
        try {
            byte[] data = plain.getBytes(UTF8);
            byte[] iv = new byte[16];
            if (fixedIv) {
                Mac mac = Mac.getInstance("HmacSHA256");
                mac.init(macKey);
                iv = Arrays.copyOf(mac.doFinal(data), 16);
            } else {
                new SecureRandom().nextBytes(iv);
            }
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, aesKey, new IvParameterSpec(iv));
            byte[] encrypted = cipher.doFinal(data);
            byte[] out = Arrays.copyOf(iv, iv.length + encrypted.length);
            System.arraycopy(encrypted, 0, out, iv.length, encrypted.length);
            return Base64.encodeToString(out, Base64.NO_WRAP);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("Encryption failed", e);
        }
    }

    /**
     * Null when the text is not something this key encrypted.
     */
    private String decrypt(String text) {
        if (text == null) {
            return null;
        }
        try {
            byte[] in = Base64.decode(text, Base64.NO_WRAP);
            if (in.length <= 16) {
                return null;
            }
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, aesKey, new IvParameterSpec(in, 0, 16));
            return new String(cipher.doFinal(in, 16, in.length - 16), UTF8);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            return null;
        }
    }

    private String key(String key) {
        return encrypt(key, true);
    }

    private String read(String key) {
        return decrypt(prefs.getString(key(key), null));
    }

    @Override
    public Map<String, ?> getAll() {
        if (!encrypting()) {
            return prefs.getAll();
        }
        Map<String, Object> all = new HashMap<>();
        for (Map.Entry<String, ?> entry : prefs.getAll().entrySet()) {
            String key = decrypt(entry.getKey());
            if (key == null) {
                continue;
            }
            if (entry.getValue() instanceof Set) {
                all.put(key, decryptSet((Set<?>) entry.getValue()));
            } else if (entry.getValue() instanceof String) {
                all.put(key, decrypt((String) entry.getValue()));
            }
        }
        return all;
    }

    @Override
    public String getString(String key, String defValue) {
        if (!encrypting()) {
            return prefs.getString(key, defValue);
        }
        String value = read(key);
        return value != null ? value : defValue;
    }

    @Override
    public Set<String> getStringSet(String key, Set<String> defValues) {
        if (!encrypting()) {
            return prefs.getStringSet(key, defValues);
        }
        Set<String> values = prefs.getStringSet(key(key), null);
        return values != null ? decryptSet(values) : defValues;
    }

    private Set<String> decryptSet(Set<?> values) {
        Set<String> plain = new HashSet<>();
        for (Object value : values) {
            String text = decrypt(String.valueOf(value));
            if (text != null) {
                plain.add(text);
            }
        }
        return plain;
    }

    @Override
    public int getInt(String key, int defValue) {
        if (!encrypting()) {
            return prefs.getInt(key, defValue);
        }
        try {
            String value = read(key);
            return value != null ? Integer.parseInt(value) : defValue;
        } catch (NumberFormatException e) {
            return defValue;
        }
    }

    @Override
    public long getLong(String key, long defValue) {
        if (!encrypting()) {
            return prefs.getLong(key, defValue);
        }
        try {
            String value = read(key);
            return value != null ? Long.parseLong(value) : defValue;
        } catch (NumberFormatException e) {
            return defValue;
        }
    }

    @Override
    public float getFloat(String key, float defValue) {
        if (!encrypting()) {
            return prefs.getFloat(key, defValue);
        }
        try {
            String value = read(key);
            return value != null ? Float.parseFloat(value) : defValue;
        } catch (NumberFormatException e) {
            return defValue;
        }
    }

    @Override
    public boolean getBoolean(String key, boolean defValue) {
        if (!encrypting()) {
            return prefs.getBoolean(key, defValue);
        }
        String value = read(key);
        return value != null ? Boolean.parseBoolean(value) : defValue;
    }

    @Override
    public boolean contains(String key) {
        return prefs.contains(encrypting() ? key(key) : key);
    }

    @Override
    public Editor edit() {
        return encrypting() ? new SecureEditor(prefs.edit()) : prefs.edit();
    }

    /**
     * The listener gets this object and the plain key name.
     */
    @Override
    public void registerOnSharedPreferenceChangeListener(final OnSharedPreferenceChangeListener listener) {
        if (!encrypting()) {
            prefs.registerOnSharedPreferenceChangeListener(listener);
            return;
        }
        synchronized (listeners) {
            if (listeners.containsKey(listener)) {
                return;
            }
        }
        OnSharedPreferenceChangeListener wrapper = new OnSharedPreferenceChangeListener() {
            @Override
            public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
                String plainKey = decrypt(key);
                if (plainKey != null) {
                    listener.onSharedPreferenceChanged(SecurePreferences.this, plainKey);
                }
            }
        };
        synchronized (listeners) {
            listeners.put(listener, wrapper);
        }
        prefs.registerOnSharedPreferenceChangeListener(wrapper);
    }

    @Override
    public void unregisterOnSharedPreferenceChangeListener(OnSharedPreferenceChangeListener listener) {
        OnSharedPreferenceChangeListener wrapper;
        synchronized (listeners) {
            wrapper = listeners.remove(listener);
        }
        prefs.unregisterOnSharedPreferenceChangeListener(wrapper != null ? wrapper : listener);
    }

    private class SecureEditor implements Editor {
        private final Editor editor;

        SecureEditor(Editor editor) {
            this.editor = editor;
        }

        private Editor put(String key, String value) {
            if (value == null) {
                editor.remove(key(key));
            } else {
                editor.putString(key(key), encrypt(value, false));
            }
            return this;
        }

        @Override
        public Editor putString(String key, String value) {
            return put(key, value);
        }

        @Override
        public Editor putStringSet(String key, Set<String> values) {
            if (values == null) {
                editor.remove(key(key));
            } else {
                Set<String> encrypted = new HashSet<>();
                for (String value : values) {
                    encrypted.add(encrypt(String.valueOf(value), false));
                }
                editor.putStringSet(key(key), encrypted);
            }
            return this;
        }

        @Override
        public Editor putInt(String key, int value) {
            return put(key, Integer.toString(value));
        }

        @Override
        public Editor putLong(String key, long value) {
            return put(key, Long.toString(value));
        }

        @Override
        public Editor putFloat(String key, float value) {
            return put(key, Float.toString(value));
        }

        @Override
        public Editor putBoolean(String key, boolean value) {
            return put(key, Boolean.toString(value));
        }

        @Override
        public Editor remove(String key) {
            editor.remove(key(key));
            return this;
        }

        @Override
        public Editor clear() {
            editor.clear();
            return this;
        }

        @Override
        public boolean commit() {
            return editor.commit();
        }

        @Override
        public void apply() {
            editor.apply();
        }
    }
}
