package server.model;

/**
 * Something the server creates, updates every tick and destroys.
 */
public interface GameObject {

	void init();

	void update();

	void destruct();
}
