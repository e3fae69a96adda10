/*
 * Runnable with two jobs chosen by the constructor. Kind 0 pulls data from a ChunkSupplier until
 * it returns null. For each piece it feeds a 5-byte header and the data bytes into an ApiClient
 * built over one MessageDigest per PacketBuffer, then writes each digest's output into that
 * PacketBuffer's buffer at a slot set by the data's index. Kind 1 is a one-second countdown tick.
 * While the dialog is showing it decrements a Counter, shows the remaining seconds on a button and
 * reposts itself, and at zero it re-enables the button.
 */
package unnamed;

import android.app.AlertDialog;
import android.os.Handler;
import android.widget.Button;
import android.widget.TextView;

import java.io.IOException;
import java.io.Serializable;
import java.nio.ByteBuffer;
import java.security.DigestException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;

public final class DigestChunkTask implements Runnable {
   /**
    * 0 selects chunk digesting and 1 selects the countdown tick.
    */
   public final int kind;
   public final Object owner;
   public final Serializable first;
   public final Serializable second;
   public final Object third;

   public DigestChunkTask(SessionStore response, Counter remainingSeconds, PatternHolder send, Handler handler) {
      this.kind = 1;
      this.owner = response;
      this.first = remainingSeconds;
      this.second = send;
      this.third = handler;
   }

   /**
    * Creates one MessageDigest per chunk in the same order, so index i in second pairs with
    * chunks.get(i). An unknown algorithm becomes a RuntimeException.
    */
   public DigestChunkTask(ChunkSupplier chunkSupplier, ArrayList chunks) {
      this.kind = 0;
      this.owner = chunkSupplier;
      this.first = chunks;
      this.second = new ArrayList<>(chunks.size());
      int i = 0;

      for (int count = chunks.size(); i < count; i++) {
         PacketBuffer chunk = (PacketBuffer)chunks.get(i);

         try {
            ((ArrayList<MessageDigest>)this.second).add(MessageDigest.getInstance(chunk.source.algorithm));
         } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
         }
      }

      MessageDigest[] digests = ((ArrayList<MessageDigest>)this.second).toArray(new MessageDigest[0]);
      this.third = new ApiClient(3, digests);
   }

   @Override
   public final void run() {
      switch (this.kind) {
         case 0: {
            ArrayList chunks = (ArrayList)this.first;
            ApiClient digest = (ApiClient)this.third;
            ChunkSupplier supplier = (ChunkSupplier)this.owner;
            // 5-byte header: marker byte followed by the chunk length
            byte[] tmpBuf = new byte[5];
            tmpBuf[0] = -91;

            try {
               ViewFactory data;

               for (data = supplier.get(); data != null; data = supplier.get()) {
                  int dataSize = data.accentColor;
                  // Data larger than 1,048,576 bytes is rejected before anything is hashed.
                  if (dataSize > 1048576L) {
                     throw new RuntimeException("Chunk size greater than expected: " + dataSize);
                  }

                  // The same header array is reused, and its length bytes are overwritten for each
                  // piece.
                  AppUtils.writeLength(dataSize, tmpBuf);
                  digest.update(tmpBuf, 0, tmpBuf.length);
                  ByteBuffer src = (ByteBuffer)data.context;
                  digest.update(src);

                  for (int i = 0; i < chunks.size(); i++) {
                     PacketBuffer chunk = (PacketBuffer)chunks.get(i);
                     MessageDigest subDigest = (MessageDigest)((ArrayList)this.second).get(i);
                     byte[] dst = chunk.buffer;
                     int size = chunk.size;
                     // Example: with a size of 32 and an index of 2, output goes to 5 + 64 = 69,
                     // so the first 5 bytes of the buffer are skipped.
                     int offset = 5 + data.textColor * size;
                     // MessageDigest.digest with an output buffer finishes and resets the digest,
                     // so the next piece starts from a fresh state.
                     int written = subDigest.digest(dst, offset, size);
                     // Any byte count other than size aborts the task.
                     if (written != size) {
                        throw new RuntimeException("Unexpected output size of " + chunk.source + " digest: " + written);
                     }
                  }
               }

               return;
            } catch (DigestException | IOException e) {
               throw new RuntimeException(e);
            }
         }
         default: {
            PatternHolder send = (PatternHolder)this.second;
            // Once the dialog is no longer showing, nothing is reposted and the countdown stops.
            if (!((AlertDialog)((SessionStore)this.owner).holder).isShowing()) {
               return;
            }

            Counter remainingSeconds = (Counter)this.first;
            int remaining = remainingSeconds.value;
            Object sendButton = send.value;
            // At zero the button is re-enabled and relabelled, and with no repost the countdown
            // ends.
            if (remaining <= 0) {
               if (sendButton == null) {
                  // throwUninitialized is followed by throw null, so a missing button always ends
                  // in an exception.
                  AppUtils.throwUninitialized("send");
                  throw null;
               }

               ((Button)sendButton).setEnabled(true);
               if (send.value == null) {
                  AppUtils.throwUninitialized("send");
                  throw null;
               }

               ((Button)send.value).setText("重新发送");
            } else {
               if (sendButton == null) {
                  AppUtils.throwUninitialized("send");
                  throw null;
               }

               TextView b = (Button)sendButton;
               // Example: starting from 3, this tick shows "3 秒", stores 2 and reposts after 1000
               // ms. Later ticks show 2 and then 1, and the next tick re-enables the button.
               remainingSeconds.value = remaining - 1;
               b.setText(remaining + " 秒");
               ((Handler)this.third).postDelayed(this, 1000L);
            }

            return;
         }
      }
   }
}
