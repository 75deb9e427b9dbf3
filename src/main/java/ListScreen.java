/*
 * Shows one row of TextUtil.menuTable as a scrollable text list inside a panel or, for the scores
 * screen, a level title with five name and score rows from the GameCanvas tables. reset computes
 * visibleCount, panelY and panelHeight from line height and itemSpacing. paint then gets maxScroll
 * from TextUtil.layoutItems, and handleKey and update clamp scrollOffset to it, taking bigger
 * steps as holdTicks grows. Leaving moves listSlideX from 0 to 132, after which update carries out
 * the pending high-score, more-games or ordinary screen change, and the new screen's reset starts
 * it back at 132.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Scrolling list screen whose items come from a TextUtil.menuTable row; it slides horizontally via
 * listSlideX during screen transitions instead of using the base class slide fields.
 */
public final class ListScreen extends BaseScreen {

	/**
	 * Number of entries in the menuTable row, taken at construction.
	 */
	public int itemCount;
	public int textId;
	/**
	 * Index of the first shown item, kept between 0 and maxScroll.
	 */
	public int scrollOffset;
	public boolean centered;
	/**
	 * Maximum scrollOffset; paint sets it from the layoutItems result, never below 0.
	 */
	public int maxScroll;
	/**
	 * reset sets it to the item count (5 on the scores screen); paint replaces it with the
	 * layoutItems result when that is negative and 0 otherwise, e.g. -2 stays -2 and 3 gives 0.
	 */
	public static int visibleCount;
	public static int itemSpacing;

	public static short listSlideX = 0;
	public static short panelHeight;
	public static short panelY;
	/**
	 * Horizontal offset of a level title wider than 104 pixels, lowered by 5 per paint.
	 */
	public static short introOffsetX = 0;

	/**
	 * textId selects the menuTable row; spacing is passed to the base class as screenType and
	 * also stored in the shared static itemSpacing, so the last constructed list sets it for all
	 * lists.
	 */
	public ListScreen(int textId, BaseScreen parent, int unusedOffset, int spacing, int unusedCount, boolean centered) {
		super(spacing, parent);
		itemSpacing = spacing;
		this.centered = centered;
		scrollingUp = false;
		scrollingDown = false;
		this.textId = textId;
		scrollOffset = 0;
		itemCount = TextUtil.menuTable[textId].length;
	}

	public final void paint(final Graphics graphics, int screenHeightStart) {
		if (this != GameCanvas.gameControlsScreen && this != GameCanvas.gameClearScoresScreen && GameCanvas.progressIcons[0] != null) {
			GameCanvas.drawBackground(graphics);
		}
		// These three screens show the header image and push the list down by half its height.
		if ((this == GameCanvas.musicScreen || this == GameCanvas.exitScreen || this == GameCanvas.sendScreen) && GameCanvas.menuIcons != null && GameCanvas.menuIcons[0] != null) {
			graphics.drawImage(GameCanvas.menuIcons[0], 132 >> 1, 0, 17);
			screenHeightStart += GameCanvas.menuIcons[0].getHeight() >> 1;
		}
		graphics.translate(listSlideX, 0);
		// The list uses 80 percent of this height, starting 10 percent down. Example: line height
		// 15 gives 152, so the list area is 121 pixels high from y 15.
		final int screenHeight = 176 - (8 + TextUtil.lineHeight(textId) + 1);
		if (this == GameCanvas.scoresScreen) {
			GameController.drawPanel(graphics, 0, 25, 132, panelY - 40 + panelHeight + 33);
			// Title text id is 41 for level 0 and 50 plus the level otherwise.
			int previewId = GameCanvas.selectedLevel == 0 ? 41 : 51 + GameCanvas.selectedLevel - 1;
			int previewWidth;
			if ((previewWidth = TextUtil.textWidth(previewId, 0)) > 104) {
				introOffsetX -= 5;
				// Once the title has moved left past its own width it restarts at that width on
				// the right; the clip keeps it between x 8 and 125.
				if (-introOffsetX > previewWidth) {
					introOffsetX = (short) previewWidth;
				}
				graphics.setClip(8, 0, 117, 176);
			}
			TextUtil.drawText(previewId, 0, "", 66 + introOffsetX, 40, 0, 0, graphics, 1, 132);
			// Undoes any translation left by drawing the preview, keeping only the horizontal slide,
			// before the score rows are drawn.
			graphics.translate(-graphics.getTranslateX() + listSlideX, -graphics.getTranslateY());
			graphics.setClip(0, 0, 132, 176);

			int rowY = 40 + (TextUtil.lineHeight(0) << 1);

			for (int row = 0; row < 5; ++row) {
				int score = GameCanvas.scoreTable[GameCanvas.selectedLevel][row];
				String scoreText = "" + GameCanvas.scoreTable[GameCanvas.selectedLevel][row];
				if (GameCanvas.selectedLevel == 3) {
					// this level's scores are shown as minutes and seconds
					scoreText = GameCanvas.scoreTable[GameCanvas.selectedLevel][row] % 60 <= 9 ? "0" + GameCanvas.scoreTable[GameCanvas.selectedLevel][row] % 60 : "" + GameCanvas.scoreTable[GameCanvas.selectedLevel][row] % 60;
					scoreText = GameCanvas.scoreTable[GameCanvas.selectedLevel][row] / 60 + ":" + scoreText;
				} else {
					// Other levels pad to four digits, e.g. 7 gives "0007" and 42 gives "0042";
					// values of 1000 and up are shown as they are.
					if (GameCanvas.scoreTable[GameCanvas.selectedLevel][row] <= 9) {
						scoreText = (new StringBuffer()).append("000").append(score).toString();
					} else if (GameCanvas.scoreTable[GameCanvas.selectedLevel][row] <= 99) {
						scoreText = (new StringBuffer()).append("00").append(score).toString();
					} else if (GameCanvas.scoreTable[GameCanvas.selectedLevel][row] <= 999) {
						scoreText = (new StringBuffer()).append("0").append(score).toString();
					} else {
						scoreText = (new StringBuffer()).append("").append(score).toString();
					}
				}
				TextUtil.drawText(GameCanvas.nameTable[GameCanvas.selectedLevel][row], 12, rowY, 0, 0, graphics, 0, 10000);
				TextUtil.drawText(scoreText, 122, rowY, 0, 0, graphics, 8, 10000);
				rowY += TextUtil.lineHeight(0);
			}

			// The soft key is hidden (-100) while the level's top score is 0.
			GameCanvas.drawSoftKeys(graphics, GameCanvas.scoreTable[GameCanvas.selectedLevel][0] != 0 ? 2 : -100, 0);
			if (!BaseScreen.slidingOut && !BaseScreen.slidingIn) {
				graphics.drawImage(GameCanvas.hudIcons[3], 61 - GameCanvas.hudIcons[3].getWidth(), 174 - GameCanvas.hudIcons[3].getHeight(), 0);
				graphics.drawImage(GameCanvas.hudIcons[6], 71, 174 - GameCanvas.hudIcons[6].getHeight(), 0);
			}

		} else {
			// The panel reaches 15 pixels above and below the area computed in reset.
			GameController.drawPanel(graphics, 0, panelY - 15, 132, panelHeight + 30);
			GameCanvas.drawSoftKeys(graphics, !centered || this == GameCanvas.newRoundScreen ? 4 : -100, this == GameCanvas.musicScreen ? 1 : 0);
			graphics.translate(listSlideX, 0);
			if (!centered) {
				// Items are laid out 52 pixels across and moved up by scrollOffset rows of line
				// height plus itemSpacing.
				maxScroll = TextUtil.layoutItems(textId, 52, -(scrollOffset * (TextUtil.lineHeight(textId) + itemSpacing)), 13, screenHeightStart, (screenHeight << 3) / 10, graphics, 1, itemSpacing);
			} else {
				int centerOffset = 0;
				final int listHeight = (screenHeight << 3) / 10;
				final int itemsHeight;
				// When the items are shorter than the list area they are centred in it. Example: 4
				// rows of 20 in 121 pixels give an offset of 20.
				if ((itemsHeight = TextUtil.menuTable[textId].length * (TextUtil.lineHeight(textId) + itemSpacing)) < listHeight) {
					centerOffset = listHeight - itemsHeight >> 1;
				}

				maxScroll = TextUtil.layoutItems(textId, 52, -(scrollOffset * (TextUtil.lineHeight(textId) + itemSpacing)), 13, screenHeight / 10 + centerOffset, (screenHeight << 3) / 10, graphics, 1, itemSpacing);
			}

			visibleCount = maxScroll;
			maxScroll = Math.max(maxScroll, 0);
			visibleCount -= maxScroll;
			if (maxScroll > 0) {
				graphics.setClip(0, 0, 132, 176);
				int barY = screenHeight / 10;
				int barHeight = (screenHeight << 3) / 10;
				graphics.setColor(0);
				graphics.drawRect(118, barY, 6, barHeight - 1);
				int trackHeight = barHeight - 4;
				// The remainder of the track is added to the thumb, so that at the last offset the
				// thumb reaches the track end. Example: bar 121, track 117, maxScroll 3: step 29
				// and thumb 30, spanning 89 to 119 at offset 3.
				final int thumbStep = trackHeight / (maxScroll + 1);
				final int thumbHeight = trackHeight % (maxScroll + 1) + thumbStep;
				graphics.fillRect(120, barY + 2 + scrollOffset * thumbStep, 3, thumbHeight);

			}
		}
	}

	/**
	 * On the scores screen Left and Right cycle the level through 2, 3, 4 and 6, skipping 0, 1 and
	 * 5. Example: Right from 6 gives 7, then 0, then 2; Left from 2 gives 1, then 6.
	 */
	public final void handleKey(final int keyCode) {
		if (!BaseScreen.slidingIn && !BaseScreen.slidingOut) {
			if (this == GameCanvas.scoresScreen) {
				if (keyCode == GameCanvas.KEY_RIGHT) {
					++GameCanvas.selectedLevel;
					if (GameCanvas.selectedLevel >= 7) {
						GameCanvas.selectedLevel = 0;
					}
					if (GameCanvas.selectedLevel == 0 || GameCanvas.selectedLevel == 1) {
						GameCanvas.selectedLevel = 2;
					}
					if (GameCanvas.selectedLevel == 5) {
						GameCanvas.selectedLevel = 6;
					}
					this.reset();
				} else if (keyCode == GameCanvas.KEY_LEFT) {
					--GameCanvas.selectedLevel;
					if (GameCanvas.selectedLevel <= -1) {
						GameCanvas.selectedLevel = 6;
					}
					if (GameCanvas.selectedLevel == 0 || GameCanvas.selectedLevel == 1) {
						GameCanvas.selectedLevel = 6;
					}
					if (GameCanvas.selectedLevel == 5) {
						GameCanvas.selectedLevel = 4;
					}
					this.reset();
				}
			}

			// A new press restarts the step size at 1.
			this.holdTicks = 0;
			// Fire and the soft keys leave the list and reset scroll; only Up and Down restart the
			// repeat timer, every other key returns early.
			if (keyCode != GameCanvas.KEY_FIRE && keyCode != GameCanvas.KEY_SOFT1 && keyCode != GameCanvas.KEY_SOFT2) {
				if (keyCode == GameCanvas.KEY_UP) {
					this.scrollingUp = true;
					this.scrollingDown = false;
					this.moveUp();
				} else if (keyCode == GameCanvas.KEY_DOWN) {
					this.scrollingUp = false;
					this.scrollingDown = true;
					this.moveDown();
				} else {
					return;
				}

				// moveUp or moveDown has already run once; the held key repeats after this delay.
				this.repeatTimer = 3;
			} else {
				this.scrollingUp = false;
				this.scrollingDown = false;
				this.scrollOffset = 0;
				// The controls screen goes back through switchScreen instead of sliding.
				if (this == GameCanvas.gameControlsScreen) {
					GameCanvas.switchScreen(parent, null, 100);
				} else {
					BaseScreen.nextScreen = parent;
					BaseScreen.slidingOut = true;
				}
			}
		}
	}

	public final void update() {
		if (BaseScreen.slidingOut) {
			if (listSlideX >= 132) {
				BaseScreen.slidingOut = false;
				BaseScreen.slidingIn = true;
				// Leaving the more-games page (state 101) drops its icons and returns to the main
				// screen.
				if (GameCanvas.screenState == 101) {
					GameCanvas.moreGameIcons = null;
					GameCanvas.screenState = 0;
					GameCanvas.currentScreen = GameCanvas.mainScreen;
					return;
				}

				if (GameCanvas.inHighScores) {
					GameCanvas.inHighScores = false;
					// Leaving the high score table records the result; a following level with a
					// status other than 1 waits for upload instead of returning to the tables.
					GameController.recordResult(GameController.lastMode + 1, GameController.lastScore, GameCanvas.highScoreScreen.getName());
					if (GameController.hasNextLevel && GameController.lastStatus != 1) {
						GameController.waitingForUpload = true;
						GameCanvas.gameMode = 1;
						return;
					}

					GameController.prepareLevel();
					GameCanvas.selectedLevel = GameController.hasNextLevel ? GameController.lastMode + 1 : 0;
					GameCanvas.gameMode = 0;
					GameCanvas.currentScreen = GameCanvas.scoresScreen;
					GameCanvas.switchScreen(GameCanvas.currentScreen, null, 100);
					return;
				}

				// With slowLoad set, leaving either opens state 102, when more games exist, or
				// exits the game.
				if (GameCanvas.slowLoad) {
					GameCanvas.selectedLevel = 0;
					if (GameCanvas.hasMoreGames) {
						GameCanvas.screenState = 102;
					} else {
						GameCanvas.exitGame();
					}

					if (GameCanvas.moreGameIcons == null) {
						do {
							try {
								Thread.sleep(5L);
							} catch (final InterruptedException interrupted) {
								interrupted.printStackTrace();
							}
						} while (!GameCanvas.moreGamesLoaded);
					}

					// Draws once into a throwaway 1 by 1 image, only for the side effects of
					// drawMoreGames.
					GameCanvas.drawMoreGames(Image.createImage(1, 1).getGraphics());
					return;
				}

				// Dropping progressIcons makes both paint methods skip drawBackground;
				// BaseScreen.paint then fills the background plainly instead.
				if (GameCanvas.currentScreen == GameCanvas.exitScreen && BaseScreen.nextScreen == GameCanvas.menuScreen) {
					GameCanvas.progressIcons = null;
				}

				GameCanvas.currentScreen = BaseScreen.nextScreen;
				// slidingIn is already set here, so reset starts the new screen at listSlideX 132.
				BaseScreen.nextScreen.reset();
			} else {
				listSlideX += 25;
			}
		} else {
			if (BaseScreen.slidingIn) {
				listSlideX -= 25;
				if (listSlideX <= 0) {
					listSlideX = 0;
					BaseScreen.slidingIn = false;
				}
				// Scrolling is paused until the slide-in finishes.
				return;
			}

			// repeatTimer is decremented on every update and not restored, so once it reaches 0 a
			// held key moves the list on every update.
			if (scrollingUp) {
				if (repeatTimer <= 0) {
					moveUp();
				}
			} else if (scrollingDown && repeatTimer <= 0) {
				moveDown();
			}

			--this.repeatTimer;
			if (this.holdTicks < 20) {
				// Steps of 3 take holdTicks to 21 at most, so moveDown and moveUp grow from 1 to 3
				// items per move.
				this.holdTicks += 3;
			}

		}
	}

	public final void moveDown() {
		// Example: holdTicks 9 gives a step of 2.
		int step = this.holdTicks / 8 + 1;
		this.scrollOffset = this.scrollOffset + step > this.maxScroll ? this.maxScroll : this.scrollOffset + step;
	}

	public final void moveUp() {
		this.scrollOffset -= this.holdTicks / 8 + 1;
		if (this.scrollOffset < 0) {
			this.scrollOffset = 0;
		}
	}

	public final void updateScroll() {
		// Centres visibleCount rows on the 176-pixel height. Example: row 20 and 4 rows give 78 -
		// 40 = 38.
		GameCanvas.offsetY = (176 - (TextUtil.lineHeight(textId) + itemSpacing) >> 1) - ((TextUtil.lineHeight(textId) + itemSpacing) * visibleCount >> 1);
	}

	/**
	 * Left empty: rows are measured by TextUtil layout, not by MenuItem.measure.
	 */
	public final void measureItems() {
	}

	public final void reset() {
		// Moves a level of 0, 1 or 5 onto one that the scores screen shows.
		if (this == GameCanvas.scoresScreen) {
			if (GameCanvas.selectedLevel == 0 || GameCanvas.selectedLevel == 1) {
				GameCanvas.selectedLevel = 2;
			}
			if (GameCanvas.selectedLevel == 5) {
				GameCanvas.selectedLevel = 6;
			}
		}
		introOffsetX = 0;
		// A screen sliding in starts fully off screen at 132 so it slides back in.
		listSlideX = BaseScreen.slidingIn ? (short) 132 : (short) 0;
		// Text is rewrapped, to 104 for screenType 1 or 52 for screenType 8, except while
		// sendingScreen is current.
		if (GameCanvas.currentScreen != GameCanvas.sendingScreen) {
			if (screenType == 1) {
				TextUtil.wrapItem(textId, 104, true);
			}
			if (screenType == 8) {
				TextUtil.wrapItem(textId, 52, true);
			}
		}
		// The tables screen always lays out its five score rows regardless of the menu table
		// length.
		visibleCount = this == GameCanvas.scoresScreen ? 5 : TextUtil.menuTable[textId].length;
		this.updateScroll();
		final int availableHeight = 176 - (8 + TextUtil.lineHeight(textId) + 1);
		final int listHeight = (availableHeight << 3) / 10;
		final int itemsHeight = visibleCount * (TextUtil.lineHeight(textId) + itemSpacing);
		final int shownHeight;
		// Non-centred lists put the panel at the offsetY just computed. Centred lists that fit are
		// centred in the list area, e.g. 152 available, 121 list and 80 items give panelY 35;
		// longer ones fill the whole area.
		if (!centered) {
			panelY = (short) GameCanvas.offsetY;
			shownHeight = itemsHeight;
		} else if (itemsHeight < listHeight) {
			panelY = (short) (availableHeight / 10 + (listHeight - itemsHeight >> 1));
			shownHeight = itemsHeight;
		} else {
			panelY = (short) (availableHeight / 10);
			shownHeight = (availableHeight << 3) / 10;
		}
		panelHeight = (short) shownHeight;
		if ((this == GameCanvas.musicScreen || this == GameCanvas.exitScreen || this == GameCanvas.sendScreen) && GameCanvas.menuIcons != null && GameCanvas.menuIcons[0] != null) {
			// Matches the shift that paint applies under the header image.
			panelY += GameCanvas.menuIcons[0].getHeight() >> 1;
		}
		// Any held-key scrolling stops when a screen is reset.
		this.scrollingUp = false;
		this.scrollingDown = false;
	}
}
