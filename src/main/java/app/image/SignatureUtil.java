package app.image;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;

import java.security.MessageDigest;
import java.util.Locale;

/**
 * Static helpers only; the class is abstract and has no instance members.
 */
public abstract class SignatureUtil {


    /**
     * Hashes the first signing certificate with SHA-1 and builds an uppercase, colon-separated hex
     * string. Any failure is printed and swallowed, so the Build fields below are still read.
     */
    public static void logSignature(Context context) {
        try {
            Signature[] signatures = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES).signatures;
            MessageDigest md = MessageDigest.getInstance("SHA1");
            byte[] publicKey = md.digest(signatures[0].toByteArray());
            StringBuilder hexString = new StringBuilder();
            for (byte aPublicKey : publicKey) {
                // Masking with 0xFF keeps the byte unsigned: byte -1 gives "FF", not "FFFFFFFF".
                String appendString = Integer.toHexString(0xFF & aPublicKey)
                        .toUpperCase(Locale.US);
                // toHexString drops leading zeros, so 0x0A comes back as "A" and is padded to
                // "0A".
                if (appendString.length() == 1)
                    hexString.append("0");
                hexString.append(appendString);
                hexString.append(":");
            }
            String result = hexString.toString();
            result.substring(0, result.length() - 1);
        } catch (Exception e) {
            e.printStackTrace();
        }
        String fingerprint = Build.FINGERPRINT;
        String brand = Build.BRAND;
        String model = Build.MODEL;
        String release = Build.VERSION.RELEASE;
    }


}
