import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
	public static Entity selectedEntity;
	public static Entity focusEntity;
	public static int modeIndex = 0;
	public static byte gameState;
	public static boolean stateFlag = false;
	public static Entity[] effectEntities;
	public static byte currentLayer = -1;
	public static int mapMinX;
	public static int mapMaxX;
	public static int mapMinY;
	public static int mapMaxY;
	public static int[] layerWidths;
	public static int[] layerXOffsetLUT;
	public static int[] layerHeightLUT;
	public static byte[][] tileFlags;
	public static int tileSize;
	public static short[][] tileData;
	public static short tileOffsetX;
	public static short tileOffsetY;
	public static Vector entities = new Vector<>(24);
	public static Entity controlEntity;
	public static Entity timerEntity;
	public static Entity[][] entityGrid;
	public static byte screenMode = 8;
	public static int frameCounter = 0;
	public static TileSet[] tilesets = new TileSet[2];
	public static byte[][][] tileMaps;
	public static int canvasWidth;
	public static int canvasHeight;
	public static byte[][] tileFlipMaps;
	public static String textBuffer;
	public static byte scoreBase;
	public static int hours;
	public static int minutes;
	public static int seconds;
	public static int tickCounter;
	public static int elapsedSeconds;
	public static Image hudImage;
	public static Graphics hudGraphics;
	private static Entity indicator;
	public static boolean squadMode;
	public static boolean altMode;
	public static boolean alertActive;
	public static boolean cursorMode;
	public static boolean timerVisible;
	public static boolean flashSuppressed;
	public static byte alertTimer;
	public static short targetTier;
	public static short threatLevel;
	public static short messageTimer;
	private static Entity indicatorAnchor;
	public static Entity alertSprite;
	public static int xlp;
	public static int ylp;
	public static byte nextSlot;
	public static byte cooldown;
	public static int topRatingCount;
	public static int midRatingCount;
	public static int lowRatingCount;
	public static int bonusRatingCount;
	public static int squadSize;
	public static int squadMembers;
	public static int totalSeconds;
	public static int maxSquadSize;
	public static short[] keyList;
	public static int bonusLevel;
	public static int hitCount;
	public static int timeLimit;
	public static int[] levelInfo;
	public static short[][] tileInfo;
	public static boolean freeBuildMode;

	/**
	 * Draws the top bar and the timed-round overlay. The clock part of the bar is cached in
	 * hudImage and only repainted once per clock second; every other frame reuses the cached
	 * image.
	 */
	public static final void drawHud(Graphics graphics) {
		//if we havent created the backbuffer, do so now
		if(hudImage == null) {
			// Created on first use and kept, so the clock stays visible on frames where it is not
			// redrawn.
			hudImage = Image.createImage(120,19);
			hudGraphics = hudImage.getGraphics();
		}

		int bottomY = 320 - ScreenLayout.bottomBarHeight;
		if(screenMode == 0) {
			graphics.setClip(0, 0, 240, 320);

			graphics.setColor(3431020);
			graphics.fillRect(0,0,120,19);
			graphics.setColor(9290478);
			graphics.drawLine(0,19,240,19);
			// tickCounter runs 9 down to 0 and rolls below zero every tenth frame, so one clock
			// second is ten HUD frames, and the clock stops whenever gameState is not 0.
			if(gameState == 0)
				tickCounter--;

			//once per second: redraw the clock
			if (tickCounter < 0) {
				tickCounter = 9;
				hudGraphics.setColor(3431020);
				hudGraphics.fillRect(0,0,12,19);
				hudGraphics.setColor(1781817);
				hudGraphics.fillTriangle(0, 0, 11, 0, 11, 11);
				hudGraphics.fillRect(11,0,109,19);
				hudGraphics.setColor(3431020);
				hudGraphics.fillTriangle(109, 0, 120, 0, 120, 11);

				// Seconds carry into minutes before the minutes test, so a 59:59 rollover finishes
				// in a single tick. Hours wrap from 23 to 0.
				totalSeconds++;
				seconds++;
				if(seconds > 59) {
					seconds = 0;
					minutes++;
				}
				if(minutes > 59) {
					minutes = 0;
					hours++;
				}
				if(hours > 23) {
					hours = 0;
				}
				// cooldown drops once per clock second, not once per frame.
				if(cooldown > 0)
					cooldown--;

				textBuffer = "";
				//Draw the time
				if(hours < 10) {
					//append a zero
					appendNumber(0);
				}
				appendNumber(hours);
				appendString(93);
				if(minutes < 10) {
					//append a zero
					appendNumber(0);
				}
				appendNumber(minutes);
				appendString(93);
				if(seconds < 10) {
					//append a zero
					appendNumber(0);
				}
				appendNumber(seconds);

				// Anchor 20 is Graphics.TOP | Graphics.LEFT, so the cached clock fills the right
				// half, x 120 to 240, next to the bar filled at x 0 to 120.
				drawText(hudGraphics,-2,19,3,20,33,0);

			}
			//paint the top bar
			graphics.drawImage(hudImage, 120,0,20);

			if(messageTimer > 0) {
				if(!cursorMode)
					messageTimer--;
				// Parked at -2 on reaching zero, so the > 0 test stops it counting any further.
				if(messageTimer == 0)
					messageTimer = -2;
			}


			if(timerVisible && gameState == 0) {
				short effectIndex = controlEntity.stats[6];
				// With timeLimit 60 and elapsedSeconds 1 this gives 60. The value is read before
				// elapsedSeconds rises on this frame.
				int timer = (squadMode ? (int) timerEntity.stats[9] : timeLimit) - (elapsedSeconds - 1);
				// Counts on the frame where tickCounter is 0, which is the frame just before the
				// clock rolls over.
				if(!cursorMode && gameState == 0 && tickCounter == 0)
					elapsedSeconds++;
				int lowTime = timer < (altMode ? 10 : 30) ? 1 : 0;
				// Colour 0 in squad mode without altMode. Otherwise colour 2 when time is low,
				// else colour 1.
				int timerColor = squadMode && !altMode ? 0 : lowTime != 0 ? 2 : 1;

				if(!cursorMode && gameState == 0) {
					textBuffer = "";
					appendNumber(timer);
					textBuffer += " ";
					textBuffer += ".";

					//low time blinks every fourth frame
					if(lowTime == 0 || (frameCounter % 4) != 0) {
						timerColor = squadMode && !altMode ? 0 : 1;
					}

					// The returned end x places the tenths digit, tickCounter, directly after the
					// seconds and the ".".
					int textEnd = drawText(graphics,-2,120,23,17,35,timerColor);

					textBuffer = "";
					appendNumber(tickCounter);
					drawText(graphics,-2,textEnd,28,20,33,timerColor);

					if(levelInfo[24] > 0) {
						levelInfo[24]--;

						textBuffer = "";
						appendString(23);
						textBuffer += " ";
						appendNumber(controlEntity.linked.stats[9]);
						// Shown on 6 of every 10 frames while levelInfo[24] counts down.
						if((levelInfo[24] % 10) < 6)
							drawText(graphics,-2,120,40,17,33,0);
					}
					// timer and tickCounter are both 0 on one frame only. On the next frame
					// elapsedSeconds has grown and timer is -1, so this fires once.
					if(gameState == 0 && timer == 0 && tickCounter == 0) {

						if(!squadMode) {
							// Nine effects around the screen centre (120,160): the centre itself
							// and diagonal offsets of ±70 and ±30.
							effectEntities[effectIndex].spawnEffect(0, (short)(tileOffsetX + 120), (short)(tileOffsetY + 160), (short)5, (byte)0, true);
							effectEntities[effectIndex].spawnEffect(0, (short)(tileOffsetX + 120 + 70), (short)(tileOffsetY + 160 + 70), (short)5, (byte)0, true);
							effectEntities[effectIndex].spawnEffect(0, (short)(tileOffsetX + 120 - 70), (short)(tileOffsetY + 160 - 70), (short)5, (byte)0, true);
							effectEntities[effectIndex].spawnEffect(0, (short)(tileOffsetX + 120 + 70), (short)(tileOffsetY + 160 - 70), (short)5, (byte)0, true);
							effectEntities[effectIndex].spawnEffect(0, (short)(tileOffsetX + 120 - 70), (short)(tileOffsetY + 160 + 70), (short)5, (byte)0, true);

							effectEntities[effectIndex].spawnEffect(0, (short)(tileOffsetX + 120 + 30), (short)(tileOffsetY + 160 + 30), (short)5, (byte)0, true);
							effectEntities[effectIndex].spawnEffect(0, (short)(tileOffsetX + 120 - 30), (short)(tileOffsetY + 160 - 30), (short)5, (byte)0, true);
							effectEntities[effectIndex].spawnEffect(0, (short)(tileOffsetX + 120 + 30), (short)(tileOffsetY + 160 - 30), (short)5, (byte)0, true);
							effectEntities[effectIndex].spawnEffect(0, (short)(tileOffsetX + 120 - 30), (short)(tileOffsetY + 160 + 30), (short)5, (byte)0, true);
						}
						if(altMode)
							endTimedRound(Game.leader, 1);
						else
							endTimedRound(Game.leader, -1);
					}

				}
				if(squadMode) {
					int size = squadSize;
					textBuffer = "";
					if(altMode) {
						appendString(1032);
						textBuffer += " ";
						appendNumber(maxSquadSize);
					} else {
						appendString(96);
						textBuffer += " ";
						appendNumber(size);
					}
					drawText(graphics,-2,4,3,20,32,0);
				}

				if(levelInfo[11] > 0) {
					if(!cursorMode) {
						levelInfo[11]--;

						int squadColor = (squadMembers > 1 ? 2 : 1);
						textBuffer = "";
						appendString(100);
						drawText(graphics,-2,120,bottomY,17,33,squadColor);
						return;
					}
				} else if(levelInfo[9] > 0 && !cursorMode) {
					levelInfo[9]--;

					// Visible on 8 of every 10 frames.
					if((frameCounter % 10) < 8)
						drawText(graphics,47,120,bottomY,17,33,1);
				}
			}
		}

	}


	/**
	 * Only screenMode 25 starts the view at listTop; every other mode starts it 20 pixels higher.
	 */
	public static final void layoutView() {
		if(screenMode == 25) {
			ScreenLayout.viewTop = ScreenLayout.listTop;
		} else {
			ScreenLayout.viewTop = ScreenLayout.listTop - 20;
		}
		ScreenLayout.viewLeft = 0;

		ScreenLayout.viewWidth = ScreenLayout.fullWidth;
		ScreenLayout.viewHeight = ScreenLayout.fullHeight;

		ScreenLayout.centerX = ScreenLayout.viewWidth >> 1;
		ScreenLayout.centerY = ScreenLayout.viewHeight >> 1;

		canvasWidth = ScreenLayout.viewWidth;
		canvasHeight = ScreenLayout.viewHeight;

		// Without tileInfo, the camera is centred on the cursor before the pan starts.
		if(tileInfo == null) {
			tileOffsetX = (short)(Game.cursor.posX - ScreenLayout.centerX);
			tileOffsetY = (short)(Game.cursor.posY - ScreenLayout.centerY);
			startPan(Game.cursor.posX, Game.cursor.posY,1);
		}

	}


	/**
	 * Columns run through endIndexX inclusive, but rows stop before endIndexY. currentLayer must
	 * be set to a valid layer first, since it starts at -1.
	 */
	public static final void drawTiles(Graphics graphics,int startIndexX,int startIndexY,int endIndexX,int endIndexY) {

		graphics.setClip(ScreenLayout.viewLeft, ScreenLayout.viewTop, ScreenLayout.viewWidth, ScreenLayout.viewHeight);
		int startX = startIndexX * tileSize - tileOffsetX + ScreenLayout.viewLeft;
		int y = startIndexY * tileSize - tileOffsetY + ScreenLayout.viewTop;

		for (int j = startIndexY; j < endIndexY; j++) {
			//Render Each Tile In The Row.

			int x = startX;
			for (int i = startIndexX; i <= endIndexX; i++) {
				int tile;
				//Invalidate The Index If It Lies Outside The Tile-Maps Range.
				if(i >= mapMinX && i < mapMaxX &&
				j >= mapMinY && j < mapMaxY) {
					//Calculate The Index Of The Tile.
					tile = (j - layerHeightLUT[currentLayer]) * layerWidths[currentLayer] + i - layerXOffsetLUT[currentLayer];
				} else {
					tile = -1;
				}

				// Tiles flagged 0x20 are painted black unless freeBuildMode is on.
				if(tile >= 0 && (freeBuildMode || (tileFlags[currentLayer][tile] & 0x20) == 0)) {
					//two tiles share one byte of flip bits
					byte flipBits = tileFlipMaps[currentLayer][tile >> 1];

					// Layer 1 is drawn first and layer 0 over it. A missing layer-1 tile is
					// blacked out; a missing layer-0 tile leaves layer 1 showing.
					for(int layer = 1; layer >= 0; layer--) {
						byte mapIndex;
						if((mapIndex = tileMaps[currentLayer][layer][tile]) != -1){
							int index = mapIndex & 0xff;

							int val = 0;
							// Shift binds looser than + and -, so this is 1 << (5 - 4*(tile&1) +
							// 2*layer). Even tiles use bits 7..4, odd tiles bits 3..0. For tile 5
							// on layer 0 this tests bit 1 for val bit 0 and bit 0 for val bit 1.
							int bit = 1 << 5-((tile&1) << 2)+(layer << 1);
							if((flipBits & bit) != 0)
								val = 1;
							if((flipBits & bit >> 1) != 0)
								val |= 2;
							tilesets[layer].drawTile(graphics, index & 0xff, x, y, val);
						} else if(layer > 0) {
							graphics.setColor(0);
							graphics.fillRect(x,y, tileSize, tileSize);
						}

					}
				} else {
					//Ensure Tiles With Invalid Indices Have No Visual Representation.
					graphics.setColor(0);
					graphics.fillRect(x,y, tileSize, tileSize);
				}
				//Skip One Tile Along The X Axis For The Next Pass.
				x += tileSize;
			}
			//Skip One Tile Along The Y Axis.
			y += tileSize;
		}

	}

	public static final void drawTargetIndicators(Graphics graphics) {
		if(!cursorMode) {
			short cursorX = Game.cursor.posX;
			short cursorY = Game.cursor.posY;
			for(int i = 0;i < entities.size();i++) {
				Entity c;
				// Only type 46 with flag 8 and a slot, lying outside a 48 by 45 box around the
				// cursor (offset 21 vertically).
				if((c = (Entity)entities.elementAt(i)).type == 46 &&
				(c.flags & 8) != 0 && c.slot > -1 &&
				(distance(cursorX - c.posX, 0) > 48 || distance(0, cursorY - c.posY + 21) > 45))
				{
					//get the direction between the entities
					byte dir = computeDirection(8, c.posX - cursorX, c.posY - 21 - cursorY);
					int radius = 50;
					// Even directions sit 70 from the anchor; odd directions sit 50.
					if(dir == 0 || dir == 2 || dir == 4 || dir == 6)
						radius = 70;
					indicator.variant = 0;
					// Indicators for targets with hitTimer running are drawn on odd frames only,
					// so they blink.
					if(c.hitTimer > 0) {
						if((frameCounter % 2) != 0) {
							indicator.setAnimation(28 + dir);
							indicator.posX = (short)(indicatorAnchor.posX + Entity.dirX[dir] * radius);
							indicator.posY = (short)(indicatorAnchor.posY + Entity.dirY[dir] * radius);
							indicator.draw(graphics, true);
						}
					} else {
						indicator.setAnimation(28 + dir);
						indicator.posX = (short)(indicatorAnchor.posX + Entity.dirX[dir] * radius);
						indicator.posY = (short)(indicatorAnchor.posY + Entity.dirY[dir] * radius);
						indicator.draw(graphics, true);
					}
				}
			}
			if(nextSlot > -1 && Game.leader.target != null &&
			distance(cursorX - Game.leader.target.posX, cursorY - Game.leader.target.posY + 20) > 48) {
				byte dir = computeDirection(8, Game.leader.target.posX - cursorX, Game.leader.target.posY - cursorY);
				int radius = 50;
				if(dir == 0 || dir == 2 || dir == 4 || dir == 6)
					radius = 70;
				indicator.variant = 1;
				indicator.setAnimation(28 + dir);
				indicator.posX = (short)(indicatorAnchor.posX + Entity.dirX[dir] * radius);
				indicator.posY = (short)(indicatorAnchor.posY + Entity.dirY[dir] * radius);
				indicator.draw(graphics, true);
			}
		}
	}

	public static final void showAlert(Entity alert, boolean enable) {
		alertActive = enable;
		if(enable)
			alertTimer = 25;
	}

	public static final void setCursorMode(boolean val, short startX, short startY) {
		if(val) {
			cursorMode = true;
			Game.cursor.posX = startX;
			Game.cursor.posY = startY;
			Game.leader.posX = startX;
			Game.leader.posY = startY;
			tileOffsetX = (short)(Game.cursor.posX - ScreenLayout.centerX);
			tileOffsetY = (short)(Game.cursor.posY - ScreenLayout.centerY);
			Game.leader.updateGridCell();
			return;
		}
		if(cursorMode) {
			// Leaving cursor mode always resets to xlp 72, ylp 112, which puts the cursor at (352,
			// 416).
			xlp = 72;
			ylp = 112;
			levelInfo[6] = 1;
			Game.cursor.posX = (short)((xlp*3)-56+192);
			Game.cursor.posY = (short)((ylp*3)-112+192);
			startPan(Game.cursor.posX, Game.cursor.posY, 1);
			updateCamera();
			Game.leader.posX = Game.cursor.posX;
			Game.leader.posY = Game.cursor.posY;
			// Called after every leader move so its grid cell matches the new position.
			Game.leader.updateGridCell();
		}
		cursorMode = false;
	}

	/**
	 * keyList acts as a set of held keys, and slots below 1 count as free. A release clears the
	 * first match. A press returns true only when the key is already held. A new key takes the
	 * first free slot and is dropped if none is free.
	 */
	public final static boolean updateKeyState(short keyId, boolean keyState) {
		if(!keyState) {
			for(int i=0;i<keyList.length;i++)
				if(keyId == keyList[i]) {
					keyList[i] = -1;
					return false;
				}
		}

		for(int i=0;i<keyList.length;i++)
			if(keyId == keyList[i])
				return true;

		if(keyState) {
			for(int i=0;i<keyList.length;i++)
				if(keyList[i] < 1) {
					keyList[i] = keyId;
					return false;
				}
		}
		return false;
	}

	public final static void drawAlert(Graphics graphics) {
		if(alertActive)
		{
			int drawX;
			// The box goes 30 pixels left of xlp when xlp > 72; otherwise it goes 130 pixels to
			// the right.
			if(xlp > 72)
				drawX = xlp - 30;
			else
				drawX = xlp + 130;
			int drawY = ylp+64;
			alertSprite.setPosition((short)drawX,(short)drawY);

			// Same priority and threatLevel bands (8, 25) as rateHit.
			if(bonusLevel > 1)
			{
				alertSprite.setAnimation(10);
			} else if(hitCount > 1) {
				alertSprite.setAnimation(9);
			}
			else if (threatLevel < 8)
				alertSprite.setAnimation(8);
			else if (threatLevel < 25)
				alertSprite.setAnimation(7);
			else
				alertSprite.setAnimation(11);

			//first draw the background

			graphics.setClip(0, 0, 240, 320);

			//background color
			graphics.setColor(3431020);

			graphics.fillRect(drawX-25, drawY-44, 40, 45);

			graphics.setColor(9290478);
			graphics.drawRect(drawX-25, drawY-44, 40, 45);

			alertSprite.draw(graphics,true);

			// Starting from 25 set by showAlert, the dot shows while bit 1 is set, which is 2
			// frames on and 2 off. At zero the alert and hitCount are cleared.
			if(--alertTimer > 0) {
				if((alertTimer &  0x2) != 0) {
					graphics.setColor(16711680);

					if(!flashSuppressed) {
						if(threatLevel < 8)
						{
							graphics.fillArc(drawX+-8,drawY+-36, 5, 5, 0, 360);
						}
						else if (threatLevel < 25)
						{
							if(targetTier< 8)
								graphics.fillArc(drawX+-18,drawY+-32, 5, 5, 0, 360);
							else if(targetTier < 11)
								graphics.fillArc(drawX+-4,drawY+-28, 5, 5, 0, 360);
							else
								graphics.fillArc(drawX+1,drawY+-34, 5, 5, 0, 360);
						} else {
							if(targetTier < 8)
								graphics.fillArc(drawX+-3,drawY+-14, 5, 5, 0, 360);
							else
								graphics.fillArc(drawX+9,drawY+-16, 5, 5, 0, 360);
						}
					}
				}
			} else {
				hitCount = 0;
				alertActive = false;
				flashSuppressed = false;
			}

		}
	}
	/**
	 * Increments a rating counter on each call, so it must be called once per hit. hitCount does
	 * not change the result: both branches use the same threatLevel bands.
	 */
	public final static int rateHit() {
		int val = 0;
		if(bonusLevel > 1) {
			bonusRatingCount++;
			val = 4;
		} else if(hitCount > 1) {
			if(threatLevel < 8) {
				topRatingCount++;
				val = 3;
			} else if(threatLevel < 25) {
				midRatingCount++;
				val = 2;
			} else {
				lowRatingCount++;
				val = 1;
			}
		} else if(hitCount <= 1)
		{
			if(threatLevel < 8) {
				topRatingCount++;
				val = 3;
			} else if(threatLevel < 25) {
				midRatingCount++;
				val = 2;
			} else {
				lowRatingCount++;
				val = 1;
			}
		}
		return val;
	}

	public final static int computeScore(boolean outlaw) {
		int scoreMultiplierKill = 50;
		int scoreMultiplierInjure = 100;
		int scoreMultiplierDrop = 1000;
		int scoreMultiplierOutlaw = -500;
		// scoreBase 8 halves the defaults and 2 doubles them. With the defaults, ratings 1 to 4
		// give 100, 200, 500 and 1000.
		if(scoreBase == 8) {
			scoreMultiplierKill = 25;
			scoreMultiplierInjure = 50;
			scoreMultiplierDrop = 500;
			scoreMultiplierOutlaw = -250;
		} else if (scoreBase == 2) {
			scoreMultiplierKill = 100;
			scoreMultiplierInjure = 200;
			scoreMultiplierDrop = 2000;
			scoreMultiplierOutlaw = -1000;
		}

		// Returns before rateHit, so outlaw scores leave the rating counters unchanged.
		if(outlaw)
			return scoreMultiplierOutlaw;
		int type = rateHit();

		int val = 0;

		switch(type) {
			case 1:
				val = scoreMultiplierKill << 1;
				break;
			case 2:
				val = scoreMultiplierInjure << 1;
				break;
			case 3:
				val = scoreMultiplierDrop >> 1;
				break;
			case 4:
				val = scoreMultiplierDrop;
				break;
		}

		return val;
	}

	public final static void drawEnemyIndicators(Graphics graphics)  {
		// Drawn only on odd frames.
		if(Game.leader != null && (frameCounter %2)!=0) {

			short oldposX = Game.leader.posX;
			short oldposY = Game.leader.posY;
			for(int i = 0;i < entities.size();i++) {
				Entity c;
				// The type test must stay ahead of the Enemy casts in this condition.
				if((c = (Entity)entities.elementAt(i)).type == 0 &&
				(c.flags & 8) != 0 &&
				getTileFlags(c.posX,c.posY, true,96) == 0 &&
				(((Enemy)c).state==1 || ((Enemy)c).state==2)
				&& !isOnScreen(c))
				{

					//if it is not visible

					//get the direction between the entities
					byte dir = computeDirection(8,(c.posX-oldposX),(c.posY - oldposY));
					indicator.setAnimation(18+dir);
					// Placed 75 units from the screen centre, in world coordinates.
					indicator.posX = (short)(tileOffsetX + ScreenLayout.centerX + Entity.dirX[dir] * 75);
					indicator.posY = (short)(tileOffsetY + ScreenLayout.centerY + Entity.dirY[dir] * 75);
					indicator.draw(graphics,false);
				}
			}
		}
	}
}
