package unnamed;

/** The phone form's "获取验证码" button (kind 0: from a button factory, 1: the default button). */
public final class SendCodeListener implements ResultReceiver {
    public final PhoneLoginView view;
    public final int kind;

    public SendCodeListener(PhoneLoginView view, int kind) {
        this.view = view;
        this.kind = kind;
    }

    @Override
    public Object call() {
        view.requestCode();
        return UnitValue.INSTANCE;
    }
}
