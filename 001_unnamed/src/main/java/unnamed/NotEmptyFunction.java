/*
 * Function object, shared as IS_NOT_EMPTY, that maps a String to Boolean true when it has at least
 * one character.
 */
package unnamed;

public final class NotEmptyFunction extends FunctionReference implements Transformer {
    public static final NotEmptyFunction IS_NOT_EMPTY = new NotEmptyFunction("isNotEmpty", "isNotEmpty(Ljava/lang/CharSequence;)Z");

    @Override // Transformer
    public final Object transform(Object obj) {
        // The input is cast to String, so any other type throws ClassCastException.
        return Boolean.valueOf(((String) obj).length() > 0);
    }

    public NotEmptyFunction(String name, String signature) {
        super(name, signature);
    }
}
