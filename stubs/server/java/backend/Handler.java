package backend;

/** Answers one request. Runs while holding {@link Store#LOCK}, so it may read and change the store freely. */
public interface Handler {
	Reply handle(Req req) throws Exception;
}
