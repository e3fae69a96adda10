package unnamed;

/**
 * Takes one AuthInputHandler and acts on what it carries.
 */
public interface InputConsumer {
    void execute(AuthInputHandler input);
}
