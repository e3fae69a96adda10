/*
 * One Comparator whose behaviour is picked by kind. Kind 0 orders byte arrays as unsigned bytes,
 * then by length. Kind 1 orders Pairs by their Character first. Kind 2 orders CacheIndexFiles by
 * timestamp, and kind 3 orders AlgorithmKind ordinals 0 and 1. Kind 4 orders DpiApp labels and any
 * other kind orders DpiRule labels, with null labels first in both cases. Arguments must match the
 * kind or the casts throw.
 */
package unnamed;

import java.util.Comparator;

public final class ComparatorKind implements Comparator {
   public static final ComparatorKind BYTES_ORDER = new ComparatorKind(0);
   public final int kind;

   public ComparatorKind(int kind) {
      this.kind = kind;
   }

   @Override
   public final int compare(Object a, Object b) {
      // The -1 default is the answer for a null left label against a non-null right label in the
      // two label cases.
      int result = -1;
      switch (this.kind) {
         case 0:
            byte[] leftBytes = (byte[])a;
            byte[] rightBytes = (byte[])b;
            int minLength = Math.min(leftBytes.length, rightBytes.length);

            for (int i = 0; i < minLength; i++) {
               // Masking with 255 compares bytes as unsigned: -128 (0x80) against 1 gives 128 - 1
               // = 127, so 0x80 sorts after 0x01.
               int diff = (leftBytes[i] & 255) - (rightBytes[i] & 255);
               if (diff != 0) {
                  return diff;
               }
            }

            // When one array is a prefix of the other, the shorter sorts first: [1,2] against
            // [1,2,3] gives -1.
            return leftBytes.length - rightBytes.length;
         case 1:
            Pair leftPair = (Pair)a;
            Pair rightPair = (Pair)b;
            // Returns the char difference, so 'b' against 'a' gives 1.
            return ((Character)leftPair.first).charValue() - ((Character)rightPair.first).charValue();
         case 2:
            CacheIndexFile leftTimed = (CacheIndexFile)a;
            CacheIndexFile rightTimed = (CacheIndexFile)b;
            long leftTime = leftTimed.timestamp;
            long rightTime = rightTimed.timestamp;
            int order;
            // Comparing explicitly avoids narrowing a long difference to int, which could flip the
            // sign.
            if (leftTime > rightTime) {
               order = 1;
            } else if (leftTime == rightTime) {
               order = 0;
            } else {
               order = -1;
            }

            return order;
         case 3:
            AlgorithmKind leftAlgorithm = (AlgorithmKind)a;
            AlgorithmKind rightAlgorithm = (AlgorithmKind)b;
            // Ordinal 0 sorts before ordinal 1 and equal ordinals give 0. Any other ordinal on
            // either side is passed to ErrorThrower.throwRuntime.
            switch (leftAlgorithm.ordinal()) {
               case 0:
                  switch (rightAlgorithm.ordinal()) {
                     case 0:
                        break;
                     case 1:
                        return -1;
                     default:
                        ErrorThrower.throwRuntime("Unsupported algorithm: ", rightAlgorithm);
                        break;
                  }
                  break;
               case 1:
                  switch (rightAlgorithm.ordinal()) {
                     case 0:
                        return 1;
                     case 1:
                        break;
                     default:
                        ErrorThrower.throwRuntime("Unsupported algorithm: ", rightAlgorithm);
                        break;
                  }
                  break;
               default:
                  ErrorThrower.throwRuntime("Unsupported algorithm: ", leftAlgorithm);
            }

            return 0;
         case 4:
            String leftLabel = ((DpiApp)a).label;
            String rightLabel = ((DpiApp)b).label;
            // Null labels sort first: a null against "a" stays -1, "a" against a null gives 1, and
            // two nulls give 0.
            if (leftLabel == null) {
               if (rightLabel == null) {
                  result = 0;
               }
            } else if (rightLabel == null) {
               result = 1;
            } else {
               result = leftLabel.compareTo(rightLabel);
            }

            return result;
         default:
            // Uses the same null-first label ordering as kind 4, here for DpiRule.
            String leftName = ((DpiRule)a).label;
            String rightName = ((DpiRule)b).label;
            if (leftName == null) {
               if (rightName == null) {
                  result = 0;
               }
            } else if (rightName == null) {
               result = 1;
            } else {
               result = leftName.compareTo(rightName);
            }

            return result;
      }
   }
}
