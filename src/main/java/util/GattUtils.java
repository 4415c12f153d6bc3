package util;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/*
* GATT look-ups over every service of a connection, and the AES encryption of the stored PIN.
*/
public final class GattUtils {

    // The app's fixed key text; encrypt/decrypt turn it into a 16-byte AES key
    private static final String APP_KEY = "com.dalreno.pin.key";

    // AES-GCM: a random 12-byte IV goes in front of the encrypted bytes
    private static final String TRANSFORMATION = "AES/GCM/NoPadding";
    private static final int IV_LENGTH = 12;

    /**
     * The characteristic with the uuid in any service of gatt, or null.
     */
    public static BluetoothGattCharacteristic findCharacteristic(BluetoothGatt gatt, String uuid) {
        UUID wanted = UUID.fromString(uuid);
        for (BluetoothGattService service : gatt.getServices()) {
            BluetoothGattCharacteristic characteristic = service.getCharacteristic(wanted);
            if (characteristic != null) {
                return characteristic;
            }
        }
        return null;
    }

    /**
     * All characteristics of all services of gatt, in service order.
     */
    public static ArrayList<BluetoothGattCharacteristic> getCharacteristics(BluetoothGatt gatt) {
        ArrayList<BluetoothGattCharacteristic> list = new ArrayList<>();
        for (BluetoothGattService service : gatt.getServices()) {
            list.addAll(service.getCharacteristics());
        }
        return list;
    }

    public static String getKey() {
        return APP_KEY;
    }

    /**
     * The text encrypted with the key, as Base64 (IV then encrypted bytes).
     */
    public static String encrypt(String text, String key) throws Exception {
        byte[] iv = new byte[IV_LENGTH];
        new SecureRandom().nextBytes(iv);
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.ENCRYPT_MODE, secretKey(key), new GCMParameterSpec(128, iv));
        byte[] encrypted = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
        byte[] out = new byte[iv.length + encrypted.length];
        System.arraycopy(iv, 0, out, 0, iv.length);
        System.arraycopy(encrypted, 0, out, iv.length, encrypted.length);
        return Base64.encodeToString(out, Base64.NO_WRAP);
    }

    /**
     * Reverses encrypt with the app key; null and "" come back unchanged.
     */
    public static String decrypt(String text) throws Exception {
        if (text == null || text.length() == 0) {
            return text;
        }
        byte[] in = Base64.decode(text, Base64.NO_WRAP);
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.DECRYPT_MODE, secretKey(getKey()), new GCMParameterSpec(128, in, 0, IV_LENGTH));
        byte[] plain = cipher.doFinal(in, IV_LENGTH, in.length - IV_LENGTH);
        return new String(plain, StandardCharsets.UTF_8);
    }

    // The first 16 bytes of the key text's SHA-256
    private static SecretKeySpec secretKey(String key) throws Exception {
        byte[] hash = MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8));
        return new SecretKeySpec(Arrays.copyOf(hash, 16), "AES");
    }
}
