/*
 * Holds the game world as a singleton. init loads the pathfinding grids and a height map from
 * cache files, after which the instance answers clipping queries per game instance and height
 * queries per tile. Clipping is read from and written to each GameInstance's own mapData, not the
 * static grids in PathFileLoader.
 */
package server.model.world;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;

import server.Server;
import server.model.GameObject;
import server.model.content.gamemode.GameInstance;
import server.model.content.gamemode.GameInstanceManager;

public class World implements GameObject {

	/* spawn coordinates in the game world */
	public static final int[] NORTH_BEACH_SPAWN = {306, 689};
	public static final int[] SOUTH_BEACH_SPAWN = {645, 719};

	/* singleton */

	public static World getInstance() {
		return instance;
	}

	private static World instance = new World();

	@Override
	public void init() {
		Server.logger.info("Loading Game world");
		PathFileLoader.loadPathFile("cache/.astar");
		// The half map is built before addPadding runs, so it reflects the unpadded grid while
		// mapData ends up padded.
		PathFileLoader.generateHalfMapData();
		PathFileLoader.addPadding();
		Server.logger.info("Pathfinding Map Data Loaded.");
		loadHeightMapFile();
	}

	@Override
	public void update() {

	}

	@Override
	public void destruct() {

	}
	

	public World() {
		instance = this;
	}
	
	public void setClipping(int instanceId, int x, int y, boolean val) {
		GameInstance g = GameInstanceManager.getInstance(instanceId);
		
		if(g != null) {
			
			// Writes outside 0-999 on either axis, or for an unknown instance id, are dropped
			// silently.
			if(x < 0 || x >= 1000)
				return;
			if(y < 0 || y >= 1000)
				return;
		
			g.mapData[y][x] = val;
		}
	}
	
	public boolean getClipping(int instanceId, int x, int y) {
		GameInstance g = GameInstanceManager.getInstance(instanceId);
		
		if(g != null) {
			
			// Out-of-range coordinates and unknown instances both read as false, the same as a
			// blocked tile.
			if(x < 0 || x >= 1000)
				return false;
			if(y < 0 || y >= 1000)
				return false;
		
			return g.mapData[y][x];
		}
		
		return false;
	}
	
	private float[] heightData;
	
	public void loadHeightMapFile() {
		
		File file = new File("cache/.heightmap");
		int size = (int)file.length();
		byte [] contents = new byte[size];
		
		try {
			
			FileInputStream in = new FileInputStream(file);
			in.read(contents);
			in.close();
			
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		
		ByteBuffer byteBuffer = ByteBuffer.wrap(contents);
		
		int mapWidth = byteBuffer.getInt();
		int mapHeight = byteBuffer.getInt();
		
		heightData = new float[mapWidth * mapHeight];
		
		for(int i = 0; i < mapWidth * mapHeight; i++) {
			// Heights are stored as int hundredths, so 1234 becomes 12.34.
			heightData[i] = byteBuffer.getInt() / 100.0f;
		}
	}
	
	public float getHeight(int x, int y) {
		// -1 means no data: either loadHeightMapFile has not run or the tile is off the 1000x1000
		// range.
		if(heightData == null)
			return -1.0f;
		
		if(x < 0 || y < 0)
			return -1.0f;
		
		if(x >= 1000 || y >= 1000)
			return -1.0f;
		
		// Row-major with a fixed stride of 1000, so (3, 2) reads index 2003.
		return heightData[y * 1000 + x];
	}

}
