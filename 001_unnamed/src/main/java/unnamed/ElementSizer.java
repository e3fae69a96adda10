/*
 * Gives an element's size as an int: kinds 0 and 1 read a PagingState's size field, and any other
 * kind takes a byte array's length.
 */
package unnamed;

import java.util.function.ToIntFunction;

public final class ElementSizer implements ToIntFunction {
    public final int kind;

    public ElementSizer(int i) {
        this.kind = i;
    }

    @Override
    public final int applyAsInt(Object obj) {
        switch (this.kind) {
            case 0:
                return ((PagingState) obj).size;
            case 1:
                return ((PagingState) obj).size;
            default:
                return ((byte[]) obj).length;
        }
    }
}
