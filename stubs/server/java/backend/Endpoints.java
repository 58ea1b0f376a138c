package backend;

/**
 * One area of the replacement backend (accounts, images, lists of one kind...). Every class of
 * package backend that implements this and has a public no-argument constructor is found by
 * {@link Router#discover()} when the server starts, and registers its handlers there. A job that
 * needs new calls adds a new class; no central list is edited.
 */
public interface Endpoints {
	void register(Router router);
}
