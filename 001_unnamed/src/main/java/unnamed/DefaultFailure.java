/*
 * A BaseTask subclass that adds no behaviour of its own.
 */
package unnamed;

public final class DefaultFailure extends BaseTask {
   public DefaultFailure() {
      super();
   }
}
