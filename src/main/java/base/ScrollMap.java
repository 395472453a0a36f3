/*
 * Draws a scrolling tile map into an off-screen buffer sized for a 128x160 view plus margins, with
 * background images behind the tiles. The constructor builds the buffer and a tiled background;
 * load then sets the grid size, the tile sheet and the TiledLayers and copies the level bytes into
 * cells, and it must run before paint. On each paint, scrollTo finds the top-left cell. When that
 * cell changes, it refills the visible window from cells and then either redraws everything or
 * shifts the buffer and repaints the newly exposed column or row. The buffer and the edge layers
 * are static, so all instances share them.
 */
package base;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.TiledLayer;

public final class ScrollMap {

	private int cellHeight;
	private int cellWidth;
	private int rows;
	private int columns;
	/**
	 * Indexed [column][row] and filled from row-major level bytes.
	 */
	private int[][] cells;
	/**
	 * Created only by the first instance, so later instances keep the first plusX and plusY.
	 */
	private static Image buffer;
	private static Graphics bufferGraphics;
	private Graphics backgroundGraphics;
	private Image tileSheet;
	private Image bgImage;
	private Image bgImageAlt;
	private Image bgTile;
	public TiledLayer map;
	private static TiledLayer colLayer;
	private static Image colImage;
	private static Graphics colGraphics;
	private static TiledLayer rowLayer;
	private static Image rowImage;
	private static Graphics rowGraphics;
	public int backgroundColor = 0x463057;
	private boolean wrap;
	/**
	 * No tileIndexAt result equals -10, so the first paint always rebuilds the window.
	 */
	private int lastCell = -10;
	/**
	 * Starts true so the first rebuild takes the full redraw path.
	 */
	private boolean dirty = true;

	public ScrollMap(int plusX, int plusY) {
		if (buffer == null) {
			buffer = Image.createImage(128 + (plusX * 2), 160 + (plusY * 2));
			bufferGraphics = buffer.getGraphics();
			bufferGraphics.setColor(backgroundColor);
		}
		if (bgImage == null) {
			try {
				bgImage = Image.createImage("/res/img/bg.png");
			} catch (Exception e) {
				bgImage = Image.createImage(1, 1);
			}
		}
		if (bgImageAlt == null) {
			try {
				bgImageAlt = Image.createImage("/res/img/bg2.png");
			} catch (Exception e) {
				bgImageAlt = Image.createImage(1, 1);
			}
		}
		bgTile = Image.createImage(128 + (plusX * 2), 160 + (plusY * 2));
		backgroundGraphics = bgTile.getGraphics();
		int px, py;
		// The loops step by plusX and plusY, so both must be positive. For example, plusX 16 on a
		// width of 160 draws at x = 0, 16 and so on up to 160.
		for (px = 0; px < (bgTile.getWidth() + 1); px += plusX) {
			for (py = 0; py < (bgTile.getHeight() + 1); py += plusY) {
				backgroundGraphics.drawImage(bgImageAlt, px, py, Graphics.TOP | Graphics.LEFT);
			}
		}
	}

	public final void load(int cols, int rows, String sheetName, int cellWidth, int cellHeight, byte[] data, boolean wrap) {
		this.rows = rows;
		this.columns = cols;
		this.cellWidth = cellWidth;
		this.cellHeight = cellHeight;
		this.wrap = wrap;
		try {
			tileSheet = Image.createImage(sheetName);
			// The window is two cells larger than the view in each direction. With 16-pixel cells
			// that gives 10 columns and 12 rows, so a view offset by part of a cell is still
			// covered.
			int tilesHoriz = (128 / cellWidth) + 2;
			int tilesVert = (160 / cellHeight) + 2;
			map = new TiledLayer(tilesHoriz, tilesVert, tileSheet, cellWidth, cellHeight);
			// One-column and one-row layers used to repaint only the edge exposed by a scroll.
			colLayer = new TiledLayer(1, tilesVert, tileSheet, cellWidth, cellHeight);
			colImage = Image.createImage(cellWidth, colLayer.getHeight());
			colGraphics = colImage.getGraphics();
			colGraphics.setColor(backgroundColor);
			rowLayer = new TiledLayer(tilesHoriz, 1, tileSheet, cellWidth, cellHeight);
			rowImage = Image.createImage(rowLayer.getWidth(), cellHeight);
			rowGraphics = rowImage.getGraphics();
			rowGraphics.setColor(backgroundColor);

			fillCells(data, cols, rows);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public final int getRows() {
		return rows;
	}

	public final int getColumns() {
		return columns;
	}

	public final int getCellWidth() {
		return cellWidth;
	}

	public final int getCellHeight() {
		return cellHeight;
	}

	private int cellAt(int column, int row) {
		return cells[column][row];
	}

	private void setCellValue(int column, int row, int value) {
		cells[column][row] = value;
	}

	private void fillCells(byte[] cellData, int cols, int rows) {
		cells = new int[cols][rows];
		for (int y = 0; y < rows; y++) {
			for (int x = 0; x < cols; x++) {
				// Java bytes are signed, so stored values above 127 come back negative.
				setCellValue(x, y, cellData[(y * cols) + x]);
			}
		}
	}

	public final int countTile(int tileId) {
		int count = 0;
		for (int y = 0; y < getRows(); y++) {
			for (int x = 0; x < getColumns(); x++) {
				if (cellAt(x, y) == tileId) {
					count++;
				}
			}
		}
		return count;
	}

	private void scrollTo(int toX, int toY, boolean force) {
		int cell = tileIndexAt(toX, toY);
		if (cell != lastCell || force) {
			// Pixel distance between the old and new top-left cells. Moving one column right with
			// 16-pixel cells gives deltaX = -16, and copyArea then shifts the buffer 16 pixels
			// left.
			int deltaX = columnX(lastCell) - columnX(cell);
			int deltaY = rowY(lastCell) - rowY(cell);
			// A jump of more than one cell cannot be patched from the edges, so it forces a full
			// redraw.
			if (Math.abs(deltaX) > getCellWidth()) {
				dirty = true;
			}
			if (Math.abs(deltaY) > getCellHeight()) {
				dirty = true;
			}
			lastCell = cell;
			int x, y;
			for (y = 0; y < map.getRows(); y++) {
				for (x = 0; x < map.getColumns(); x++) {
					try {
						// Window cell (x, y) reads map index cell + x + y*columns; an index
						// outside the grid throws and the cell shows tile 0.
						map.setCell(x, y, getCell(cell + x + (y * getColumns())));
					} catch (Exception ex) {
						map.setCell(x, y, 0);
					}
				}
			}
			bufferGraphics.fillRect(0, 0, map.getWidth(), map.getHeight());
			if (dirty || force) {
				// full redraw: background tile, optional wrapping image, then the map
				if (bgTile != null) {
					bufferGraphics.drawImage(bgTile, 0, 0, Graphics.TOP | Graphics.LEFT);
				}
				if (toY <= bgImage.getHeight() && wrap) {
					// The image is aligned to the cell grid because paint later offsets the
					// buffer. With width 256, 16-pixel cells and toX 300, it lands at -44 + 12 =
					// -32, then at -44 on screen after paint shifts by -12.
					bufferGraphics.drawImage(bgImage, -(toX % bgImage.getWidth()) + (toX % map.getCellWidth()), -toY + (toY % map.getCellHeight()), Graphics.TOP | Graphics.LEFT);
					// A second copy fills the area past the image's right edge. For toX 400: 144 +
					// 128 + 16 >= 256, and the offset is 144 - 0 - 256 = -112, so the copy lands
					// at 112, where the first copy ends.
					if (((toX % bgImage.getWidth()) + 128) + getCellWidth() >= bgImage.getWidth()) {
						int offset = (toX % bgImage.getWidth() - (toX % map.getCellWidth()) - bgImage.getWidth());
						bufferGraphics.drawImage(bgImage, -offset, -toY + (toY % map.getCellHeight()), Graphics.TOP | Graphics.LEFT);
					}
				}
				map.paint(bufferGraphics);
				// Returning here skips the incremental path below.
				return;
			}
			// incremental redraw: shift the buffer and repaint the exposed column and row
			bufferGraphics.copyArea(0, 0, buffer.getWidth(), buffer.getHeight(), deltaX, deltaY, 0);
			if (deltaX != 0) {
				// Scrolling right (deltaX < 0) exposes the last window column; scrolling left
				// exposes the first.
				int col = (deltaX < 0 ? map.getColumns() - 1 : 0);
				for (y = 0; y < map.getRows(); y++) {
					try {
						colLayer.setCell(0, y, map.getCell(col, y));
					} catch (Exception ex) {
						colLayer.setCell(0, y, 0);
					}
				}
				colGraphics.fillRect(0, 0, colImage.getWidth(), colImage.getHeight());

				colGraphics.drawImage(bgImage, -(toX % bgImage.getWidth()) + (toX % map.getCellWidth()) - (col * map.getCellWidth()), -(toY % bgImage.getHeight()) + (toY % map.getCellHeight()), Graphics.TOP | Graphics.LEFT);
				if (((toX % bgImage.getWidth()) + colImage.getWidth()) > bgImage.getWidth()) {
					int offset = (toX % bgImage.getWidth() - (toX % map.getCellWidth()) - bgImage.getWidth());
					colGraphics.drawImage(bgImage, -offset, -(toY % bgImage.getHeight()) + (toY % map.getCellHeight()), Graphics.TOP | Graphics.LEFT);
				}
				// The same wraparound copy as in the full redraw, drawn straight into the buffer
				// when the view crosses the image's right edge.
				if (((toX % bgImage.getWidth()) + 128) > bgImage.getWidth()) {
					int offset = (toX % bgImage.getWidth() - (toX % map.getCellWidth()) - bgImage.getWidth());
					bufferGraphics.drawImage(bgImage, -offset, -(toY % bgImage.getHeight()) + (toY % map.getCellHeight()), Graphics.TOP | Graphics.LEFT);
				}
				bufferGraphics.drawImage(colImage, col * map.getCellWidth(), 0, Graphics.TOP | Graphics.LEFT);
			}
			if (deltaY != 0) {
				// Scrolling down (deltaY < 0) exposes the last window row.
				int row = (deltaY < 0 ? map.getRows() - 1 : 0);
				for (x = 0; x < map.getColumns(); x++) {
					try {
						rowLayer.setCell(x, 0, map.getCell(x, row));
					} catch (Exception ex) {
						rowLayer.setCell(x, 0, 0);
					}
				}
				// The row strip is cleared to black, while the column strip keeps backgroundColor.
				rowGraphics.setColor(0);
				rowGraphics.fillRect(0, 0, rowImage.getWidth(), rowImage.getHeight());
				rowLayer.paint(rowGraphics);
				bufferGraphics.drawImage(rowImage, 0, row * map.getCellWidth(), Graphics.TOP | Graphics.LEFT);
			}
		}
	}

	public final void paint(Graphics g, int x, int y, boolean force) {
		scrollTo(x, y, force);
		// The buffer starts on a cell boundary, so drawing it at the negative remainder scrolls by
		// single pixels. For example, x = 37 with 16-pixel cells draws it at -5.
		g.drawImage(buffer, -(x % getCellWidth()), -(y % getCellHeight()), Graphics.TOP | Graphics.LEFT);
	}

	public final int getCell(int index) {
		// Row-major index to column and row; with 10 columns, index 23 is column 3, row 2.
		return cellAt(index % getColumns(), index / getColumns());
	}

	private int indexOf(int x, int y) {
		return (y * getColumns()) + x;
	}

	public final int tileIndexAt(int x, int y) {
		// Integer division truncates toward zero, so x from -15 to -1 still yields column 0 and
		// passes the bounds check.
		int col = x / getCellWidth();
		int row = y / getCellHeight();
		if (col < getColumns() && col >= 0 && row >= 0 && row < getRows()) {
			return indexOf(col, row);
		}
		return -1;
	}

	private int columnX(int index) {
		int col = index % getColumns();
		return col * getCellWidth();
	}

	private int rowY(int index) {
		int row = index / getColumns();
		return row * getCellHeight();
	}

	public final void setCellIndex(int index, int value) {
		// This changes only cells; the visible window shows the change once scrollTo next rebuilds
		// it on a cell change or a forced paint.
		setCellValue((index % getColumns()), (index / getColumns()), value);
	}
}
