public final class LevelData {
	//pieces
	private static int pieceOne = 1;
	private static int pieceTwo = 2;
	private static int pieceThree = 3;
	private static int pieceFour = 4;
	private static int pieceFive = 5;
	//aligns for levels...
	private static int alignCenter = 1;
	private static int alignEdges = 2;
	private static int alignLeft = 3;
	private static int alignRight = 4;
	/**
	 * Each row holds the level number, then five bands of five values: piece, start %, middle %,
	 * end %, alignment. buildGrid reads indices 1 to 25.
	 */
	private static int[][] levelData = {
		{1, pieceThree,100,100,100,alignCenter,pieceFive,0,50,100,alignEdges,pieceOne,100,50,20,alignCenter,pieceFour,0,0,0,alignRight,0,0,0,0,alignCenter},
		{2, pieceThree,100,100,100,alignCenter,pieceFive,0,100,0,alignEdges,pieceOne,100,0,100,alignCenter,0,0,0,0,alignCenter,0,0,0,0,alignCenter},
		{3, pieceThree,100,100,100,alignCenter,pieceOne,0,0,100,alignCenter,pieceFive,20,100,20,alignEdges,pieceThree,90,0,0,alignCenter,0,0,0,0,alignCenter},
		
		{4, pieceThree,100,100,100,alignCenter,pieceOne,0,50,100,alignCenter,pieceFive,0,100,0,alignEdges,pieceTwo,20,50,20,alignEdges,pieceFour,0,0,20,alignRight},
		{5, pieceThree,100,100,100,alignCenter,pieceOne,0,50,100,alignCenter,pieceFive,0,100,0,alignEdges,pieceTwo,50,20,50,alignEdges,pieceFour,20,10,20,alignRight},
		{6, pieceFour,100,100,100,alignCenter,pieceFive,30,0,30,alignEdges,pieceTwo,20,70,20,alignEdges,pieceOne,30,20,30,alignEdges,pieceThree,20,10,20,alignEdges},
		{7, pieceFour,100,100,100,alignCenter,pieceFive,20,0,20,alignCenter,pieceTwo,0,30,0,alignEdges,pieceOne,30,20,30,alignLeft,pieceThree,30,0,30,alignEdges},
		{8, pieceThree,100,100,100,alignCenter,pieceFive,40,0,40,alignLeft,pieceTwo,0,50,0,alignCenter,pieceOne,50,0,50,alignCenter,pieceFour,0,20,0,alignCenter},
		
		{9, pieceFive,100,100,100,alignCenter,pieceOne,50,20,50,alignRight,pieceFour,50,20,50,alignLeft,pieceTwo,0,100,0,alignCenter,pieceThree,0,80,0,alignCenter},
		{10,pieceFive,100,100,100,alignCenter,pieceOne,80,0,80,alignRight,pieceFour,80,0,80,alignLeft,pieceTwo,0,50,0,alignCenter,pieceThree,0,30,0,alignCenter},
		};
	
	/**
	 * Builds the level grid from up to five bands, each a piece whose row
	 * width goes from a start through a middle to an end percentage of gridX,
	 * placed by the band's alignment.
	 */
	public static int[][] buildGrid(int level, int gridX, int gridY) {
		// level is 1-based; rows exist for 1 to 10.
		level -= 1; //dimension indexing
		int[][] tab = new int[gridY][gridX];
		
		int middleY = gridY / 2;
		// i takes 1, 6, 11, 16, 21. Later bands overwrite cells of earlier ones.
		for (int i = 1; i < 26; i = i + 5) {
			int[] col = new int[gridY];
			int piece = levelData[level][i];
			//width change per row, before and after the middle row
			int cx = (levelData[level][i + 2] - levelData[level][i + 1]) / middleY;
			int cy = (levelData[level][i + 3] - levelData[level][i + 2]) / middleY;
			col[0] = levelData[level][i + 1]; //entry ends at given width
			for (int x = 1; x < gridY; x++) {
				if (x < gridY / 2) col[x] = col[x - 1] + cx;
				if (x == gridY / 2) col[x] = levelData[level][i + 2]; //middle row
				if (x > gridY / 2) col[x] = col[x - 1] + cy;
			}
			// The last row is forced to the end value, whatever the per-row steps reached.
			col[gridY - 1] = levelData[level][i + 3];
			//percentages of gridX to cell counts
			for (int x = 0; x < gridY; x++) col[x] = (col[x] * gridX) / 100;
			//align and build
			for (int y = 0; y < gridY; y++) {
				// Counts the cells placed in this row, capped at the row width.
				int amt = 0;
				for (int x = 0; x < gridX; x++) {
					//center align
					if (levelData[level][i + 4] == alignCenter && amt < col[y] && x >= (gridX - col[y]) / 2) {
						System.out.println(x + "   " + y);
						// Starts at (gridX - width) / 2; width 4 of 10 fills columns 3 to 6.
						tab[y][x] = piece;
						amt++;
					}
					//edge align, half the width at each edge
					if (levelData[level][i + 4] == alignEdges && amt < col[y] ) {
						//left
						if (x < col[y] / 2) {
							// Width 4 of 10 fills columns 0 to 1 here and 8 to 9 below, since 4 /
							// 2 + 6 = 8.
							tab[y][x] = piece;
							amt++;
						}
						//right
						if (x >= col[y] / 2 + (gridX - col[y])) {
							tab[y][x] = piece;
							amt++;
						}
					}
					//left align
					if (levelData[level][i + 4] == alignLeft && amt < col[y] ) {
						// Fills the first width columns of the row.
						tab[y][x] = piece;
						amt++;
					}
					//right align
					if (levelData[level][i + 4] == alignRight && amt < col[y] && x >= gridX - col[y]) {
						// Width 4 of 10 fills columns 6 to 9.
						tab[y][x] = piece;
						amt++;
					}
				}
			}
		}
		
		return tab;
	}
}
