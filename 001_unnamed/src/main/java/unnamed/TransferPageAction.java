package unnamed;

import com.cyvevel.autodpi.DpiTransferActivity;

/**
 * Kind 0 opens the upload page unless a transfer request is pending. Any other kind closes the
 * activity. Both return the shared unit value.
 */
public final class TransferPageAction implements ResultReceiver {
    public final int kind;
    public final DpiTransferActivity activity;

    public TransferPageAction(DpiTransferActivity dpiTransferActivity, int kind) {
        this.kind = kind;
        this.activity = dpiTransferActivity;
    }

    @Override
    public final Object call() {
        int kind = this.kind;
        UnitValue unit2 = UnitValue.INSTANCE;
        DpiTransferActivity dpiTransferActivity = this.activity;
        switch (kind) {
            case 0:
                if (!dpiTransferActivity.requestPending) {
                    dpiTransferActivity.showUploadPage();
                }
                return unit2;
            default:
                dpiTransferActivity.finish();
                return unit2;
        }
    }
}
