/*
 * Keeps a vertical list of MenuItem rows, draws it under a header image with side images, and
 * animates moves between screens. addItem builds up contentHeight and listWidth, updateScroll
 * turns contentHeight and scrollY into GameCanvas.offsetY, and paint draws the rows, skipping any
 * outside the visible band. Transitions share the static slide fields: once nextScreen and
 * slidingOut are set, update moves header, list and side image off screen, makes nextScreen
 * current and calls its reset. Key presses and held-key repeats in update move the selection
 * through moveUp and moveDown, which wrap and adjust scrollY.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The base class of the menus: draws the main menu and its submenus and moves through them.
 */
public class BaseScreen
{

	/**
	 * Y of the header image menuIcons[0]; it runs from minus that image's height up to 0 during
	 * slides.
	 */
	public static short slideY;
	/**
	 * Horizontal offset of the list; it runs from minus listWidth to 0 when sliding in.
	 */
	public static short slideX;
	/**
	 * Right edge of the side images, which are drawn right-anchored; 132 is on screen and 132 plus
	 * the image width is off screen.
	 */
	public static short imageX;
	/**
	 * Horizontal offset of the selected item's text; update lowers it by 3 per tick and wraps it
	 * to MenuItem.textStart once it has moved past the item's width.
	 */
	public static short textScroll;
	public static short labelRight;
	/**
	 * slidingOut: the screen slides out toward nextScreen; slidingIn: the new screen slides in.
	 * Input is ignored while either is set.
	 */
	public static boolean slidingIn;
	public static boolean slidingOut;
	public static boolean textScrolling;
	public static boolean firstEntry;
	/**
	 * Index into GameCanvas.menuIcons of the side image drawn by paint; update switches it between
	 * 4 and 5.
	 */
	public static byte transitionStyle;
	public Vector items;
	/**
	 * Kept within 0 to items.size() - 1 by the wrapping in moveUp and moveDown.
	 */
	public byte selectedIndex;
	/**
	 * Zero or negative; it moves by one row height at a time and is added to the vertical
	 * translation of the rows.
	 */
	public int scrollY;
	/**
	 * Sum of one menuIcons[2] height per added item.
	 */
	public short contentHeight;
	public int screenType;
	public boolean scrollingUp;
	public boolean scrollingDown;

	public short maxItemWidth;
	/**
	 * Updates left before a held Up or Down repeats: handleKey sets it to 4, and each repeat sets
	 * it to 2.
	 */
	public int repeatTimer;
	/**
	 * Grows by 10 per idle update while below 20, so it tops out at 20 from 0 or at 21 from the 1
	 * that stopScrolling sets.
	 */
	public int holdTicks;
	public short listWidth;
	public BaseScreen parent;
	public static BaseScreen nextScreen;

	/**
	 * Only allocates the empty item list; rows are added later with addItem.
	 */
	public BaseScreen(int screenType, BaseScreen parent)
	{
		this.items = new Vector();
		this.selectedIndex = 0;
		this.scrollY = 0;
		this.contentHeight = 0;
		this.maxItemWidth = 0;
		this.repeatTimer = 0;
		this.holdTicks = 0;
		this.screenType = screenType;
		this.parent = parent;
	}

	public final void addItem(final MenuItem item)
	{
		// Each item adds one row of the height of menuIcons[2]; listWidth follows the widest
		// item.
		this.contentHeight += GameCanvas.menuIcons[2].getHeight();
		this.items.addElement(item);
		if (item.width > this.maxItemWidth)
		{
			this.maxItemWidth = (short)item.width;
			// Example: an item 80 wide with a menuIcons[1] width of 12 gives listWidth 96.
			this.listWidth = (short)(item.width + GameCanvas.menuIcons[1].getWidth() + 4);
		}

	}

	/**
	 * Space for the header (its height plus 3) is reserved except on the three panel screens. Note
	 * that the height tested is the current screen's contentHeight, while the emptiness test is on
	 * this screen. Example: header 30 gives top 33; with a hudIcons[4] height of 16 there are 127
	 * pixels, so five rows of 26 (130) overflow.
	 */
	public final boolean isOverflowing()
	{
		int top = 0;
		if (GameCanvas.menuIcons != null && GameCanvas.menuIcons[0] != null)
		{
			top = GameCanvas.menuIcons[0].getHeight() + 3;
		}

		if (this == GameCanvas.menuScreen || this == GameCanvas.gameSettingsScreen || this == GameCanvas.gameControlsScreen)
		{
			top = 0;
		}

		boolean overflowing = false;
		if (!this.items.isEmpty() && GameCanvas.currentScreen.contentHeight > 176 - top - GameCanvas.hudIcons[4].getHeight())
		{
			overflowing = true;
		}

		return overflowing;
	}

	public void updateScroll()
	{
		int top = 0;
		if (GameCanvas.menuIcons != null && GameCanvas.menuIcons[0] != null)
		{
			top = GameCanvas.menuIcons[0].getHeight() + 3;
		}

		if (this == GameCanvas.menuScreen || this == GameCanvas.gameSettingsScreen || this == GameCanvas.gameControlsScreen)
		{
			top = 0;
		}

		// a list that fits is centred; a longer one starts at the top and follows scrollY
		GameCanvas.offsetY = this.isOverflowing() ? top + this.scrollY : (176 - top - GameCanvas.hudIcons[4].getHeight() >> 1) - (GameCanvas.currentScreen.contentHeight >> 1) + top;

		// Example of the centred branch: top 33, hud 16, content 100 gives 63 - 50 + 33 = 46. In
		// the overflowing branch a negative scrollY falls below top, so offsetY stays at top and
		// paint applies scrollY itself.
		if (GameCanvas.offsetY < top)
		{
			GameCanvas.offsetY = top;
		}

	}

	public final MenuItem getSelectedItem()
	{
		// Returns null for an empty list; otherwise selectedIndex must be a valid index.
		return this.items.size() > 0 ? (MenuItem)this.items.elementAt(this.selectedIndex) : null;
	}

	public void reset()
	{
		textScrolling = false;
		textScroll = 0;
		// Switches the music to track 0 unless it is already playing or the screen is menuScreen
		// or gameSettingsScreen.
		if (GameCanvas.currentTrack != 0 && this != GameCanvas.menuScreen && this != GameCanvas.gameSettingsScreen)
		{
			GameCanvas.playMusic(0);
		}

		this.updateScroll();
		if (!this.isRootScreen())
		{
			// Only the first entry or an ongoing slide-in places header, image and list at their
			// off-screen start points, from which update slides them in.
			if (firstEntry || slidingIn)
			{
				if (firstEntry)
				{
					if (GameCanvas.currentScreen == GameCanvas.languageScreen)
					{
						transitionStyle = 5;
					}

					firstEntry = false;
				}

				if (GameCanvas.currentScreen == GameCanvas.mainScreen)
				{
					transitionStyle = 4;
				}

				slidingIn = true;
				slideY = (short)(-GameCanvas.menuIcons[0].getHeight());
				imageX = (short)(132 + GameCanvas.menuIcons[transitionStyle].getWidth());
				slideX = (short)(-this.listWidth);
			}
		}
		else
		{
			// Root screens do not slide: the list sits at x 6 and both slide flags are cleared.
			slideX = 6;
			slidingIn = slidingOut = false;
		}

	}

	public void measureItems()
	{
		for (int index = 0; index < this.items.size(); ++index)
		{
			((MenuItem)this.items.elementAt(index)).measure();
		}

	}

	public void paint(final Graphics graphics, final int screenHeightStart)
	{
		// The four panel screens draw a panel reaching 10 pixels above and below the rows; the
		// other screens draw a background and the sliding header.
		if (this != GameCanvas.menuScreen && this != GameCanvas.gameSettingsScreen && this != GameCanvas.gameClearScoresScreen && this != GameCanvas.gameControlsScreen)
		{
			if (GameCanvas.progressIcons[0] != null)
			{
				GameCanvas.drawBackground(graphics);
			}
			else
			{
				graphics.fillRect(0, 0, 132, 176);
			}
			graphics.drawImage(GameCanvas.menuIcons[0], 132 >> 1, slideY, 17);
		}
		else
		{
			GameController.drawPanel(graphics, 0, screenHeightStart - 10, 132, this.contentHeight + 20);
		}

		if (!this.isRootScreen())
		{
			// Clears any translation so that the side images are placed in screen coordinates.
			graphics.translate(-graphics.getTranslateX(), -graphics.getTranslateY());
			graphics.setClip(0, 0, 132, 176);
			// Anchor 24 is RIGHT | TOP and anchor 40, below, is RIGHT | BOTTOM, so imageX is each
			// image's right edge.
			graphics.drawImage(GameCanvas.menuIcons[3], imageX, 54, 24);
			if (transitionStyle == 4)
			{
				graphics.drawImage(GameCanvas.menuIcons[transitionStyle], imageX, 84, 24);
			}
			else
			{
				int imageY = 176;
				// If header and style-5 image together are taller than the screen, the image moves
				// down so that its top meets the header's bottom. Example: heights 40 and 150 give
				// imageY 190, so the image spans 40 to 190.
				if (transitionStyle == 5 && GameCanvas.menuIcons[0].getHeight() + GameCanvas.menuIcons[5].getHeight() > 176)
				{
					imageY += GameCanvas.menuIcons[0].getHeight() + GameCanvas.menuIcons[5].getHeight() - 176;
				}

				graphics.drawImage(GameCanvas.menuIcons[transitionStyle], imageX, imageY, 40);
			}
		}

		GameCanvas.drawSoftKeys(graphics, 4, GameCanvas.currentScreen == GameCanvas.scoresScreen ? 0 : (GameCanvas.currentScreen == GameCanvas.languageScreen && GameCanvas.currentScreen.parent == GameCanvas.musicScreen || GameCanvas.currentScreen == GameCanvas.mainScreen ? -100 : (this == GameCanvas.mainScreen ? 1 : 0)));
		// From here each row is drawn at the current translation, which moves down one row height
		// per shown row.
		graphics.translate(slideX, screenHeightStart + this.scrollY);
		boolean clipped = false;
		int row = 0;

		for (int index = 0; index < this.items.size(); ++index)
		{
			MenuItem item;
			// On the main screen disabled items take no row; other screens give every item a row.
			if ((item = (MenuItem)this.items.elementAt(index)).enabled || this != GameCanvas.mainScreen)
			{
				// A row is drawn only if its bottom stays above the hudIcons[4] strip and its top
				// is not above screenHeightStart; any row left out sets clipped.
				if ((row + 1) * GameCanvas.menuIcons[2].getHeight() + screenHeightStart + this.scrollY < 176 - GameCanvas.hudIcons[4].getHeight() && row * GameCanvas.menuIcons[2].getHeight() + screenHeightStart + this.scrollY >= screenHeightStart)
				{
					item.draw(graphics, this.selectedIndex == index);
				}
				else
				{
					clipped = true;
				}

				graphics.translate(0, GameCanvas.menuIcons[2].getHeight());
				++row;
			}
		}

		// When rows were hidden and no slide is running, hudIcons[10] and hudIcons[9] are drawn
		// either side of x 66 at the bottom.
		if (clipped)
		{
			graphics.translate(-graphics.getTranslateX(), -graphics.getTranslateY());
			graphics.setClip(0, 0, 132, 176);
			if (!BaseScreen.slidingOut && !BaseScreen.slidingIn)
			{
				graphics.drawImage(GameCanvas.hudIcons[10], 61 - GameCanvas.hudIcons[10].getWidth(), 174 - GameCanvas.hudIcons[10].getHeight(), 0);
				graphics.drawImage(GameCanvas.hudIcons[9], 71, 174 - GameCanvas.hudIcons[9].getHeight(), 0);
			}
		}

	}

	/**
	 * Keys are ignored during slides and on an empty list. Left, Right, Fire and Soft1 only act on
	 * a selectable item.
	 */
	public void handleKey(final int keyCode)
	{
		if (!slidingIn && !slidingOut)
		{
			// Start delay for the held-key repeat: update decrements before testing, so the first
			// repeat comes on the fourth update.
			this.repeatTimer = 4;
			if (!this.items.isEmpty())
			{
				if (keyCode == GameCanvas.KEY_DOWN)
				{
					this.scrollingUp = false;
					this.scrollingDown = true;
					this.moveDown();
				}
				else if (keyCode == GameCanvas.KEY_UP)
				{
					this.scrollingUp = true;
					this.scrollingDown = false;
					this.moveUp();
				}
				else if (this.getSelectedItem().selectable)
				{
					if (keyCode == GameCanvas.KEY_LEFT)
					{
						this.getSelectedItem().decrement();
					}
					else if (keyCode == GameCanvas.KEY_RIGHT || keyCode == GameCanvas.KEY_FIRE || keyCode == GameCanvas.KEY_SOFT1)
					{
						this.getSelectedItem().increment();
					}
				}
			}

		}
	}

	public void update()
	{
		// While sliding in, each coordinate moves toward its resting value and is clamped there;
		// the slide ends when all three reach it. Example: listWidth 100 puts slideX at -100, and
		// five updates of 20 bring it to 0.
		if (slidingIn)
		{
			imageX -= 25;
			if (imageX <= 132)
			{
				imageX = 132;
			}

			slideY += 25;
			if (slideY > 0)
			{
				slideY = 0;
			}

			slideX += 20;
			if (slideX > 0)
			{
				slideX = 0;
			}

			if (imageX == 132 && slideY == 0 && slideX == 0)
			{
				slidingIn = false;
			}

		}
		else
		{
			if (slidingOut)
			{
				// Each coordinate steps 25 outward and snaps to its off-screen limit on the next
				// update after passing it; the swap waits until all three equal their limits
				// exactly.
				imageX = (short)(imageX >= 132 + GameCanvas.menuIcons[transitionStyle].getWidth() ? 132 + GameCanvas.menuIcons[transitionStyle].getWidth() : imageX + 25);
				slideY = (short)(slideY <= -GameCanvas.menuIcons[0].getHeight() ? -GameCanvas.menuIcons[0].getHeight() : slideY - 25);
				slideX = (short)(slideX <= -this.listWidth ? -this.listWidth : slideX - 25);
				if (imageX == 132 + GameCanvas.menuIcons[transitionStyle].getWidth() && slideY == -GameCanvas.menuIcons[0].getHeight() && slideX == -this.listWidth)
				{
					slidingOut = false;
					// slidingIn is set before nextScreen.reset runs, so reset takes the slide-in
					// branch.
					slidingIn = true;
					if (GameCanvas.slowLoad)
					{
						GameCanvas.slowLoad = false;
						ListScreen.listSlideX = 132;
						GameCanvas.screenState = 101;
						// the more games page counts its entries from 0, the high-score tables share the index
						GameCanvas.selectedLevel = 0;
						if (GameCanvas.moreGameIcons == null)
						{
							// Polls every 5 milliseconds until the more-games content reports
							// loaded, then draws it once into a throwaway 1 by 1 image.
							do
								try
								{
									Thread.sleep(5L);
								}
								catch (final InterruptedException interrupted)
								{
									interrupted.printStackTrace();
								}
							while (!GameCanvas.moreGamesLoaded);
						}

						GameCanvas.drawMoreGames(Image.createImage(1, 1).getGraphics());
					}
					else
					{
						GameCanvas.currentScreen = BaseScreen.nextScreen;
						if (!(GameCanvas.currentScreen instanceof ListScreen))
						{
							// For non-list screens, style 4 becomes 5 unless the new screen is
							// mainScreen, and style 5 always becomes 4.
							transitionStyle = (byte)(transitionStyle == 4 && GameCanvas.currentScreen != GameCanvas.mainScreen ? 5 : 4);
						}

						BaseScreen.nextScreen.reset();
						// Replaces the start positions chosen by reset, using the new style's
						// image width.
						imageX = (short)(132 + GameCanvas.menuIcons[transitionStyle].getWidth());
						slideX = (short)(-(132 - GameCanvas.menuIcons[transitionStyle].getWidth()));
					}
				}
			}
			else
			{
				if (textScrolling)
				{
					textScroll -= 3;
					if (-textScroll >= ((MenuItem)this.items.elementAt(this.selectedIndex)).width)
					{
						textScroll = MenuItem.textStart;
					}
				}

				// Held-key repeat, started by handleKey; after the first repeat one move happens
				// every second update.
				if (this.scrollingUp)
				{
					if (--this.repeatTimer <= 0)
					{
						this.moveUp();
						this.repeatTimer = 2;
					}
				}
				else if (this.scrollingDown && --this.repeatTimer <= 0)
				{
					this.moveDown();
					this.repeatTimer = 2;
				}

				if (this.holdTicks < 20)
				{
					this.holdTicks += 10;
				}
			}

		}
	}

	/**
	 * Passing the last item wraps to the first shown index and resets scrolling to the top. Then,
	 * if the selected row's bottom passes 2 pixels above the hud strip, the list scrolls one row.
	 * Example: row 26, offsetY 33, hud 16, scrollY 0: index 4 gives 5 * 26 + 33 = 163, which
	 * exceeds 158, so scrollY becomes -26.
	 */
	public void moveDown()
	{
		// on the main screen the first entry is skipped while continueItem is hidden
		final boolean skipFirst = this == GameCanvas.mainScreen && !GameCanvas.continueItem.enabled;

		if (++this.selectedIndex > this.items.size() - 1)
		{
			this.selectedIndex = 0;
			if (skipFirst)
			{
				this.selectedIndex = 1;
			}

			if (this.isOverflowing())
			{
				this.scrollY = 0;
				this.updateScroll();
			}
		}

		if ((this.selectedIndex + 1 - (skipFirst ? 1 : 0)) * GameCanvas.menuIcons[2].getHeight() + this.scrollY + GameCanvas.offsetY > 176 - (GameCanvas.hudIcons[4].getHeight() + 2))
		{
			this.scrollY -= GameCanvas.menuIcons[2].getHeight();
			this.updateScroll();
		}

		// A new selection restarts its text from the beginning.
		textScrolling = false;
		textScroll = 0;
	}

	public void moveUp()
	{
		// on the main screen the first entry is skipped while continueItem is hidden
		final boolean skipFirst = this == GameCanvas.mainScreen && !GameCanvas.continueItem.enabled;

		if (--this.selectedIndex < (skipFirst ? 1 : 0))
		{
			this.selectedIndex = (byte)(this.items.size() - 1);
			if (this.isOverflowing())
			{
				int step = 0;

				// Tries scrollY at 0, minus one row, minus two rows and so on until the last row
				// fits. Example: 6 rows of 26, offsetY 33, limit 158 gives 189, 163 and then 137,
				// so scrollY ends at -52.
				while (this.scrollY + (this.items.size() - (skipFirst ? 1 : 0)) * GameCanvas.menuIcons[2].getHeight() + GameCanvas.offsetY > 176 - GameCanvas.hudIcons[4].getHeight() - 2)
				{
					this.scrollY = -step * GameCanvas.menuIcons[2].getHeight();
					++step;
				}

				this.updateScroll();
			}
		}

		// If the selected row would start above the list top, the list scrolls down by one row.
		if ((this.selectedIndex - (skipFirst ? 1 : 0)) * GameCanvas.menuIcons[2].getHeight() + this.scrollY < 0)
		{
			this.scrollY += GameCanvas.menuIcons[2].getHeight();
			this.updateScroll();
		}

		textScrolling = false;
		textScroll = 0;
	}

	public final void stopScrolling()
	{
		this.scrollingDown = this.scrollingUp = false;
		// Setting holdTicks to 1 restarts the list-screen step size from 1.
		this.holdTicks = 1;
	}

	public final boolean isRootScreen()
	{
		// These screens skip the slide animation in reset and paint no side images.
		return this == GameCanvas.menuScreen || this == GameCanvas.gameSettingsScreen || this == GameCanvas.gameClearScoresScreen;
	}
	
	static
	{
		BaseScreen.labelRight = 70;
		// firstEntry starts true so that the first reset of a non-root screen runs the slide-in.
		BaseScreen.firstEntry = true;
		BaseScreen.slidingIn = false;
		BaseScreen.slidingOut = false;
	}
}
