/*
 * Reads a text map resource into terrain and object grids and draws terrain tiles in a slanted
 * layout. The constructor reads the column count, the row count, the terrain grid and then the
 * object grid through readInt, so the file must keep that order. loadTiles must run before draw,
 * because draw indexes the tiles array. offsetX and offsetY shift the whole map on screen.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 地图：从资源文件读入地形和物件，并按斜视角画出地块。
 * 地图文件为文字：列数、行数，然后是各行的地形值，再是各行的物件值，以空白分隔。
 */
public class GameMap {

	public int columns;
	public int rows;
	public int[][] terrain; // [行][列]，小于 0 不能通行
	public int[][] objects; // [行][列]，1 为地产，大于 11 为建筑
	public int offsetX;
	public int offsetY;
	private Image[] tiles;

	public GameMap(String name) {
		try {
			InputStream in = getClass().getResourceAsStream("/" + name);
			columns = readInt(in);
			rows = readInt(in);
			terrain = readGrid(in);
			objects = readGrid(in);
			in.close();
		} catch (IOException e) {
			System.out.println("map load error " + e.toString());
		}
	}

	private int[][] readGrid(InputStream in) throws IOException {
		int[][] grid = new int[rows][columns];
		for (int j = 0; j < rows; j++) {
			for (int i = 0; i < columns; i++) {
				grid[j][i] = readInt(in);
			}
		}
		return grid;
	}

	private int readInt(InputStream in) throws IOException {
		int c = in.read();
		while (c == ' ' || c == '\t' || c == '\r' || c == '\n') {
			c = in.read();
		}
		// Takes an optional minus sign and then digits, stopping at the first non-digit. At end of
		// stream read gives -1, so a missing number reads as 0.
		boolean negative = c == '-';
		if (negative) {
			c = in.read();
		}
		int value = 0;
		while (c >= '0' && c <= '9') {
			value = value * 10 + (c - '0');
			c = in.read();
		}
		return negative ? -value : value;
	}

	/**
	 * 把横排的地块图切成 count 块
	 */
	public void loadTiles(String png, int count) {
		try {
			Image strip = Image.createImage(png);
			int w = strip.getWidth() / count;
			tiles = new Image[count];
			for (int i = 0; i < count; i++) {
				tiles[i] = Image.createImage(strip, i * w, 0, w, strip.getHeight(), 0);
			}
		} catch (IOException e) {
			System.out.println("tile load error " + e.toString());
		}
	}

	public void draw(Graphics g, int width, int height) {
		for (int j = 0; j < rows; j++) {
			for (int i = 0; i < columns; i++) {
				// For row 2 and column 1 this gives (16, 24) before the offsets are added.
				int x = 16 * j - 16 * i + offsetX;
				int y = 8 * j + 8 * i + offsetY;
				if (x > -32 && x < width && y > -16 && y < height) {
					// Negative terrain draws tile 0. Other values wrap modulo the tile count.
					int t = terrain[j][i] < 0 ? 0 : terrain[j][i] % tiles.length;
					g.drawImage(tiles[t], x, y, 0);
				}
			}
		}
	}
}
