/*
 * Loads a walkability grid for pathfinding from a binary file into static arrays and derives a
 * half-resolution copy of it. loadPathFile must run first, since addPadding and
 * generateHalfMapData both read mapData and the dimensions it sets. Each of loadPathFile and
 * generateHalfMapData also writes a PNG of its grid under cache for viewing.
 */
package server.model.world;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;

import javax.imageio.ImageIO;

public class PathFileLoader {
	
	/**
	 * Indexed [row][column]; true means walkable, which is a cell value of 0 in the file.
	 */
	public static boolean [][] mapData;
	private static int mapWidth, mapHeight;
	
	// The same map at half size
	
	public static boolean [][] halfMapData;
	public static int halfMapWidth, halfMapHeight;
	
	public static void loadPathFile(String mapFile) {
		File file = new File(mapFile);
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
		
		// ByteBuffer reads big-endian by default, so the file is two ints (width, then height)
		// followed by width*height cell ints in row order. A 4x3 map, for example, needs 8 + 48 =
		// 56 bytes, and a shorter file ends in BufferUnderflowException.
		mapWidth = byteBuffer.getInt();
		mapHeight = byteBuffer.getInt();
		
		mapData = new boolean[mapHeight][mapWidth];
		BufferedImage img = new BufferedImage(mapWidth, mapHeight, BufferedImage.TYPE_INT_RGB);
		File f = new File("cache/clipping.png");
		
		for (int i = 0; i < mapHeight; i++) {
			
			for (int j = 0; j < mapWidth; j++) {
				int val = byteBuffer.getInt();
				
				// In TYPE_INT_RGB, 255 sets only the blue channel, so walkable cells show blue and
				// blocked ones black.
				img.setRGB(j, i, val == 0 ? 255 : 0);
				
				mapData[i][j] = val == 0;
				
			}
			
		}
		
		try {
			ImageIO.write(img, "PNG", f);
		} catch(IOException e) {
			e.printStackTrace();
		}
	}
	
	// Blocks every inner tile that borders a blocked tile
	public static void addPadding() {
		// Checks read from this snapshot, so tiles blocked in this pass don't block their own
		// neighbours; without it, blocking would spread along rows and columns in one call.
		boolean [][] mapDataCopy = new boolean[mapHeight][mapWidth];
		
		for (int i = 0; i < mapHeight; i++) 
			for (int j = 0; j < mapWidth; j++)
				mapDataCopy[i][j] = mapData[i][j];
		
		for (int i = 0; i < mapHeight; i++) {
			for (int j = 0; j < mapWidth; j++) {
				// Edge tiles lack a neighbour on one side and keep their loaded value.
				if (i == 0 || i == mapHeight-1 || j == 0 || j == mapWidth-1)
					continue;
				
				if (!mapDataCopy[i-1][j] || !mapDataCopy[i+1][j] || !mapDataCopy[i][j-1] || !mapDataCopy[i][j+1]) {
					mapData[i][j] = false;
				}
			}
		}
	}
	
	public static void generateHalfMapData() {
		halfMapWidth = mapWidth / 2;
		halfMapHeight = mapHeight / 2;
		
		halfMapData = new boolean[halfMapHeight][halfMapWidth];
		
		for (int i = 0; i < halfMapHeight; i++) {
			for (int j = 0; j < halfMapWidth; j++) {
				
				int idx = j*2;
				int idy = i*2;
				
				// A half tile is walkable only if all four cells of its 2x2 block are; half tile
				// (1,1) covers rows and columns 2-3. With an odd width or height the last column
				// or row is dropped, as 5/2 = 2.
				halfMapData[i][j] = mapData[idy][idx] && mapData[idy+1][idx] && mapData[idy][idx+1] && mapData[idy+1][idx+1];
			}
		}
		
		BufferedImage img = new BufferedImage(halfMapWidth, halfMapHeight, BufferedImage.TYPE_INT_RGB);
		File f = new File("cache/clipping2.png");
		
		for (int i = 0; i < halfMapHeight; i++) {
			for (int j = 0; j < halfMapWidth; j++) {
				
				img.setRGB(j, i, halfMapData[i][j] ? 255 : 0);
				
			}
		}
		
		try {
			ImageIO.write(img, "PNG", f);
		} catch(IOException e) {
			e.printStackTrace();
		}
	}
}
