package server.model;

/**
 * Anything with a place in the world: a player or an NPC.
 */
public abstract class GameEntity {

	public float x;
	public float y;
	public float z;
	public float rotationY;

	public int uuid;
	public int gameInstanceId;
}
