/*
 * Lists the four auth screens: home, password, register and QR.
 */
package unnamed;

public enum AuthScreen {
    HOME,
    PASSWORD,
    REGISTER,
    QR
}
