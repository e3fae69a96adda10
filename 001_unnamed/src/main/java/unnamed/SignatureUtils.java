/*
 * Static helpers for identifying packages. They cover a salted, truncated SHA-256 of a string, the
 * SHA-256 of a package's single signing certificate, a lookup by package name that turns any error
 * into null, and a syntax check for package names.
 */
package unnamed;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.os.Build;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.regex.Pattern;

public abstract class SignatureUtils {
   public static final PatternHolder PACKAGE_NAME_PATTERN = new PatternHolder("[A-Za-z_][A-Za-z0-9_]*(\\.[A-Za-z_][A-Za-z0-9_]*)*");

   /**
    * The salt is prepended rather than hashed: the result is the salt followed by the first 24
    * characters of the joined digest of value's UTF-8 bytes.
    */
   public static String saltedHash(String salt, String value) {
      try {
         MessageDigest digest = MessageDigest.getInstance("SHA-256");
         byte[] rawHash = digest.digest(value.getBytes(java.nio.charset.StandardCharsets.UTF_8));
         String fullHash = ByteArrays.joinToString(rawHash, new ArchiveMapper(1));
         String truncated = StringUtils.take(fullHash, 24);
         return salt.concat(truncated);
      } catch (Throwable thrown) {
         // Any exception is rethrown unchanged instead of being wrapped.
         throw sneakyThrow(thrown);
      }
   }

   public static String signatureHash(PackageInfo pkg) throws IOException, NoSuchAlgorithmException {
      Signature[] signers;
      // API 28 and later read the content signers from signingInfo, and older versions read
      // signatures.
      if (Build.VERSION.SDK_INT >= 28) {
         SigningInfo signingInfo = pkg.signingInfo;
         if (signingInfo != null) {
            signers = signingInfo.getApkContentsSigners();
         } else {
            signers = null;
         }
      } else {
         signers = pkg.signatures;
      }

      if (signers != null) {
         // Only packages signed by exactly one signer are hashed
         Signature signature;
         if (signers.length == 1) {
            signature = signers[0];
         } else {
            signature = null;
         }

         // No signing info, zero signers or several signers all lead to null.
         if (signature != null) {
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(signature.toByteArray());
            return ByteArrays.joinToString(hash, new ArchiveMapper(1));
         }
      }

      return null;
   }

   public static String packageSignatureHash(PackageManager packageManager, String packageName) {
      packageManager.getClass();
      packageName.getClass();
      Object obj;

      try {
         // The flag is chosen by API level so the fetched PackageInfo fills the field that
         // signatureHash reads.
         PackageInfo pkg = packageManager.getPackageInfo(packageName, Build.VERSION.SDK_INT >= 28 ? 134217728 : 64);
         obj = signatureHash(pkg);
      } catch (Throwable e) {
         obj = new Failure(e);
      }

      return (String)(obj instanceof Failure ? null : obj);
   }

   public static boolean isValidPackageName(String packageName) {
      // The length is checked before the regex. Dot-separated identifiers such as "a.b_c" pass,
      // while "1a" and "a..b" fail.
      return packageName.length() <= 255 && ((Pattern)PACKAGE_NAME_PATTERN.value).matcher(packageName).matches();
   }

   // Rethrows a checked exception without declaring it
   @SuppressWarnings("unchecked")
   private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
      throw (T)thrown;
   }
}
