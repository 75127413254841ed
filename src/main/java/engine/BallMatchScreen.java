/*
 * Runs one board of a ball-shooting match puzzle on a 95-cell staggered grid of coloured balls.
 * loadPlayImages must run first to load the images and create the aimer and ball; onEnterPlay then
 * fills the grid from the current level's layout. Each tick, updatePlay steers with held keys and
 * follows the flying ball. When the ball touches row 0 or an occupied cell, updatePlay snaps it
 * into a free cell through placeBall. placeBall pops groups of three or more and drops clusters
 * cut off from row 0, using static scratch lists that the fire key resets first. paintPlay draws
 * the board and also finishes pops and advances the fall and mascot animations.
 */
package engine;

import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Player;

import unnamed.ResourceLoader;
import unnamed.SpriteStrip;

/**
 * Nearly all board state is static, so every instance shares it; instance fields hold only images,
 * sprites, the completion flag and the fall animation data.
 */
public final class BallMatchScreen extends GameCanvas
{
	private static Image boardBackground;
	/**
	 * Indexed by colour 0..8. loadPlayImages fills it from ball0.png to ball8.png, and its length
	 * caps the colours the idle push can create.
	 */
	private static Image[] ballImages;
	private static Image popImage;
	private static Image boardFrame;
	private Image winImage;
	private Image clearedImage;
	private SpriteStrip boardNumberLabel;
	private static SpriteStrip clearedCountLabel;
	private Sprite mascotSprite;
	private static Aimer aimer;
	private static Ball ball;
	/**
	 * Colour that the next placeBall writes into the grid; placeBall also shows it on the shot
	 * ball's image.
	 */
	private static int currentColor;
	/**
	 * Colour queued after currentColor; placeBall picks it among colours still present on the
	 * board.
	 */
	private static int nextColor;
	private boolean levelComplete;
	private boolean fallingAnimation;
	/**
	 * Number of cells appended to matchList after its first entry, so 2 means a group of three.
	 * The fire key resets it to 0 before each shot.
	 */
	private static int matchCount;
	/**
	 * Index into levelLayouts; after the last board is cleared it equals levelCount until the 8192
	 * key resets it.
	 */
	public static int level;
	/**
	 * Counts updatePlay ticks; at 1000 the board is pushed down. It is reset on a cleared board,
	 * after a push and when the next layout loads, but not by shots.
	 */
	public static int idleTicks;
	private static Random rng;
	/**
	 * Counts paints so the mascot advances one frame every fourth paint.
	 */
	private static int frameCounter;
	/**
	 * Step of the fall animation, running 0..10 and then reset.
	 */
	private int fallStep;
	/**
	 * Each layout lists cells in ballGrid index order: -1 is empty and any other value is a
	 * colour. Layouts are shorter than the grid, so later cells stay empty.
	 */
	private static final int[][] levelLayouts;
	private static final int levelCount;
	/**
	 * Per-cell content: -1 empty, -2 popped and waiting for one paint, 0 or more a colour index
	 * into ballImages.
	 */
	private static int[] ballGrid;
	/**
	 * Pixel centre of each cell, set in the constructor; findCell searches these arrays to find
	 * diagonal neighbours.
	 */
	private static int[] cellX;
	private static int[] cellY;
	/**
	 * Cells of the same-colour group around the last placed ball, filled from index 0; -1 marks
	 * unused slots.
	 */
	private static int[] matchList;
	/**
	 * Cells of floating clusters to drop; fallColors holds their colours at the same indices.
	 */
	private static int[] fallList;
	/**
	 * Occupied cells touching a popped group; each one is the start of a cluster test.
	 */
	private static int[] removeQueue;
	/**
	 * Scratch list for one cluster flood; it is cleared before each queued cell is tested.
	 */
	private static int[] clusterList;
	/**
	 * Colours of falling balls, kept after their grid cells are cleared so paintPlay can still
	 * draw them.
	 */
	private int[] fallColors;

	static 
	{
		boardBackground = null;
		ballImages = new Image[9];
		popImage = null;
		boardFrame = null;
		BallMatchScreen.level = 0;
		BallMatchScreen.idleTicks = 0;
		BallMatchScreen.rng = new Random();
		BallMatchScreen.frameCounter = 0;
		levelLayouts = new int[][] { { -1, -1, 1, -1, -1, -1, -1, 1, -1, -1, 0, 0, 0, 1, -1, 1, 2, 2, 2, -1, 1, 1, 2, -1, -1, 1, 0, 0 }, { -1, -1, 1, -1, -1, -1, -1, 2, -1, -1, 2, 0, 0, 2, -1, 0, 3, 3, 0, -1, 1, 3, 1, -1, -1, 1, 2, 1, -1, -1, 1, 2, -1, -1, -1, 0, 1, -1 }, { -1, 3, 1, -1, -1, -1, -1, 2, 3, -1, 2, 4, 4, 2, -1, 0, 3, 3, 0, -1, 1, 3, 1, -1, -1, 1, 2, 1, -1, -1, 2, 2, -1, -1, -1, 0, 0, -1 }, { -1, 3, 1, 5, -1, -1, 5, 2, 3, -1, -1, 3, 4, -1, -1, -1, 4, 3, -1, -1, 1, 3, 1, -1, -1, 1, 2, 1, -1, -1, 5, 2, -1, -1, -1, 5, 4, -1 }, { -1, 3, 0, -1, -1, -1, -1, 2, 3, -1, 5, 4, 4, -1, -1, -1, 3, 6, 0, -1, 1, 3, 1, -1, -1, 1, 2, 1, -1, -1, 6, -1, -1, -1, -1, -1, 6, -1 }, { -1, -1, 5, -1, -1, -1, -1, 2, -1, -1, 6, 4, 7, 2, -1, 0, 7, 3, 6, -1, 1, 3, 1, -1, -1, 1, 2, 1, -1, -1, 4, 7, 7, -1, 0, 2, 4, -1 }, { -1, -1, 5, 4, -1, -1, 4, 2, -1, -1, 6, 4, 7, 2, -1, 0, 7, 3, 6, -1, 8, 3, 1, -1, -1, 1, 2, 2, -1, -1, 4, 7, 8, -1, 0, 2, 4, -1 }, { -1, -1, 5, -1, -1, -1, -1, 2, -1, -1, 5, 4, 7, 2, -1, 0, 3, 3, 5, -1, -1, 3, -1, -1, -1, -1, 2, -1, -1, -1, 1, 8, -1, -1, -1, 0, 6, -1, -1, -1, 7, -1, -1, -1, -1, 7, -1, -1 } };
		levelCount = BallMatchScreen.levelLayouts.length;
		// 95 cells are five rows of 10 plus five rows of 9.
		BallMatchScreen.ballGrid = new int[95];
		BallMatchScreen.cellX = new int[95];
		BallMatchScreen.cellY = new int[95];
		BallMatchScreen.matchList = new int[50];
		BallMatchScreen.fallList = new int[50];
		BallMatchScreen.removeQueue = new int[50];
		BallMatchScreen.clusterList = new int[50];
	}

	public BallMatchScreen()
	{
		this.winImage = null;
		this.clearedImage = null;
		this.boardNumberLabel = null;
		this.mascotSprite = null;
		this.levelComplete = false;
		this.fallingAnimation = false;
		this.fallStep = 0;
		this.fallColors = new int[50];
		int index = 0;

		// Rows alternate between 10 and 9 cells, odd rows shifted by half a cell
		for (int row = 0; row < 10; ++row)
		{
			if (row % 2 == 0)
			{
				for (int col = 0; col < 10; ++col)
				{
					// For example, index 19 is the first cell of row 2, at x 16 and y 48; index 10
					// starts row 1, at x 24 and y 32.
					BallMatchScreen.cellX[index] = (col << 4) + 8 + 8;
					BallMatchScreen.cellY[index] = (row << 4) + 8 + 8;
					++index;
				}
			}
			else
			{
				for (int col = 0; col < 9; ++col)
				{
					BallMatchScreen.cellX[index] = (col << 4) + 16 + 8;
					BallMatchScreen.cellY[index] = (row << 4) + 8 + 8;
					++index;
				}
			}
		}
	}

	/**
	 * Uses aimer and ball, which loadPlayImages creates. The aimer starts at (88,202), the same
	 * point the fire key resets the ball to, and the ball gets state 0, the state updatePlay
	 * treats as not in flight.
	 */
	public final void onEnterPlay()
	{
		BallMatchScreen.nextColor = 0;
		BallMatchScreen.currentColor = 0;
		this.levelComplete = false;
		BallMatchScreen.aimer.moveTo(88, 202);
		BallMatchScreen.ball.setState(0);
		BallMatchScreen.ball.setImageIndex(0);
		this.loadLevel();
	}

	/**
	 * Resets the scratch lists and the grid, then copies the layout for the current level. It also
	 * resets the aimer and the ball's angle so each board starts aimed the same way.
	 */
	private void loadLevel()
	{
		int i;

		for (i = BallMatchScreen.matchList.length; --i >= 0; this.fallColors[i] = -1)
		{
			BallMatchScreen.matchList[i] = -1;
			BallMatchScreen.fallList[i] = -1;
		}

		// The whole grid is cleared first because the layout copy below writes only its own
		// shorter prefix.
		for (i = BallMatchScreen.ballGrid.length; --i >= 0; BallMatchScreen.ballGrid[i] = -1)
		{
			;
		}

		i = BallMatchScreen.levelLayouts[BallMatchScreen.level].length;

		while (true)
		{
			--i;

			if (i < 0)
			{
				break;
			}

			BallMatchScreen.ballGrid[i] = BallMatchScreen.levelLayouts[BallMatchScreen.level][i];
		}

		BallMatchScreen.aimer.reset();
		Ball.resetAngle();
	}

	// Approximates the integer distance between two points by subtracting successive odd numbers
	private static int distance(int x1, int y1, int x2, int y2)
	{
		int steps = 0;
		int odd = 3;

		// The result is the floor of the true distance. The loop runs once for each k >= 1 with
		// k*k <= the squared distance, because 3+5+...+(2k+1) equals (k+1)*(k+1)-1. For example,
		// (0,0) to (3,4) gives 24, then 21, 16, 9, 0 and -11, so 5; (0,0) to (1,1) gives 1.
		for (int remaining = (x1 - x2) * (x1 - x2) + (y1 - y2) * (y1 - y2) - 1; remaining >= 0; ++steps)
		{
			remaining -= odd;
			odd += 2;
		}

		return steps;
	}

	/**
	 * Returns the index of the cell whose centre is exactly (x,y), or -1 if there is none. Callers
	 * pass a centre offset by plus or minus 8 in x and plus or minus 16 in y, the diagonal
	 * neighbours in the staggered grid, so points off the board come back as -1.
	 */
	private static int findCell(int x, int y)
	{
		int found = -1;

		for (int i = BallMatchScreen.cellX.length; --i >= 0;)
		{
			if (BallMatchScreen.cellX[i] != -1 && BallMatchScreen.cellX[i] == x && BallMatchScreen.cellY[i] == y)
			{
				found = i;
			}
		}

		return found;
	}

	/**
	 * Writes currentColor into the free cell, then pops, drops and picks the next colour. The
	 * flood appends at matchCount+1 and later loops stop at the first -1, so the fire key's reset
	 * of matchCount and the lists must come before this call.
	 */
	private void placeBall(int cell)
	{
		boolean nextChosen = false;
		boolean boardEmpty = true;
		BallMatchScreen.ball.setState(0);
		BallMatchScreen.ball.setPhase(0);
		BallMatchScreen.ballGrid[cell] = BallMatchScreen.currentColor;
		BallMatchScreen.matchList[0] = cell;

		// Collect the connected cells of the same colour
		for (int i = 0; i < BallMatchScreen.matchList.length; ++i)
		{
			// matchList works as a breadth-first queue: cells appended during the scan are visited
			// later in the same loop.
			if (BallMatchScreen.matchList[i] != -1)
			{
				int current = BallMatchScreen.matchList[i];
				int x = BallMatchScreen.cellX[current];
				int y = BallMatchScreen.cellY[current];
				int neighbor;

				if ((neighbor = findCell(x - 8, y - 16)) != -1 && BallMatchScreen.ballGrid[neighbor] == BallMatchScreen.ballGrid[current] && !inMatchList(neighbor))
				{
					++BallMatchScreen.matchCount;
					BallMatchScreen.matchList[BallMatchScreen.matchCount] = neighbor;
				}

				if ((neighbor = findCell(x + 8, y - 16)) != -1 && BallMatchScreen.ballGrid[neighbor] == BallMatchScreen.ballGrid[current] && !inMatchList(neighbor))
				{
					++BallMatchScreen.matchCount;
					BallMatchScreen.matchList[BallMatchScreen.matchCount] = neighbor;
				}

				// Left and right neighbours are the adjacent indices. x >= 32 excludes the first
				// cell of a row (x 16 or 24) and x <= 144 excludes the last (x 160 or 152), so the
				// index never steps into another row.
				if (x >= 32 && (neighbor = current - 1) != -1 && BallMatchScreen.ballGrid[neighbor] == BallMatchScreen.ballGrid[current] && !inMatchList(neighbor))
				{
					++BallMatchScreen.matchCount;
					BallMatchScreen.matchList[BallMatchScreen.matchCount] = neighbor;
				}

				if (x <= 144 && (neighbor = current + 1) != -1 && BallMatchScreen.ballGrid[neighbor] == BallMatchScreen.ballGrid[current] && !inMatchList(neighbor))
				{
					++BallMatchScreen.matchCount;
					BallMatchScreen.matchList[BallMatchScreen.matchCount] = neighbor;
				}

				if ((neighbor = findCell(x - 8, y + 16)) != -1 && BallMatchScreen.ballGrid[neighbor] == BallMatchScreen.ballGrid[current] && !inMatchList(neighbor))
				{
					++BallMatchScreen.matchCount;
					BallMatchScreen.matchList[BallMatchScreen.matchCount] = neighbor;
				}

				if ((neighbor = findCell(x + 8, y + 16)) != -1 && BallMatchScreen.ballGrid[neighbor] == BallMatchScreen.ballGrid[current] && !inMatchList(neighbor))
				{
					++BallMatchScreen.matchCount;
					BallMatchScreen.matchList[BallMatchScreen.matchCount] = neighbor;
				}
			}
		}

		if (BallMatchScreen.matchCount >= 2)
		{
			for (int i = 0; i < BallMatchScreen.matchList.length; ++i)
			{
				if (BallMatchScreen.matchList[i] != -1)
				{
					// paintPlay draws a -2 cell once with popImage and then sets it to -1.
					BallMatchScreen.ballGrid[BallMatchScreen.matchList[i]] = -2;
				}
				else
				{
					// Setting i to the length ends the loop at the first unused slot.
					i = BallMatchScreen.matchList.length;
				}
			}

			int queueIndex = BallMatchScreen.removeQueue.length;

			while (--queueIndex >= 0)
			{
				BallMatchScreen.removeQueue[queueIndex] = -1;
			}

			// Queue every occupied cell touching the removed group
			for (int i = 0; i < BallMatchScreen.matchList.length; ++i)
			{
				// Popped cells are not -1, but queueNeighbor skips them through its matchList
				// check.
				if (BallMatchScreen.matchList[i] >= 0)
				{
					int x = BallMatchScreen.cellX[BallMatchScreen.matchList[i]];
					int y = BallMatchScreen.cellY[BallMatchScreen.matchList[i]];
					int neighbor;

					if ((neighbor = findCell(x - 8, y - 16)) != -1 && BallMatchScreen.ballGrid[neighbor] != -1)
					{
						queueNeighbor(neighbor);
					}

					if ((neighbor = findCell(x + 8, y - 16)) != -1 && BallMatchScreen.ballGrid[neighbor] != -1)
					{
						queueNeighbor(neighbor);
					}

					if (BallMatchScreen.cellX[BallMatchScreen.matchList[i]] >= 32)
					{
						int left = BallMatchScreen.matchList[i] - 1;

						if (BallMatchScreen.ballGrid[left] != -1)
						{
							queueNeighbor(left);
						}
					}

					if (BallMatchScreen.cellX[BallMatchScreen.matchList[i]] <= 144)
					{
						int right = BallMatchScreen.matchList[i] + 1;

						if (BallMatchScreen.ballGrid[right] != -1)
						{
							queueNeighbor(right);
						}
					}

					if ((neighbor = findCell(x - 8, y + 16)) != -1 && BallMatchScreen.ballGrid[neighbor] != -1)
					{
						queueNeighbor(neighbor);
					}

					if ((neighbor = findCell(x + 8, y + 16)) != -1 && BallMatchScreen.ballGrid[neighbor] != -1)
					{
						queueNeighbor(neighbor);
					}
				}
			}

			// Clusters no longer connected to the top row fall down
			for (int i = 0; i < BallMatchScreen.removeQueue.length; ++i)
			{
				if (BallMatchScreen.removeQueue[i] != -1)
				{
					// Each queued cell starts a flood over cells holding a colour; popped -2 cells
					// are excluded, so the flood cannot cross the removed group.
					int start = BallMatchScreen.removeQueue[i];
					boolean floating = true;
					int clusterIndex = BallMatchScreen.clusterList.length;

					while (--clusterIndex >= 0)
					{
						BallMatchScreen.clusterList[clusterIndex] = -1;
					}

					BallMatchScreen.clusterList[0] = start;

					for (clusterIndex = 0; clusterIndex < BallMatchScreen.clusterList.length; ++clusterIndex)
					{
						if (BallMatchScreen.clusterList[clusterIndex] >= 0)
						{
							int x = BallMatchScreen.cellX[BallMatchScreen.clusterList[clusterIndex]];
							int y = BallMatchScreen.cellY[BallMatchScreen.clusterList[clusterIndex]];
							int neighbor;

							if ((neighbor = findCell(x - 8, y - 16)) != -1 && BallMatchScreen.ballGrid[neighbor] >= 0)
							{
								addToCluster(neighbor);
							}

							if ((neighbor = findCell(x + 8, y - 16)) != -1 && BallMatchScreen.ballGrid[neighbor] >= 0)
							{
								addToCluster(neighbor);
							}

							if (BallMatchScreen.cellX[BallMatchScreen.clusterList[clusterIndex]] >= 32)
							{
								int left = BallMatchScreen.clusterList[clusterIndex] - 1;

								if (BallMatchScreen.ballGrid[left] >= 0)
								{
									addToCluster(left);
								}
							}

							if (BallMatchScreen.cellX[BallMatchScreen.clusterList[clusterIndex]] <= 144)
							{
								int right = BallMatchScreen.clusterList[clusterIndex] + 1;

								if (BallMatchScreen.ballGrid[right] >= 0)
								{
									addToCluster(right);
								}
							}

							if ((neighbor = findCell(x - 8, y + 16)) != -1 && BallMatchScreen.ballGrid[neighbor] >= 0)
							{
								addToCluster(neighbor);
							}

							if ((neighbor = findCell(x + 8, y + 16)) != -1 && BallMatchScreen.ballGrid[neighbor] >= 0)
							{
								addToCluster(neighbor);
							}
						}
						else
						{
							clusterIndex = BallMatchScreen.clusterList.length;
						}
					}

					for (clusterIndex = 0; clusterIndex < BallMatchScreen.clusterList.length; ++clusterIndex)
					{
						// y 16 is row 0; a cluster with any cell there stays on the board.
						if (BallMatchScreen.clusterList[clusterIndex] >= 0 && BallMatchScreen.cellY[BallMatchScreen.clusterList[clusterIndex]] == 16)
						{
							floating = false;
							clusterIndex = BallMatchScreen.clusterList.length;
						}
					}

					if (floating)
					{
						// Members are written from the first free slot of fallList, at
						// slot+member; cells already listed by an earlier queued cell's cluster
						// are not written again.
						for (int slot = 0; slot < BallMatchScreen.fallList.length; ++slot)
						{
							if (BallMatchScreen.fallList[slot] == -1)
							{
								for (int member = 0; member < BallMatchScreen.clusterList.length; ++member)
								{
									if (BallMatchScreen.clusterList[member] >= 0)
									{
										int memberCell = BallMatchScreen.clusterList[member];
										boolean alreadyFalling = false;
										int fallIndex = BallMatchScreen.fallList.length;

										while (--fallIndex >= 0)
										{
											if (BallMatchScreen.fallList[fallIndex] == memberCell)
											{
												alreadyFalling = true;
												break;
											}
										}

										if (!alreadyFalling)
										{
											BallMatchScreen.fallList[slot + member] = BallMatchScreen.clusterList[member];
										}
									}
								}

								break;
							}
						}
					}
				}
			}

			// Each falling cell's colour moves into fallColors at the same index and the cell is
			// cleared, so the cleared check below counts only balls that stay.
			for (int i = 0; i < BallMatchScreen.fallList.length; ++i)
			{
				if (BallMatchScreen.fallList[i] != -1)
				{
					this.fallColors[i] = BallMatchScreen.ballGrid[BallMatchScreen.fallList[i]];
					BallMatchScreen.ballGrid[BallMatchScreen.fallList[i]] = -1;
				}
				else
				{
					i = BallMatchScreen.fallList.length;
				}
			}

			// Set on every pop, even when nothing falls; paintPlay then just counts fallStep
			// through 10.
			this.fallingAnimation = true;
			boolean cleared = true;
			int gridIndex = BallMatchScreen.ballGrid.length;

			while (--gridIndex >= 0)
			{
				if (BallMatchScreen.ballGrid[gridIndex] >= 0)
				{
					cleared = false;
				}
			}

			if (cleared)
			{
				this.levelComplete = true;
				// level is raised here at once, so paintPlay and the 8192 key see the next level
				// index while levelComplete is set.
				++BallMatchScreen.level;
				BallMatchScreen.idleTicks = 0;
			}
		}

		// Runs on every landing, with or without a pop: the queued nextColor becomes the colour of
		// the next shot and appears on the ball.
		BallMatchScreen.ball.setImageIndex(BallMatchScreen.nextColor);
		BallMatchScreen.currentColor = BallMatchScreen.nextColor;
		int gridIndex = BallMatchScreen.ballGrid.length;

		while (--gridIndex >= 0)
		{
			if (BallMatchScreen.ballGrid[gridIndex] >= 0)
			{
				boardEmpty = false;
			}
		}

		// Pick a next colour that is still present on the board
		while (!nextChosen && !boardEmpty)
		{
			// Draws colours 0..2+level until one is found in the grid. The loop is skipped on an
			// empty board, and nextColor then keeps its old value.
			int candidate = BallMatchScreen.randomColor(3 + BallMatchScreen.level);
			int i = BallMatchScreen.ballGrid.length;

			while (--i >= 0)
			{
				if (candidate == BallMatchScreen.ballGrid[i])
				{
					BallMatchScreen.nextColor = candidate;
					nextChosen = true;
				}
			}
		}
	}

	/**
	 * Called once per tick. Aim keys are read from the held-key state, so aiming repeats while a
	 * key stays down. While the ball flies (state 1), a landing cell is searched and otherwise the
	 * ball advances; while it is not flying, cells 84 to 93 are checked and any ball there calls
	 * changeState(6).
	 */
	public final void updatePlay()
	{
		int keys = GameCanvas.keyState;
		++BallMatchScreen.idleTicks;

		if ((keys & 32) != 0)
		{
			this.handlePlayKey(32);
		}

		if ((keys & 4) != 0)
		{
			this.handlePlayKey(4);
		}

		if (BallMatchScreen.ball.getState() == 1)
		{
			// An exception anywhere in the flight handling is caught and ignored, so on that tick
			// the ball is neither placed nor advanced.
			try
			{
				int ballX = Ball.getX();
				int ballY = Ball.getY();
				// 18 pixels is the snap radius, just over the 16-pixel spacing between cells.
				int bestDistance = 18;
				int bestX = 0;
				int bestY = 0;
				int target = -1;
				int nearest = 0;
				int speedX = Ball.getSpeedX();
				int speedY = Ball.getSpeedY();
				int phase = BallMatchScreen.ball.getPhase();
				boolean placed;
				int dist;

				if (ballY <= 16)
				{
					// Only the ten cells of row 0 are candidates. The scan runs downward with <=,
					// so on a tie the lower index wins.
					int i = 10;

					while (--i >= 0)
					{
						if ((dist = distance(BallMatchScreen.cellX[i], BallMatchScreen.cellY[i], ballX, ballY)) <= bestDistance)
						{
							bestDistance = dist;
							bestX = BallMatchScreen.cellX[i];
							bestY = BallMatchScreen.cellY[i];
							nearest = i;
						}
					}

					if (BallMatchScreen.ballGrid[nearest] == -1)
					{
						this.placeBall(nearest);
						placed = true;
					}
					else
					{
						// If that cell is taken, the free cells below-left, below-right, left and
						// right compete. Each test uses <=, so a tie goes to the one tested later.
						// The cell at x 16 has no cell below-left, so there the one below-right is
						// tested first.
						int best = 18;
						int below = findCell(bestX == 16 ? bestX + 8 : bestX - 8, bestY + 16);

						if (BallMatchScreen.ballGrid[below] == -1 && (dist = distance(BallMatchScreen.cellX[below], BallMatchScreen.cellY[below], ballX, ballY)) <= 18)
						{
							best = dist;
							target = below;
						}

						if (BallMatchScreen.ballGrid[below + 1] == -1 && (dist = distance(BallMatchScreen.cellX[below + 1], BallMatchScreen.cellY[below + 1], ballX, ballY)) <= best)
						{
							best = dist;
							target = below + 1;
						}

						if (nearest > 0 && BallMatchScreen.ballGrid[nearest - 1] == -1 && (dist = distance(BallMatchScreen.cellX[nearest - 1], BallMatchScreen.cellY[nearest - 1], ballX, ballY)) <= best)
						{
							best = dist;
							target = nearest - 1;
						}

						if (BallMatchScreen.ballGrid[nearest + 1] == -1 && distance(BallMatchScreen.cellX[nearest + 1], BallMatchScreen.cellY[nearest + 1], ballX, ballY) <= best)
						{
							target = nearest + 1;
						}

						if (target != -1)
						{
							this.placeBall(target);
							placed = true;
						}
						else
						{
							placed = false;
						}
					}
				}
				else
				{
					int best = 18;
					int i = BallMatchScreen.ballGrid.length;

					// Find the occupied cell hit by the ball, probing a few steps along its path
					while (--i >= 0)
					{
						int step = 0;
						int probeX = ballX;
						int probeY = ballY;

						if (BallMatchScreen.ballGrid[i] != -1)
						{
							// Each occupied cell is tested at up to four points spaced speed/400
							// apart along the ball's line, with the x step mirrored when the phase
							// is non-zero. For example, speedX 800 moves each point 2 pixels. A
							// point strictly closer than best records the cell, and step 9 stops
							// probing that cell.
							for (; step < 8; step += 2)
							{
								if ((dist = distance(BallMatchScreen.cellX[i], BallMatchScreen.cellY[i], probeX, probeY)) < best)
								{
									best = dist;
									nearest = i;
									bestX = BallMatchScreen.cellX[i];
									bestY = BallMatchScreen.cellY[i];
									step = 9;
								}

								probeX = phase != 0 ? probeX - speedX / 400 : probeX + speedX / 400;
								probeY -= speedY / 400;
							}
						}
					}

					if (nearest != -1)
					{
						// bestX tells which neighbours of the hit cell exist. Interior cells have
						// two cells below them, a left neighbour and a right neighbour; the
						// branches below handle the row ends.
						if (bestX >= 32 && bestX <= 144)
						{
							int closest = 18;
							int below = findCell(bestX - 8, bestY + 16);

							if (BallMatchScreen.ballGrid[below] == -1 && (dist = distance(BallMatchScreen.cellX[below], BallMatchScreen.cellY[below], ballX, ballY)) <= 18)
							{
								closest = dist;
								target = below;
							}

							if (BallMatchScreen.ballGrid[below + 1] == -1 && (dist = distance(BallMatchScreen.cellX[below + 1], BallMatchScreen.cellY[below + 1], ballX, ballY)) <= closest)
							{
								closest = dist;
								target = below + 1;
							}

							if (BallMatchScreen.ballGrid[nearest - 1] == -1 && (dist = distance(BallMatchScreen.cellX[nearest - 1], BallMatchScreen.cellY[nearest - 1], ballX, ballY)) <= closest)
							{
								closest = dist;
								target = nearest - 1;
							}

							if (BallMatchScreen.ballGrid[nearest + 1] == -1 && distance(BallMatchScreen.cellX[nearest + 1], BallMatchScreen.cellY[nearest + 1], ballX, ballY) <= closest)
							{
								target = nearest + 1;
							}
						}
						else if (bestX == 16)
						{
							int closest = 18;
							int below = findCell(bestX + 8, bestY + 16);

							if (BallMatchScreen.ballGrid[below] == -1 && (dist = distance(BallMatchScreen.cellX[below], BallMatchScreen.cellY[below], ballX, ballY)) <= 18)
							{
								closest = dist;
								target = below;
							}

							if (BallMatchScreen.ballGrid[nearest + 1] == -1 && distance(BallMatchScreen.cellX[nearest + 1], BallMatchScreen.cellY[nearest + 1], ballX, ballY) <= closest)
							{
								target = nearest + 1;
							}
						}
						else if (bestX == 160)
						{
							int closest = 18;
							int below = findCell(bestX - 8, bestY + 16);

							if (BallMatchScreen.ballGrid[below] == -1 && (dist = distance(BallMatchScreen.cellX[below], BallMatchScreen.cellY[below], ballX, ballY)) <= 18)
							{
								closest = dist;
								target = below;
							}

							if (BallMatchScreen.ballGrid[nearest - 1] == -1 && distance(BallMatchScreen.cellX[nearest - 1], BallMatchScreen.cellY[nearest - 1], ballX, ballY) <= closest)
							{
								target = nearest - 1;
							}
						}
						else if (bestX == 24)
						{
							int closest = 18;
							int below = findCell(bestX - 8, bestY + 16);

							if (BallMatchScreen.ballGrid[below] == -1 && (dist = distance(BallMatchScreen.cellX[below], BallMatchScreen.cellY[below], ballX, ballY)) <= 18)
							{
								closest = dist;
								target = below;
							}

							if (BallMatchScreen.ballGrid[below + 1] == -1 && (dist = distance(BallMatchScreen.cellX[below + 1], BallMatchScreen.cellY[below + 1], ballX, ballY)) <= closest)
							{
								closest = dist;
								target = below + 1;
							}

							if (BallMatchScreen.ballGrid[nearest + 1] == -1 && distance(BallMatchScreen.cellX[nearest + 1], BallMatchScreen.cellY[nearest + 1], ballX, ballY) <= closest)
							{
								target = nearest + 1;
							}
						}
						else if (bestX == 152)
						{
							int closest = 18;
							int below = findCell(bestX - 8, bestY + 16);

							if (BallMatchScreen.ballGrid[below] == -1 && (dist = distance(BallMatchScreen.cellX[below], BallMatchScreen.cellY[below], ballX, ballY)) <= 18)
							{
								closest = dist;
								target = below;
							}

							if (BallMatchScreen.ballGrid[below + 1] == -1 && (dist = distance(BallMatchScreen.cellX[below + 1], BallMatchScreen.cellY[below + 1], ballX, ballY)) <= closest)
							{
								closest = dist;
								target = below + 1;
							}

							if (BallMatchScreen.ballGrid[nearest - 1] == -1 && distance(BallMatchScreen.cellX[nearest - 1], BallMatchScreen.cellY[nearest - 1], ballX, ballY) <= closest)
							{
								target = nearest - 1;
							}
						}
					}

					// If no occupied cell was within range, bestX stays 0, no branch matches,
					// target stays -1 and the ball keeps moving.
					if (target != -1)
					{
						this.placeBall(target);
						placed = true;
					}
					else
					{
						placed = false;
					}
				}

				if (!placed)
				{
					BallMatchScreen.ball.run();
				}
			}
			catch (Exception ignored)
			{
				;
			}
		}
		else
		{
			int i = 10;

			while (--i >= 0)
			{
				// The index ballGrid.length - 11 + i covers cells 84 to 93 for i from 0 to 9.
				if (BallMatchScreen.ballGrid[BallMatchScreen.ballGrid.length - 11 + i] >= 0)
				{
					this.changeState(6);
				}
			}
		}

		// After a long idle period the board is pushed down by two rows of new balls
		if (BallMatchScreen.idleTicks >= 1000 && BallMatchScreen.ball.getState() == 0 && !this.levelComplete)
		{
			// The loop copies index 75 into 94 first and index 0 into 19 last.
			int i = BallMatchScreen.ballGrid.length - 19;

			// Moving by 19 indices shifts down one 10-cell row plus one 9-cell row, so each cell,
			// empty or not, keeps its row kind and x, and the bottom two rows leave the board. The
			// scan runs from the highest index down so a cell already moved is not copied again.
			while (--i >= 0)
			{
				BallMatchScreen.ballGrid[i + 19] = BallMatchScreen.ballGrid[i];
			}

			// The top 19 cells (rows 0 and 1) get colours 0..2+level, at most the nine colours
			// that have a ball image.
			for (i = 0; i < 19; ++i)
			{
				BallMatchScreen.ballGrid[i] = BallMatchScreen.randomColor(Math.min(3 + BallMatchScreen.level, BallMatchScreen.ballImages.length));
			}

			BallMatchScreen.idleTicks = 0;
		}
	}

	/**
	 * Returns a value in 0..range-1. Java's % keeps the sign of the dividend, so a negative
	 * remainder is flipped; for example, -7 % 3 is -1, which is returned as 1.
	 */
	private static int randomColor(int range)
	{
		int value = BallMatchScreen.rng.nextInt() % range;
		return value < 0 ? -value : value;
	}

	private static boolean inMatchList(int cell)
	{
		int i = BallMatchScreen.matchList.length;

		while (--i >= 0)
		{
			if (BallMatchScreen.matchList[i] == cell)
			{
				return true;
			}
		}

		return false;
	}

	/**
	 * Adds cell to the first free removeQueue slot unless it is already queued or already in
	 * matchList. One index reads both arrays, which covers all of matchList because both hold 50
	 * entries. If no slot is free, the cell is not queued.
	 */
	private static void queueNeighbor(int cell)
	{
		boolean known = false;
		int i = BallMatchScreen.removeQueue.length;

		while (--i >= 0)
		{
			if (BallMatchScreen.removeQueue[i] == cell || BallMatchScreen.matchList[i] == cell)
			{
				known = true;
				break;
			}
		}

		if (!known)
		{
			for (i = 0; i < BallMatchScreen.removeQueue.length; ++i)
			{
				if (BallMatchScreen.removeQueue[i] == -1)
				{
					BallMatchScreen.removeQueue[i] = cell;
					return;
				}
			}
		}
	}

	/**
	 * Adds cell to the first free clusterList slot unless it is already listed; the check makes
	 * the flood visit each cell once.
	 */
	private static void addToCluster(int cell)
	{
		for (int i = 0; i < BallMatchScreen.clusterList.length; ++i)
		{
			if (BallMatchScreen.clusterList[i] == cell)
			{
				return;
			}
		}

		for (int i = 0; i < BallMatchScreen.clusterList.length; ++i)
		{
			if (BallMatchScreen.clusterList[i] == -1)
			{
				BallMatchScreen.clusterList[i] = cell;
				return;
			}
		}
	}

	/**
	 * Paints in layers: background, aimer and ball, grid, falling balls, mascot, overlay or board
	 * number, then the frame and bottom bar. Painting also changes state: it clears popped cells
	 * and advances the fall and mascot animations.
	 */
	public final void paintPlay()
	{
		++BallMatchScreen.frameCounter;
		GameCanvas.screenGraphics.drawImage(BallMatchScreen.boardBackground, 0, 0, Graphics.TOP | Graphics.LEFT);

		try
		{
			BallMatchScreen.aimer.paint(GameCanvas.screenGraphics);
			BallMatchScreen.ball.paint(GameCanvas.screenGraphics);
		}
		catch (Exception ignored)
		{
			;
		}

		int i = BallMatchScreen.ballGrid.length;

		while (--i >= 0)
		{
			if (BallMatchScreen.ballGrid[i] >= 0)
			{
				GameCanvas.screenGraphics.drawImage(BallMatchScreen.ballImages[BallMatchScreen.ballGrid[i]], BallMatchScreen.cellX[i], BallMatchScreen.cellY[i], Graphics.HCENTER | Graphics.VCENTER);
			}
			else if (BallMatchScreen.ballGrid[i] == -2)
			{
				GameCanvas.screenGraphics.drawImage(BallMatchScreen.popImage, BallMatchScreen.cellX[i], BallMatchScreen.cellY[i], Graphics.HCENTER | Graphics.VCENTER);
				// A popped cell is shown for exactly one paint.
				BallMatchScreen.ballGrid[i] = -1;
			}
		}

		if (this.fallingAnimation)
		{
			// A falling ball is drawn 20 pixels lower on each paint for steps 0..9 and is hidden
			// once its y reaches 260. For example, a ball starting at y 160 shows at 160, 180,
			// 200, 220 and 240, and is hidden from step 5 on.
			for (i = 0; i < this.fallColors.length; ++i)
			{
				if (this.fallColors[i] != -1 && this.fallStep < 10)
				{
					if (BallMatchScreen.cellY[BallMatchScreen.fallList[i]] + this.fallStep * 20 < 260)
					{
						GameCanvas.screenGraphics.drawImage(BallMatchScreen.ballImages[this.fallColors[i]], BallMatchScreen.cellX[BallMatchScreen.fallList[i]], BallMatchScreen.cellY[BallMatchScreen.fallList[i]] + this.fallStep * 20, Graphics.HCENTER | Graphics.VCENTER);
					}
				}
			}

			++this.fallStep;

			// fallStep passes 10 on the eleventh paint, which ends the animation.
			if (this.fallStep > 10)
			{
				this.fallStep = 0;
				this.fallingAnimation = false;
			}
		}

		if (BallMatchScreen.frameCounter == 4)
		{
			this.mascotSprite.nextFrame();
			BallMatchScreen.frameCounter = 0;
		}

		this.mascotSprite.paint(GameCanvas.screenGraphics);

		if (this.levelComplete)
		{
			// level was already raised when the board was cleared, so here it counts the completed
			// levels. Once it reaches levelCount, the win image replaces the cleared image.
			if (BallMatchScreen.level >= BallMatchScreen.levelCount)
			{
				GameCanvas.screenGraphics.drawImage(this.frameImage, 88, 110, Graphics.HCENTER | Graphics.VCENTER);
				GameCanvas.screenGraphics.drawImage(this.winImage, 88, 110, Graphics.HCENTER | Graphics.VCENTER);
			}
			else
			{
				GameCanvas.screenGraphics.drawImage(this.frameImage, 88, 110, Graphics.HCENTER | Graphics.VCENTER);
				GameCanvas.screenGraphics.drawImage(this.clearedImage, 88, 110, Graphics.HCENTER | Graphics.VCENTER);
				// The label shows level, which after the increment equals the number of boards
				// cleared.
				BallMatchScreen.clearedCountLabel.draw(GameCanvas.screenGraphics, BallMatchScreen.level, 86, 137);
			}
		}
		else
		{
			// Shows level + 1 so the first board reads as 1.
			this.boardNumberLabel.draw(GameCanvas.screenGraphics, BallMatchScreen.level + 1, 47, 162);
		}

		// Drawn after the board and the falling balls, so it covers them.
		GameCanvas.screenGraphics.drawImage(BallMatchScreen.boardFrame, 0, 0, Graphics.TOP | Graphics.LEFT);
		this.bottomBar.draw(GameCanvas.screenGraphics, 0, 10, 200);
	}

	/**
	 * Releases the music and nothing else.
	 */
	public final void exitGame()
	{
		this.releaseMusic();
	}

	/**
	 * Keys 4 and 32 steer both the aimer and the ball's angle. While levelComplete is set, every
	 * key except 8192 is ignored.
	 */
	public final void handlePlayKey(int key)
	{
		int i;
		int nextState;

		switch (key)
		{
			case 4:
			{
				if (!this.levelComplete)
				{
					BallMatchScreen.aimer.onKey(key);
					Ball.changeAngle(key);
				}

				return;
			}

			case 32:
			{
				if (!this.levelComplete)
				{
					BallMatchScreen.aimer.onKey(key);
					Ball.changeAngle(key);
				}

				return;
			}

			// Launches only when the ball is not flying, starting it from (88,202). The match and
			// fall lists are reset on every press, which placeBall depends on.
			case 256:
			{
				if (!this.levelComplete)
				{
					if (BallMatchScreen.ball.getState() == 0)
					{
						BallMatchScreen.ball.setState(1);
						Ball.reset(88, 202);
					}

					BallMatchScreen.matchCount = 0;
					i = BallMatchScreen.matchList.length;

					while (true)
					{
						--i;
						if (i >= 0)
						{
							BallMatchScreen.matchList[i] = -1;
							BallMatchScreen.fallList[i] = -1;
							this.fallColors[i] = -1;
						}
						else
						{
							break;
						}
					}
				}

				return;
			}

			case 8192:
			{
				// After the last level this key leads to state 0 and the game starts over from the
				// first board, so no later save keeps a level past the last layout. After any other
				// cleared board it loads the next layout; otherwise it leads to state 5.
				if (BallMatchScreen.level == BallMatchScreen.levelCount)
				{
					BallMatchScreen.level = 0;
					nextState = 0;
				}
				else
				{
					if (this.levelComplete)
					{
						this.loadLevel();
						BallMatchScreen.idleTicks = 0;
						this.levelComplete = false;
						return;
					}

					nextState = 5;
				}

				this.changeState(nextState);
			}
		}
	}

	/**
	 * Clears the commands and binds five raw key codes to the values this class uses. 4, 32 and
	 * 256 match cases in handlePlayKey, which has no case for 2 or 64.
	 */
	public final void onEnterGame()
	{
		this.clearCommands();
		this.mapKeys(new int[]
			{
				0x100000
			}, 2);
		this.mapKeys(new int[]
			{
				0x4000000
			}, 64);
		this.mapKeys(new int[]
			{
				0x400000
			}, 4);
		this.mapKeys(new int[]
			{
				0x1000000
			}, 32);
		this.mapKeys(new int[]
			{
				0x800000
			}, 256);
	}

	/**
	 * Must run before onEnterPlay, which uses the aimer and ball created here. The nine ball
	 * images load from ball8.png down to ball0.png. The mascot image is cut into 42x59 frames and
	 * placed at (20,153). An exception from aimer.init or Ball.init is ignored.
	 */
	public final void loadPlayImages()
	{
		BallMatchScreen.boardBackground = ResourceLoader.loadImage("bg", ResourceLoader.bgOffsets[0]);
		BallMatchScreen.popImage = ResourceLoader.loadImage("ingame", ResourceLoader.ingameOffsets[5]);
		BallMatchScreen.boardFrame = ResourceLoader.loadImage("bg", ResourceLoader.bgOffsets[1]);
		this.winImage = ResourceLoader.loadImage("gamemenu", ResourceLoader.gameMenuOffsets[3]);
		this.clearedImage = ResourceLoader.loadImage("gamemenu", ResourceLoader.gameMenuOffsets[0]);
		int i = 9;

		while (true)
		{
			--i;

			if (i < 0)
			{
				BallMatchScreen.aimer = new Aimer();
				BallMatchScreen.ball = new Ball();
				BallMatchScreen.clearedCountLabel = new SpriteStrip(ResourceLoader.loadImage("ingame", ResourceLoader.ingameOffsets[8]), 10, 1);
				this.boardNumberLabel = new SpriteStrip(ResourceLoader.loadImage("ingame", ResourceLoader.ingameOffsets[7]), 11, 1);
				this.mascotSprite = new Sprite(ResourceLoader.loadImage("ingame", ResourceLoader.ingameOffsets[0]), 42, 59);
				this.mascotSprite.setPosition(20, 153);

				try
				{
					BallMatchScreen.aimer.init();
					Ball.init();
					return;
				}
				catch (Exception ignored)
				{
					return;
				}
			}

			BallMatchScreen.ballImages[i] = ResourceLoader.loadImage("ball" + i + ".png");
		}
	}

	public final void saveGame()
	{
		int[] record = new int[2];
		// Record layout: [0] is level, [1] is the sound flag as 1 or 0. loadGame reads the
		// same two fields.
		record[0] = BallMatchScreen.level;
		record[1] = this.soundOn ? 1 : 0;
		ResourceLoader.saveRecord(record);
	}

	public final void loadGame()
	{
		// Reads a two-int record in saveGame's layout. The restored level is the layout index
		// loadLevel uses on the next onEnterPlay.
		int[] record = ResourceLoader.loadRecord(2);
		BallMatchScreen.level = record[0];
		this.soundOn = record[1] == 1;
	}

	/**
	 * Receives media player events; the empty body gives them no effect here.
	 */
	public final void playerUpdate(Player player, String event, Object data)
	{
	}
}
