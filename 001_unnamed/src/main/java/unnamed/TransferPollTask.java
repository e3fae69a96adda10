package unnamed;

import android.os.SystemClock;

import com.cyvevel.autodpi.DpiTransferActivity;

/**
 * One poll of the upload transfer, posted by schedulePoll: past the QR code's deadline the transfer
 * ends; otherwise the poll runs on the executor (UiTask 3) and its result comes back through
 * TaskRunnable 8, which schedules the next one.
 */
public final class TransferPollTask implements Runnable {
    public final DpiTransferActivity activity;

    public TransferPollTask(DpiTransferActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        DpiTransferActivity a = activity;
        if (a.transferId == null || a.requestPending) {
            return;
        }
        if (SystemClock.elapsedRealtime() >= a.qrExpiresAt) {
            a.transferId = null;
            a.statusView.setText("二维码已过期，请刷新二维码");
            return;
        }
        a.requestPending = true;
        a.executor.execute(new UiTask(a, a.transferId, 3));
    }
}
