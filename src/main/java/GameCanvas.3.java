import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas extends Canvas implements Runnable
{
	public static Actor playerSprite;

	public static Actor arrowSprite;

	public static Actor auxSprite;

	public static Actor aimSprite;

	public static Actor ally;

	public static Actor focusSprite;

	public static int elapsedTicks = 0;

	public static byte gameState;

	public static int actionTimer;

	public static boolean debugMode = false;

	public static Follower activeWorld = null;
	public static Actor activeMenu = null;

	public static int hudValue;

	public static int[] entityStats;

	public static byte[] edgeTo;

	public static short cameraX;
	public static short cameraY2;

	public static Vector spriteList = new Vector(20);

	public static Actor markerSprite;

	public static Actor extraSprite;

	public static short[] frameOffsets;

	public static int actionCode;

	public static boolean paused;

	public static byte gameState2 = 8;

	public static byte retryCount = 0;

	public static byte nextMode = 0;

	public static SpriteSheet currentLayer = null;

	public static int[] hudFlags;

	public static byte difficulty;

	public static int frameCounter = 0;

	public static Image splashImage;

	public static boolean running = true;

	public static byte maxChoice = 0;

	public static boolean justArrived;

	public static short[] animFrames2;

	public static int dialogHeight;

	public static int dialogY;

	public static int fpsFrames;

	public static long fpsTimestamp;

	public static boolean pendingReset;

	public static byte[] roundFlags;

	public static boolean loadingDone;

	public static int introTimer;

	public static int cameraTick;

	public static byte difficulty3;

	public static int layoutWidth;

	public static int alignedHeight;

	public static int dialogStep;

	public static int animFrame2;

	public static int animDelayCounter;

	public static int animEnd;

	public static int minutes;

	public static int pendingMidi;

	public static int resetTimer;

	public static boolean autoRun;

	public static boolean pastFirstLevel;

	public static int[] cooldowns;

	public static int scanLineY;

	public static int introStep;

	public static byte loadTarget;

	public static short loadX;

	public static short loadY;

	public static boolean alertVisible;

	public static int currentMidi;

	public static int idleCounter;

	public static int bonusA;

	public static int bonusB;

	public static short[][] levelData;

	public static int idleTicks;

	public static boolean levelLoaded;

	public static int[] bestScores;

	public static int animFrame;

	public static int creditsTimer;

	public static boolean recordStoreOk;

	public static String upgradeUrl;

	public static Image backBufferImage;

	public static Graphics backBufferGraphics;

	public static boolean freeScroll;

	public static int inputLocked;

	public static int lastMenu;

	public static int lastChoice;

	public static int loadPercent;

	public static boolean demoMode;

	public static byte controlMode;

			public static final void updateFrame()
			{
					// Keeps frameCounter within 0..10000.
					if (++frameCounter > 10000)
					{
							frameCounter = 0;
					}

					// While resetTimer is positive, these three are held at 0 every tick.
					if (resetTimer > 0)
					{
							idleCounter = 0;
							bonusA = 0;
							bonusB = 0;

							resetTimer--;
					}

							try
							{
									updateKeyFlags();

									switch (gameState2)
									{
											case 0:
											{
													// Flag 131072 returns to the menu from any gameState
													// except 3.
													if (gameState != 3 && takeFlag(131072, true))
													{
															resetToMenu();
															break;
													}

													// debugMode is consumed once. The difficulty picks
													// sound 17 to 20; difficulties not listed play
													// nothing.
													if (debugMode && gameState == 4 && levelData != null)
													{
															debugMode = false;

															switch (difficulty)
															{
																	case 0:
																	{
																			playSound(17);
																			break;
																	}

																	case 1:
																	case 4:
																	case 6:
																	case 10:
																	{
																			playSound(18);
																			break;
																	}

																	case 2:
																	case 3:
																	case 5:
																	{
																			playSound(19);
																			break;
																	}

																	case 7:
																	case 8:
																	case 9:
																	{
																			playSound(20);
																			break;
																	}

																	default:
																	{
																	}
															}
													}

													updateGame();
													updateFps();
													break;
											}

											case 1:
											{
													if (autoRun)
													{
															setState((byte) 27);
															break;
													}

													dialogY = 0;
													setState((byte) 24);
													break;
											}

											case 8:
											{
													if (introStep == -1)
													{
															// Step -1 loads the sheet from resource "/g" into
															// cache slot 0.
															DataInputStream debug = new DataInputStream("/g".getClass().getResourceAsStream("/g"));
															currentLayer = new SpriteSheet();
															currentLayer.readFrom(debug);
															currentLayer.reserveCache(0);
															SpriteSheet.initCache(0, 90);
															debug.close();
													}
													else if (introStep == 43)
													{
															// Step 43 drops that sheet and its cache before the
															// main resources load.
															currentLayer = null;
															SpriteSheet.releaseCache(0);

															loadResources();
															loadGameData();
													}
													else if (introStep > 43)
													{
															// introStep counts one per tick, so the steps
															// between -1 and 43 only pass time. The tick after
															// step 43 leaves for state 15.
															setState((byte) 15);
													}

													introStep++;
													break;
											}

											case 9:
											{
													loadLevel(loadTarget, loadX, loadY);
													break;
											}

											case 2:
											{
													if (introTimer < 10)
													{
															introTimer++;
															playSound(15);
															pendingMidi = -1;
													}
													else if (debugMode)
													{
															debugMode = false;
															playSound(15);
													}

													updateMenu();
													break;
											}

											case 3:
											{
													gameState2 = 1;
													break;
											}

											case 10:
											{
													if (recordStoreOk == false)
													{
															checkRecordStore(true);
													}
													SessionState.start("", 0);

													setState((byte) 12);
													break;
											}

											case 15:
											{
													if (animFrame > 20)
													{
														// retryCount counts each time animFrame passes 20.
														// The fourth time moves on to state 16.
														retryCount++;

														animFrame = 0;
														if (retryCount > 3)
														{
															setState((byte) 16);
														}
													}

													animFrame++;
													break;
											}

											case 16:
											{
													boolean keyPressed = false;

													// Either key leads to state 17; the first choice
													// sets alertVisible and the second clears it.
													if (takeFlag(393728, true))
													{
															alertVisible = true;
															playSound(0);
															keyPressed = true;
													}
													else if (takeFlag(65536, true))
													{
															alertVisible = false;
															playSound(0);
															keyPressed = true;
													}

													if (keyPressed)
													{
															setState((byte) 17);
													}
													break;
											}

											case 5:
											{
													resetGame();
													loadGameData();
													if (actionCode == 1)
													{
															setState((byte) 26);
													}
													else
													{
															setState((byte) 2);
															playSound(15);
															creditsTimer = 0;
													}
													break;
											}

											case 27:
											{
													if (takeFlag(393728, true))
													{
															setState((byte) 21);
															playSound(0);
													}
													break;
											}

											case 6:
											{
													debugMode = false;

													if (levelData != null)
													{
														// Steps the track update once per idleTicks value
														// until levelLoaded turns true. This repeats within
														// a single tick.
														while (levelLoaded == false)
														{
															updateTracks(levelData, idleTicks);
															idleTicks++;
														}

														if (levelLoaded)
														{
															updateGame();
															updateScene();
														}
													}

													restartLevel();
													updateGame();
													break;
											}

											case 17:
											{
													if (introTimer < 10)
													{
														introTimer++;
														playSound(15);
														pendingMidi = -1;
													}
													else if (debugMode)
													{
														debugMode = false;
														playSound(15);
													}

													if (clearAllFlags())
													{
														setState((byte) 2);
														creditsTimer= 0;
													}
													else
													{
														animFrame++;
													}
													break;
											}

											case 18:
											{
													if (takeFlag(5130, true))
													{
															creditsTimer++;
															// creditsTimer wraps within 0..maxChoice in both
															// directions.
															if (creditsTimer > maxChoice)
															{
																creditsTimer = 0;
															}
													}
													else if (takeFlag(325, true))
													{
															creditsTimer--;
															if (creditsTimer < 0)
															{
																creditsTimer = maxChoice;
															}
													}
													else if (takeFlag(393728, true))
													{
															difficulty = (byte) creditsTimer;
															dialogY = 0;

															setState((byte) 24);

															stopSound(10);
															playSound(0);
													}
													else if (takeFlag(65536, true))
													{
															creditsTimer = lastChoice;
															setState((byte) 2);
													}
													break;
											}

											case 21:
											case 19:
													{
															// When nextMode is 27, only flag 131072 is read and
															// it leads to state 35. Otherwise back returns to
															// state 2.
															if (nextMode == 27)
															{
																if (takeFlag(131072, true))
																{
																	setState((byte) 35);
																}
															}
															else if (takeFlag(65536, true))
															{
																setState((byte) 2);
															}
															break;
													}

											case 20:
											{
													// The back check does not end the case, so the
													// navigation below is still read on the same tick.
													if (takeFlag(65536, true))
													{
															creditsTimer = lastChoice;
															setState(nextMode);
													}

													if (takeFlag(1032, true))
													{
														creditsTimer++;

														// Two entries here: creditsTimer wraps within 0..1.
														if (creditsTimer > 1)
														{
															creditsTimer = 0;
														}
													}
													else if (takeFlag(260, true))
													{
														creditsTimer--;

														if (creditsTimer < 0)
														{
															creditsTimer = 1;
														}
													}
													break;
											}

											case 22:
											{
													if (takeFlag(393728, true))
													{
														maxChoice = 0;
														// Zeroes every hudFlags entry and resets maxChoice
														// before saving the records.
														for (int i = 0; i < GameCanvas.hudFlags.length; i++)
														{
															GameCanvas.hudFlags[i] = 0;
														}

														difficulty3 = 4;
														saveRecords();
														updateUnlockFlags();

														setState((byte) 34);

														lastChoice = 1;
														playSound(0);
													}
													else if (takeFlag(65536, true))
													{
														setState((byte) 34);

														lastChoice = lastMenu;
													}
													break;
											}

											case 23:
											{
													if (takeFlag(393728, true))
													{
														if (nextMode == 12)
														{
															try
															{
																// Only when nextMode is 12, the upgrade URL is
																// requested and the thread pauses 300 ms. Any
																// exception from this is dropped, and state 7
																// follows either way.
																playSound(0);
																((MIDlet) GloftRSVE.instance).platformRequest(upgradeUrl);
																Thread.sleep(300L);
															}
															catch (Exception e)
															{
															}
														}

														setState((byte) 7);
													}
													else if (takeFlag(65536, true))
													{
														setState(nextMode);
														animFrame = 0;
													}
													break;
											}

											case 24:
											{
													// The reset runs only on the first tick, while
													// dialogY is still 0. loadStage is then called each
													// tick until dialogY reads 100.
													if (dialogY == 0)
													{
														resetGame();
													}

													loadStage(difficulty);
													if (dialogY == 100)
													{
														loadPercent = 0;
														dialogY = 0;

														updateGame();
														justArrived = true;
														loadingDone = false;
														// roundFlags must hold at least 4 entries.
														for (int j = 0; j < 4; j++)
														{
															roundFlags[j] = 0;
														}

														setState((byte) 25);
													}
													break;
											}

											case 11:
											{
													setState((byte) 2);

													if (dialogY >= 100)
													{
														loadGameData();

														inputLocked = -1;

														dialogY = 0;

														setState((byte) 2);
													}

													// Advances 10 per tick up to 100, so it takes 10
													// ticks to reach 100 from 0.
													dialogY+= 10;
													if (dialogY >= 100)
														dialogY = 100;
													break;
											}

											case 25:
											{
													if (debugMode)
													{
														debugMode = false;
														playSound(16);
													}

													if (takeFlag(393728, true))
													{
														freeScroll = false;
														backBufferImage = null;
														backBufferGraphics = null;

														if (actionCode == 3)
														{
															// With actionCode 3, bits 262656 are ORed into
															// idleCounter and the game is stepped three times
															// before play starts.
															idleCounter |= 262656;

															updateGame();
															updateGame();
															updateGame();

															stopSound(10);
														}

														justArrived = true;
														cooldowns[7] = 1;
														cooldowns[8] = 1;

														// pastFirstLevel is true for every difficulty except
														// 0.
														if (difficulty == 0)
															pastFirstLevel = false;
														else
															pastFirstLevel = true;

														setState((byte) 0);
													}
													animFrame++;
													break;
											}

							case 26:
							{
								if (takeFlag(393728, true))
								{
									// animFrame / 5 + 1 stays below 6 until animFrame reaches 25.
									// A press before then only jumps animFrame to 100, so the next
									// press can proceed. For example, animFrame 12 gives 3.
									int getBusy = (animFrame / 5 + 1);
									if (getBusy < 6)
									{
										animFrame = 100;
									}
									else if (difficulty != 11)
									{
										setState((byte) 3);
										playSound(0);
									}
								}
								else if (takeFlag(65536, true))
								{
									// Difficulty 11 leaves to state 2 and never reaches state 3
									// from this screen.
									if (difficulty == 11)
										setState((byte) 2);
									else
										setState((byte) 31);
								}
								animFrame++;
								break;
							}

									case 28:
									{
										if (takeFlag(393728, true))
										{
											freeScroll = false;
											backBufferImage = null;
											backBufferGraphics = null;

											setState((byte) 5);
										}

										animFrame++;
										break;
									}

									case 12:
									{
											if (debugMode)
												debugMode = false;

											if (SessionState.update(cameraTick) == true)
											{
													setState((byte) 2);
											}

											if (SessionState.pendingRequest != null)
											{
												try
												{
													new PlatformLinkThread().start();
												}
												catch (Exception e)
												{
												}
											}

											// cameraTick is passed to SessionState.update and then
											// zeroed, so each tick sees only what accumulated
											// since the last one.
											cameraTick = 0;
											animFrame++;
											break;
									}

									case 7:
										{
											resetGame();
											// Clearing running is the only exit path shown here.
											running = false;
											break;
									}

							case 29:
							{
								if (takeFlag(393728, true))
								{
									freeScroll = false;
									backBufferImage = null;
									backBufferGraphics = null;

									setState((byte) 33);
								}
								animFrame++;
								break;
							}

									case 30:
									{
										if (takeFlag(5130, true))
										{
											// Six entries, with creditsTimer wrapping within 0..5.
											creditsTimer++;
											if (creditsTimer >= 6)
											{
												creditsTimer = 0;
											}
										}
										else if (takeFlag(325, true))
										{
											creditsTimer--;
											if (creditsTimer < 0)
											{
												creditsTimer = 5;
											}
										}
										else if (takeFlag(393728, true))
										{
											switch (creditsTimer)
											{
												case 0:
													pendingReset = true;
													setState((byte) 0);
													break;

												case 1:
													setState((byte) 32);
													break;

												case 2:
													setState((byte) 31);
													break;

												case 3:
													setState((byte) 20);
													creditsTimer = 0;
													break;

												case 4:
												{
													stopSound(currentMidi);
													// Toggles alertVisible after stopping the current
													// music.
													alertVisible = !alertVisible;
													break;
												}

												case 5:
													setState((byte) 23);
													break;
											}
											playSound(0);
										}
										break;
									}

							case 31:
							case 32:
							{
								if (takeFlag(393728, true))
								{
									// Both states share the key handling; the confirm action
									// differs by gameState2.
									if (31 == gameState2)
									{
											actionCode = 0;
											setState((byte) 5);
									}
									else if (gameState2 == 32)
									{
											setState((byte) 6);
											playSound(0);
									}
								}
								else if (takeFlag(65536, true))
								{
									setState(nextMode);
								}
								break;
							}

									case 33:
									{
										if (takeFlag(393728, true))
										{
											setState((byte) 6);
											stopSound(10);
											playSound(0);
										}
										else if (takeFlag(65536, true))
										{
											setState((byte) 5);
										}
										break;
									}

									case 34:
									{
										if (takeFlag(325, true))
										{
											--creditsTimer;
											if (creditsTimer < 0)
											{
												creditsTimer = 2;
											}
										}
										else if (takeFlag(5130, true))
										{
											++creditsTimer;
											// Three entries, with creditsTimer wrapping within
											// 0..2.
											if (creditsTimer > 2)
											{
												creditsTimer = 0;
											}
										}
										else if (takeFlag(393728, true))
										{
											if (creditsTimer == 0)
											{
												alertVisible = !alertVisible;
												stopSound(10);
												playSound(0);
											}
											else if (creditsTimer == 1)
											{
												if (controlMode == 0)
												{
													difficulty3 = 4;
												}
												else if (controlMode == 1)
												{
													// XOR with 12 swaps 4 and 8: 4 ^ 12 = 8 and 8 ^ 12 =
													// 4.
													difficulty3 ^= (byte) 12;
												}
												else
												{
													// Cycles 2 → 8 → 4 → 2; any other value is left
													// unchanged.
													switch (difficulty3)
													{
														case 2:
															difficulty3 = 8;
															break;
														case 4:
															difficulty3 = 2;
															break;
														case 8:
															difficulty3 = 4;
															break;
													}
												}
											}
											else
											{
												lastMenu = lastChoice;
												setState((byte)22);
												playSound(0);
											}
										}
										else if (takeFlag(65536, true))
										{
											creditsTimer = lastChoice;
											setState((byte)2);
										}
										break;
									}

							case 35:
							{
								if (takeFlag(393728, true))
								{
									if (demoMode)
										setState((byte) 10);
									else
										setState((byte) 2);

									playSound(0);
								}
								else if (takeFlag(328192, true) && demoMode)
								{
									setState((byte) 2);
									playSound(0);
								}
								break;
							}
									default:
									{
									}
							}

				// Music requested during the tick plays after the state logic, and -1 marks none
				// pending. An exception earlier in the tick skips this.
				if (pendingMidi >= 0)
				{
					playSound(pendingMidi);
					pendingMidi = -1;
				}
			}
			catch (Exception e)
			{
			}
	}

	public static final void updateFps()
	{
			fpsFrames++;
			// Roughly once per second the frame count restarts. While gameState is 0 or below,
			// bestScores[1] counts those seconds up to 999.
			if (System.currentTimeMillis() - fpsTimestamp > 1000)
			{
					fpsFrames = 0;

					fpsTimestamp = System.currentTimeMillis();
					if (gameState <= 0 && bestScores[1] < 999)
					{
							bestScores[1]++;
					}
			}
	}

	public static final void setState(byte state, int data)
	{
		// Only a state at or above the current one is accepted. State 0 is the exception and is
		// always taken, so lower states are reached only through 0.
		if (state >= gameState || state == 0)
		{
			if (state == 0)
			{
				// Entering state 0 clears these cooldown slots before the state changes.
				cooldowns[4] = 0;
				cooldowns[16] = -1;
				cooldowns[5] = -1;
				cooldowns[21] = -1;
				cooldowns[21] = -1;
				cooldowns[3] = 0;

				drawHud(7, 0, 0);
			}

			if (state != 1)
			{
				// Slot 12 survives only a change into state 1.
				cooldowns[12] = 0;
			}

			gameState = state;
			actionTimer = data;
			cooldowns[7] = 1;
			cooldowns[8] = 1;
		}
	}

	public static final void switchView(boolean reversed)
	{
		if (reversed == false)
		{
			cooldowns[19] = 0;

			paused = reversed;
			Follower.focusTarget = null;

			if (arrowSprite != null)
			{
				arrowSprite.flags |= 0x2000;
			}

			if (auxSprite != null)
			{
				auxSprite.flags |= 0x2000;
			}

			if (aimSprite != null)
			{
				short[] trigger = aimSprite.getBounds();

				// The midpoint of the bounds becomes the cursor position. The shift binds looser
				// than the minus, so this is left + (right - left) / 2; for example, 10 and 30
				// give 20.
				Follower.cursor.posX = (short) (trigger[0] + (trigger[2] - trigger[0] >> 1));
				Follower.cursor.posY = (short) (trigger[1] + (trigger[3] - trigger[1] >> 1));

				updateCamera();
				aimSprite = null;
			}

			ally = null;
			if (Follower.leader != null)
			{
				Follower.currentState = (byte) Follower.leader.params[8];
			}
		}
		else if (arrowSprite != null)
		{
			playSound(4);

			paused = reversed;
			Follower.focusTarget = null;
			ally = Follower.cursor;
			Follower.currentState = 0;

			if (aimSprite != null)
			{
				short i = aimSprite.params[7];

				// Steps the cursor 40 units back against the aim sprite's direction params[7].
				// With dirX 1 and dirY 0, posX drops by 40 and posY is unchanged.
				Follower.cursor.posX = (short) (Follower.cursor.posX - Actor.dirX[i] * 40);
				Follower.cursor.posY = (short) (Follower.cursor.posY - Actor.dirY[i] * 40);
			}
		}

		cooldowns[12] = 0;

		justArrived = true;
		pendingReset = true;

		// Sprites with bit 0x8000 set, or bit 8 clear, are unregistered. Those marked 0x2000 get
		// one update, then the mark is cleared.
		for (int i = 0; i < spriteList.size(); i++)
		{
			Actor spr;
			if (((spr = (Actor) spriteList.elementAt(i)).flags & 0x8000) != 0 || (spr.flags & 8) == 0)
			{
				spr.unregister();
			}
			else if ((spr.flags & 0x2000) != 0)
			{
				spr.update();
				spr.flags &= ~0x2000;
			}
		}

		if (reversed == false)
		{
			// These are cleared only after the loop, so the 0x2000 marks set on them above are
			// still honoured.
			arrowSprite = null;
			auxSprite = null;
		}
	}

	// 在选中区域上绘制隔行扫描线，并让高亮线逐帧下移。
	public static final void drawTrackLines(Graphics graphics)
	{
			// Drawing is clipped to the play area between the header and the footer.
			graphics.setClip(Viewport.baseOffset, Viewport.fontHeight, Viewport.screenWidth, Viewport.footerY);

			short[] bounds;
			int top = 0;
			int height = 0;

			graphics.setStrokeStyle(1);

			if (arrowSprite != null && (bounds = arrowSprite.getBounds()) != null)
			{
				// Left and top are clamped to 0 when the region starts off screen. endX and endY
				// are extents measured from the clamped start, not end coordinates.
				int startX = bounds[0] - cameraX > 0 ? bounds[0] - cameraX : 0;
				int startY = bounds[1] - cameraY2 + Viewport.fontHeight > 0 ? bounds[1] - cameraY2 + Viewport.fontHeight : 0;
				int endX = bounds[2] - cameraX - startX;
				int endY = bounds[3] - cameraY2 + Viewport.fontHeight - startY;

				// Rounds the first row down to an even value, so lines fall on every other row
				// starting at an even offset; 7 becomes 6.
				int firstY = startY % 2 != 0 ? startY - 1 : startY;
				int y = firstY;
				// Dim lines fill every second row of the region, and the bright pair marks the
				// moving highlight.
				graphics.setColor(136);

				while (y < endY + firstY)
				{
					graphics.drawLine(startX, y, endX + startX, y);
					y += 2;
				}

				if (scanLineY > firstY && scanLineY < endY + firstY)
				{
					graphics.setColor(255);
					graphics.drawLine(startX, scanLineY, startX + endX, scanLineY);
					graphics.drawLine(startX, scanLineY + 1, startX + endX, scanLineY + 1);
				}

				top = firstY;
				height = endY;
			}

			if (auxSprite != null && (bounds = auxSprite.getBounds()) != null)
			{
				int startX = bounds[0] - cameraX > 0 ? bounds[0] - cameraX : 0;
				int startY = bounds[1] - cameraY2 + Viewport.fontHeight > 0 ? bounds[1] - cameraY2 + Viewport.fontHeight : 0;
				int endX = bounds[2] - cameraX - startX;
				int endY = bounds[3] - cameraY2 + Viewport.fontHeight - startY;

				int firstY = startY % 2 != 0 ? startY - 1 : startY;
				int y = firstY;

				// 与第一块区域的扫描线保持同一奇偶
				if ((firstY - top) % 2 != 0)
				{
					// top is the first region's firstY, or 0 when no first region was drawn.
					// Shifting by one row keeps both regions' lines in the same parity, so
					// overlapping regions show one interlace pattern.
					firstY++;
					y = firstY;
				}

				graphics.setColor(136);

				while (y < endY + firstY)
				{
					graphics.drawLine(startX + 1, y, endX + startX, y);
					y += 2;
				}

				if (scanLineY > firstY && scanLineY < endY + firstY)
				{
					graphics.setColor(255);
					graphics.drawLine(startX + 1, scanLineY, startX + endX, scanLineY);
					graphics.drawLine(startX, scanLineY + 1, startX + endX, scanLineY + 1);
				}

				// Widens the wrap range to cover both regions, so the highlight sweeps across them
				// as one block.
				top = top > firstY ? firstY : top;
				height = height < endY ? endY : height;
			}

			// The highlight moves 4 rows per frame. Once it passes top + height it restarts at the
			// top of the combined area.
			scanLineY += 4;

			if (scanLineY > top + height)
				scanLineY = top;

			graphics.setStrokeStyle(0);
	}

	public static final void drawMarkers(Graphics graphics)
	{
		if (Enemy.cachedTarget != null)
		{
			// One marker object is reused for up to three squad slots, each placed 40 units above
			// its member.
			for (int i = 0; i < 3; i++)
			{
				if (Follower.squad[i] != null)
				{
					Enemy.cachedTarget.posX = Follower.squad[i].posX;
					Enemy.cachedTarget.posY = (short) (Follower.squad[i].posY - 40);

					// The marker is drawn only where the tile flags read 0.
					if (getTileFlags(Enemy.cachedTarget.posX, Enemy.cachedTarget.posY, true, 32) == 0)
					{
						Enemy.cachedTarget.advanceFrame();
						Enemy.cachedTarget.paint(graphics);
					}
				}
				else
				{
					// For an empty slot, the marker is parked at 0,0.
					Enemy.cachedTarget.posX = 0;
					Enemy.cachedTarget.posY = 0;
				}
			}
		}
	}

	// 绘制顶部提示条。
	public static final void drawHelpBar(Graphics graphics)
	{
		int text = -1;
		int height;

		if (cooldowns[19] != -1)
		{
			// Bit 0x40 selects the text by the low nibble; otherwise bit 0x80 selects text 126.
			if ((cooldowns[19] & 0x40) > 0)
			{
				switch (cooldowns[19] & 0xF)
				{
					case 0:
						if (Follower.groupSize == 1)
						{
							// For a group of one, this sets the low nibble to 2, so later frames
							// take the case-2 branch.
							cooldowns[19] |= 2;
							text = 127;
						}
						else
						{
							text = 123;
						}
						break;

					case 1:
						text = 124;
						break;

					case 2:
						if (Follower.groupSize == 1)
							text = 127;
						else
							text = 125;
						break;
				}
			}
			else if ((cooldowns[19] & 0x80) > 0)
			{
				text = 126;
			}
		}

		if (cooldowns[19] == 3 && !paused)
		{
			// Value 3 shows text 39 for one frame and then clears the slot, but only while not
			// paused.
			text = 39;
			cooldowns[19] = 0;
		}

		height = 21;

		if (text != -1)
		{
			// The bar height is the line count × 16 + 5; for example, 2 lines give 37. Without
			// text the height stays 21, which still positions the corner frame.
			height = getLineCount(text, 0, Viewport.screenWidth - 2) * 16 + 5;
			graphics.setClip(0, 0, 240, height);
			graphics.setColor(3364198);
			graphics.fillRect(0, 0, 240, height);
			graphics.setColor(13496568);
			graphics.drawLine(0, height - 2, 240, height - 2);
			drawWrappedText(graphics, text, 0, 0, 1, Viewport.screenWidth, height - 3, 12, 3, 0, 0, 4);
		}

		if (paused)
		{
			drawCornerFrame(graphics, height - (Viewport.fontHeight + 3));
		}
	}

}
