import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable
{
	public static Actor[] actorArray;

	public static Actor focusEntity;

	public static Actor bulletSprite;

	public static Actor coinSprite;

	public static Actor playerSprite;

	public static Actor bossSprite;

	public static Actor aimSprite;

	public static Actor iconSprite;

	public static Actor ally;

	public static Actor overlayPanel;

	public static Actor[] sprites;

	public static byte currentLayer2 = (byte)-1; //-- -1

	public static int clipMinX; //-- 0

	public static int mapRight; //-- 0

	public static int clipMinY; //-- 0

	public static int mapBottom; //-- 0

	public static int cameraY3; //-- 0

	public static int levelRows; //-- 0

	public static int[] layerWidths;

	public static int[] tileHeights;

	public static int[] layerOriginX;

	public static int[] entityStats;

	public static byte[][] tileFlags;

	public static int tileSize; //-- 0

	public static int tileShift; //-- 0

	public static short[][] glyphTable;

	public static byte[] bytes;

	public static byte[][] neighbors;

	public static short[] glyphIndex;

	public static short[] columnOffsets;

	public static byte[] edgeFrom;

	public static byte[] edgeTo;

	public static byte[][] mapLayers;

	public static byte[] animationFrames2;

	public static short cameraX; //-- 0

	public static short cameraY2; //-- 0

	public static short cameraFocusX; //-- 0

	public static short cameraMaxY; //-- 0

	public static Random random = new Random();

	public static byte gameState2 = 8;

	public static SpriteSheet currentLayer = null;

	public static byte difficulty; //-- 0

	public static Image backBuffer;

	public static Graphics bufferGraphics;

	public static byte defaultSubState = (byte)0; //-- 0

	public static boolean justArrived; //-- false

	public static Image[] images;

	public static SpriteSheet[] audioClips;

	public static SpriteSheet[] layerPair = new SpriteSheet[2];

	public static byte[][][] layerData;

	public static int alignedHeight; //-- 0

	public static byte[][] collisionMap;

	public static int loadingStep; //-- 0

	public static InputStream resourceStream;

	public static DataInputStream dataStream;

	public static long unlockMaskA; //-- 0

	public static long unlockMaskB; //-- 0

	public static int dialogWidth; //-- 0

	public static int dialogHeight; //-- 0

	public static byte[] roundFlags;

	public static boolean loadingDone; //-- false

	public static int animDelayCounter; //-- 0

	public static int hudValue;

	public static int hours; //-- 0

	public static int minutes; //-- 0

	public static int dialogStep; //-- 0

	public static int layoutWidth; //-- 0

	public static byte[][] stageSpawns;

	public static int dirty; //-- 0

	public static Image hudImage;

	public static Graphics hudGraphics;

	private static Actor badge;

	public static boolean attackMode; //-- false

	public static boolean altMode; //-- false

	public static boolean flagM; //-- false

	public static boolean flagO; //-- false

	public static boolean firstFrame; //-- false

	public static byte mode; //-- 0

	public static short activeMenuItem;

	private static Actor hoverSprite;

	private static Image offscreenImage;

	public static int bossPhase; //-- 0

	public static short[] cooldowns2;

	public static int[] cooldowns;

	public static byte loadTarget; //-- 0

	public static boolean easyMode;

	public static int activeSprite;

	public static int[][][] intData;

	public static String[][][] resourceNames;

	public static short[][][] shortData;

	public static int tickX; //-- 0

	public static int tickY; //-- 0

	public static short[][][] animFrames;

	public static int inputLocked;

	public static final void setLevel(int level)
	{
		// Drops the previous level's per-layer data before switching, so only one level's data is
		// held at a time. It is skipped on the first call, when currentLayer2 is -1.
		if(currentLayer2 >= 0)
		{
			intData[currentLayer2] = (int[][])null;
			resourceNames[currentLayer2] = (String[][])null;
			shortData[currentLayer2] = (short[][])null;
			layerData[currentLayer2] = (byte[][])null;
			collisionMap[currentLayer2] = null;
			tileFlags[currentLayer2] = null;
		}
		
		currentLayer2 = (byte)level;
		clipMinX = layerOriginX[currentLayer2];
		mapRight = clipMinX + layerWidths[currentLayer2];
		clipMinY = entityStats[currentLayer2];
		mapBottom = clipMinY + tileHeights[currentLayer2];

		// The largest camera X keeps the screen inside the map. With mapRight 30, tileShift 4 and
		// width 240: 480 - 240 = 240.
		cameraFocusX = (short)((mapRight << tileShift) - Viewport.screenWidth);
		cameraMaxY = (short)((mapBottom << tileShift) - Viewport.footerY);
	}

	public static final void initLayer(int layer)
	{
		layerPair[layer] = new SpriteSheet();
		layerPair[layer].loadFromResource(resourceNames[currentLayer2][layer][0]);
		layerPair[layer].selectPalette(intData[currentLayer2][layer][0]);
		layerPair[layer].reserveCache(1);
	}

	/**
	 * Each call advances one phase. Steps 2, 3, 6, 7 and 10 only advance the counter. An exception
	 * is swallowed after the counter moved, so that phase is skipped.
	 */
	public static final void runLoadStep(int stage, short x, short y)
	{
		try
		{
			loadingStep++;
			if(loadingStep == 1)
			{
				layerPair[0] = null;
				layerPair[1] = null;
				GameCanvas.prepareLoad();
				SpriteSheet.releaseCache(1);
				SpriteSheet.clearCache(0);
				SpriteSheet.clearCache(0);
				SpriteSheet.clearCache(0);
				SpriteSheet.clearCache(0);
				// Clips 16 and 5 are released only when leaving layer 0.
				for(int i = 0; i < audioClips.length; i++)
					if((audioClips[i] != null) && (currentLayer2 == 0) && ((i == 16) || (i == 5)))
						audioClips[i] = null;

			}
			else
			if(loadingStep == 4)
			{
				setLevel(stage);
				// Layer 1 is built one call before layer 0, which allows a gc between them.
				initLayer(1);
			}
			else
			if(loadingStep == 5)
			{
				initLayer(0);
				SpriteSheet.initCache(1, difficulty != 5 ? 100 : 50);
			}
			else
			if(loadingStep == 6 || loadingStep == 7);
			else
			if(loadingStep == 8)
			{
				setPlayerPosition(x, y);
				int slot = 0;
				Follower follower = Follower.leader;
				for(; follower != null && follower.health > 0; follower = follower.next)
				{
					if(easyMode)
					{
						follower.sheetId = 28;
						follower.setStateFromDirection(0, 0);
						follower.state3 = 9;
						Follower.cursor.posY = (short)(Follower.leader.posY + 48);
						Follower.updatePending = false;
					}
					else
					{
						follower.sheetId = 2;
						Follower.setGroupState((byte)3);
						follower.setStateFromDirection(0, 0);
						follower.facing = 0;
						Follower.updatePending = true;
						// Cursor is offset from the leader along its facing. A leader at x 100
						// with dirX 1 gives 100 + 30 + 16 = 146.
						Follower.cursor.posX = (short)(Follower.leader.posX + 30 + 16 * Actor.dirX[Follower.leader.dir]);
						Follower.cursor.posY = (short)(Follower.leader.posY + 30 + 48 * Actor.dirY[Follower.leader.dir]);
						cameraX = (short)(Follower.cursor.posX - Viewport.centerX);
						cameraY2 = (short)(Follower.cursor.posY - Viewport.centerY);
						startPan(Follower.leader.posX, Follower.leader.posY, 1);
					}
					if(easyMode)
					{
						// Followers stand 40 pixels apart in easy mode and 20 apart otherwise.
						follower.setPosition((short)(x + slot * 40), y);
						follower.updateGridCell();
					}
					else
					{
						follower.setPosition((short)(x + slot * 20), y);
						// Fifteen grid updates per follower, against one in easy mode.
						for(int k = 0; k < 15; k++)
							follower.updateGridCell();

					}
					slot++;
				}

				if(easyMode)
				{
					Follower.cursor.posX += 30;
					cameraX = (short)(Follower.cursor.posX - Viewport.centerX);
					cameraY2 = (short)(Follower.cursor.posY - Viewport.centerY);
					Follower.leader.processInput();
				}
				else
				{
					startPan(x, y, 1);
				}

				updateCamera();
				cooldowns[3] = 0;
				cooldowns[15] = 0;
				for(int k = 0; k < 4; k++)
					roundFlags[k] = 0;

			}
			else
			if(loadingStep == 9)
			{
				for(int i = 0; i < sprites.length; i++)
					if(sprites[i] != null)
						sprites[i].drawSelection();

			}
			else
			if(loadingStep == 11)
			{
				// The last step resets the counter to 0 and returns before the final gc.
				loadingStep = 0;
				gameState2 = 0;
				justArrived = true;
				loadingDone = false;
				loadTarget = (byte)-1;
				if(activeSprite > -1)
					sprites[activeSprite].receiveMessage(1, 0, 0);
				initLevel(-1);
				return;
			}
			System.gc();
		}
		catch(Exception e)
		{
			return;
		}
	}

	public static final void drawLoadBar(Graphics g)
	{
		g.setClip(Viewport.baseOffset, 0, Viewport.screenWidth, 320);
		g.setColor(0);
		g.fillRect(Viewport.baseOffset, 0, Viewport.screenWidth, Viewport.fontHeight);
		// With footerY 284, the segment is 14. The top band grows by segment + 1 per step, and the
		// bottom band starts segment * (21 - loadingStep) below the font line, so the two close in
		// as loading advances.
		int segment = Viewport.footerY / 20;
		g.fillRect(Viewport.baseOffset, Viewport.fontHeight, Viewport.screenWidth, (segment + 1) * loadingStep);
		g.fillRect(Viewport.baseOffset, Viewport.fontHeight + segment * (20 - loadingStep + 1), Viewport.screenWidth, 160);
	}

	// Loads a stage incrementally; each call advances loadingStep by one phase.
	public static final void loadStage(int stage)
	{
		try
		{
			// The first phase resets per-stage state and frees buffers and caches before anything
			// new is read.
			if(loadingStep < 1)
			{
				tickX = 0;
				tickY = 0;
				currentLayer = null;
				SpriteSheet.releaseCache(0);
				SpriteSheet.releaseCache(0);
				SpriteSheet.releaseCache(1);
				SpriteSheet.releaseCache(0);
				SpriteSheet.releaseCache(0);
				hours = stageSpawns[stage][0];
				minutes = stageSpawns[stage][1];
				dialogStep = stageSpawns[stage][2];
				layoutWidth = 0;
				dirty = 0;
				// Stages 1, 4, 6 and 10 are attack stages; stage 10 also sets altMode.
				if(stage == 1 || stage == 4 || stage == 6 || stage == 10)
				{
					attackMode = true;
					Viewport.menuX = 60;
					Viewport.menuY = 60;
					Viewport.panelHeight = 48;
					Viewport.thumbSize = 48;
					mode = 1;
					bossPhase = 0;
					cooldowns2 = new short[3];
					altMode = false;
					if(stage == 10)
						altMode = true;
				}
				else
				{
					attackMode = false;
					Viewport.menuX = 100;
					Viewport.menuY = 100;
					Viewport.panelHeight = 96;
					Viewport.thumbSize = 96;
				}
				firstFrame = true;
				flagO = false;
				flagM = false;
				activeMenuItem = (short)-1;
				hoverSprite = null;
				badge = null;
				offscreenImage = null;
				hudValue = -1;
				Viewport.screenWidth = 240;
				Viewport.footerY = 284;
				backBuffer = null;
				bufferGraphics = null;
				hudImage = null;
				hudGraphics = null;
				System.gc();

				GameCanvas.prepareLoad();
				// Records are saved only outside altMode.
				if(!altMode)
				{
					defaultSubState = (byte)stage;
					GameCanvas.saveRecords();
				}
				loadingStep = 1;
			}
			else
			if(loadingStep < 8)
			{
				loadingStep++;
			}
			else
			if(loadingStep < 9)
			{
				GameCanvas.releaseMidi();
				loadSounds(-1);
				loadingStep = 9;
			}
			else
			if(loadingStep < 10)
			{
				// Attack stages take their header from "/ms", then reopen "/l" + (stage + 1) for
				// the rest. Other stages read everything from that level file.
				if(attackMode)
					resourceStream = "/ms".getClass().getResourceAsStream("/ms");
				else
					resourceStream = "/l".getClass().getResourceAsStream("/l" + (stage + 1));
				dataStream = new DataInputStream(resourceStream);
				loadingStep = 10;
			}
			else
			if(loadingStep < 12)
			{
				unlockMaskA = dataStream.readLong();
				unlockMaskB = dataStream.readLong();
				int layerCount = 0;
				layerData = new byte[layerCount = readValue(dataStream, 2)][][];
				collisionMap = new byte[layerCount][];
				tileFlags = new byte[layerCount][];
				layerWidths = new int[layerCount];
				tileHeights = new int[layerCount];
				layerOriginX = new int[layerCount];
				entityStats = new int[layerCount];
				intData = new int[layerCount][2][];
				resourceNames = new String[layerCount][2][];
				shortData = new short[layerCount][2][];
				// When inputLocked is -1, only the first layer is read, though all arrays keep the
				// full layer count.
				if(GameCanvas.inputLocked == -1)
					layerCount = 1;
				for(int i = 0; i < layerCount; i++)
				{
					layerOriginX[i] = readValue(dataStream, 1);
					entityStats[i] = readValue(dataStream, 1);
					layerWidths[i] = readValue(dataStream, 1);
					tileHeights[i] = readValue(dataStream, 1);
					int tileSizeValue = readValue(dataStream, 1);
					readValue(dataStream, 1);
					tileSize = tileSizeValue;
					tileShift = 0;
					// tileShift becomes log2 of tileSize; 16 gives 4. The loop ends only when
					// tileSize is a nonzero power of two.
					for(int bit = 1; bit != tileSize; bit <<= 1)
						tileShift++;

					layerData[i] = new byte[2][];
					int cellCount = layerWidths[i] * tileHeights[i];
					// Stream order is layer 1 then layer 0.
					layerData[i][1] = readByteArray(dataStream, cellCount);
					layerData[i][0] = readByteArray(dataStream, cellCount);
					// Two cells per byte, rounded up: 7 cells take 4 bytes.
					collisionMap[i] = readByteArray(dataStream, (cellCount >> 1) + cellCount % 2);
					readValue(dataStream, 0);
					tileFlags[i] = readByteArray(dataStream, cellCount);
					// cameraY3 and levelRows only grow here, keeping the largest extent over all
					// layers read.
					if(cameraY3 < layerOriginX[i] + layerWidths[i])
						cameraY3 = layerOriginX[i] + layerWidths[i];
					if(levelRows < entityStats[i] + tileHeights[i])
						levelRows = entityStats[i] + tileHeights[i];
					readValue(dataStream, 0);
					if(readValue(dataStream, 0) == 1 ? true : false)
					{
						// The stream stores side 1 before side 0; reversing the loop would swap
						// the two sides' data.
						for(int side = 1; side >= 0; side--)
						{
							int count = readValue(dataStream, 0);
							intData[i][side] = new int[count];
							resourceNames[i][side] = new String[count];
							for(int j = 0; j < count; j++)
							{
								intData[i][side][j] = readValue(dataStream, 0);
								resourceNames[i][side][j] = "/" + dataStream.readUTF() + ".gli";
							}

							// The stored count is in bytes, halved into shorts: 10 bytes make 5
							// shorts.
							int shortCount = readValue(dataStream, 1) >> 1;
							shortData[i][side] = new short[shortCount];
							for(int k = 0; k < shortCount; k++)
								shortData[i][side][k] = dataStream.readShort();

						}

					}
					else
					{
						for(int side = 1; side >= 0; side--)
						{
							intData[i][side] = new int[1];
							intData[i][side][0] = 0;
							resourceNames[i][side] = new String[1];
							resourceNames[i][side][0] = "/" + dataStream.readUTF() + ".gli";
						}

					}
				}

				System.gc();
				loadingStep = 12;
			}
			else
			if(loadingStep < 15)
			{
				// For attack stages, the previous stream is closed before the level file is
				// reopened.
				if(attackMode)
				{
					if(resourceStream != null)
					{
						resourceStream.close();
						resourceStream = null;
					}
					resourceStream = "/l".getClass().getResourceAsStream("/l" + (stage + 1));
					dataStream = new DataInputStream(resourceStream);
				}
				Runtime.getRuntime().freeMemory();
				int spriteCount = 0;
				sprites = new Actor[(spriteCount = readValue(dataStream, 1))];
				for(int i = 0; i < spriteCount; i++)
				{
					int size = readValue(dataStream, 3);
					// Level sprites get their slot index; the global actors at step 95 get -1.
					sprites[i] = readSprite(i, dataStream, size);
				}

				System.gc();
				int glyphCount = 0;
				glyphTable = new short[(glyphCount = readValue(dataStream, 1))][4];
				bytes = new byte[glyphCount];
				neighbors = new byte[glyphCount][];
				for(int i = 0; i < glyphCount; i++)
				{
					int neighborCount = readValue(dataStream, 3);
					neighbors[i] = new byte[neighborCount];
					glyphTable[i][0] = (short)readValue(dataStream, 1);
					glyphTable[i][1] = (short)readValue(dataStream, 1);
					glyphTable[i][2] = (short)readValue(dataStream, 1);
					glyphTable[i][3] = (short)readValue(dataStream, 1);
				}

				int columnCount = 0;
				glyphIndex = new short[columnCount = readValue(dataStream, 1)];
				columnOffsets = new short[columnCount];
				edgeFrom = new byte[columnCount];
				edgeTo = new byte[columnCount];
				for(int i = 0; i < columnCount; i++)
				{
					readValue(dataStream, 3);
					glyphIndex[i] = (short)readValue(dataStream, 1);
					columnOffsets[i] = (short)readValue(dataStream, 1);
					edgeFrom[i] = (byte)readValue(dataStream, 3);
					edgeTo[i] = (byte)readValue(dataStream, 3);
				}

				// Each column index is appended to the neighbor list of both endpoints, and
				// bytes[] counts how many are filled. An edge that overflows a list or names a
				// missing glyph throws, and the catch drops only that edge.
				for(byte index = 0; index < columnCount; index++)
					try
					{
						byte from = edgeFrom[index];
						neighbors[from][bytes[from]] = index;
						bytes[from]++;
						byte to = edgeTo[index];
						neighbors[to][bytes[to]] = index;
						bytes[to]++;
					}
					catch(Exception ex) { }
				loadingStep = 15;
			}
			else
			if(loadingStep < 20)
			{
				readValue(dataStream, 1);
				int mapLayerCount = 0;
				mapLayers = new byte[(mapLayerCount = readValue(dataStream, 1))][];
				for(int i = 0; i < mapLayerCount; i++)
					mapLayers[i] = readSizedBytes(dataStream, 1);

				animationFrames2 = readSizedBytes(dataStream, 1);
				int animCount = 0;
				animFrames = new short[(animCount = readValue(dataStream, 3))][][];
				for(int i = 0; i < animCount; i++)
				{
					int frameCount = readValue(dataStream, 3);
					animFrames[i] = new short[frameCount][];
					for(int k = 0; k < frameCount; k++)
					{
						int shortCount = readValue(dataStream, 3) >> 1;
						animFrames[i][k] = new short[shortCount];
						for(int j = 0; j < shortCount; j++)
							animFrames[i][k][j] = dataStream.readShort();

					}
				}

				GameCanvas.readStrings(dataStream, false);
				// Jumps to 25 so the bar shows progress; steps 20 to 24 are never used.
				loadingStep = 25;
			}
			else
			if(loadingStep < 30)
			{
				setLevel(0);
				initLayer(0);
				loadingStep = 30;
			}
			else
			if(loadingStep < 35)
			{
				initLayer(1);
				SpriteSheet.initCache(1, difficulty != 5 ? 100 : 50);

				loadingStep = 35;
			}
			else
			if(loadingStep < 36)
			{
				loadingStep = 36;
			}
			else
			if(loadingStep < 41)
			{
				resourceStream = "/i".getClass().getResourceAsStream("/i");
				dataStream = new DataInputStream(resourceStream);
				loadingStep = 41;
			}
			else
			if(loadingStep < 45)
			{
				loadingStep++;
			}
			else
			if(loadingStep < 46)
			{
				int imageCount = 0;
				images = new Image[imageCount = readValue(dataStream, 1)];
				audioClips = new SpriteSheet[imageCount];
				loadingStep = 46;
			}
			else
			if(loadingStep < 70)
			{
				// Maps images read so far onto steps 46 to 70 for the load bar. With 12 images,
				// the third call gives 46 + 24 * 3 / 12 = 52.
				loadingStep = 46 + 24 * ++dialogWidth / images.length;
				if(!GameCanvas.loadImageChunk(unlockMaskA, dataStream, true))
				{
					if(resourceStream != null)
					{
						resourceStream.close();
						resourceStream = null;
					}
					dataStream = null;
					System.gc();

					dialogWidth = 0;
					loadingStep = 70;
					// Buffers for the HUD are created only after every image has been read, when
					// memory has been freed.
					backBuffer = Image.createImage(240, 21);
					bufferGraphics = backBuffer.getGraphics();

					hudImage = Image.createImage(120, 19);
					hudGraphics = hudImage.getGraphics();

					// Cache sizes are halved when difficulty is 5.
					SpriteSheet.initCache(0, difficulty != 5 ? 90 : 45);
					SpriteSheet.initCache(0, difficulty != 5 ? 90 : 45);
					SpriteSheet.initCache(0, difficulty != 5 ? 90 : 45);
					SpriteSheet.initCache(0, attackMode ? 120 : 90);
				}
			}
			else
			if(loadingStep < 71)
			{
				resourceStream = "/b".getClass().getResourceAsStream("/b");
				dataStream = new DataInputStream(resourceStream);
				int count = 0;
				Actor.spriteIndex = new int[count = readValue(dataStream, 1)];
				Actor.colorData = new byte[count][];
				Actor.regionData = new byte[count][];
				Actor.frameData = new byte[count][];
				Actor.regionOffsets = new short[count][];
				Actor.frameIndexTable = new short[count][];
				dialogWidth = 0;
				loadingStep = 71;
			}
			else
			if(loadingStep < 95)
			{
				dialogWidth++;
				// Maps sheets read onto steps 71 to 95 in the same way as the image phase.
				loadingStep = 71 + 24 * dialogWidth / Actor.spriteIndex.length;
				if(!GameCanvas.readLayers(unlockMaskB, dataStream, false))
				{
					dialogWidth = 0;
					loadingStep = 95;
				}
			}
			else
			if(loadingStep < 96)
			{
				actorArray = new Actor[3];
				int count = readValue(dataStream, 1);

				for(int i = 0; i < count; i++)
				{
					System.gc();
					int size = readValue(dataStream, 3);
					Actor actor = readSprite(-1, dataStream, size);
					short type;
					if((type = actor.type) == (short)13)
						focusEntity = actor;
					else
					if(type == (short)15)
						Follower.cursor = actor;
					else
					if(type == (short)8)
						bulletSprite = actor;
					else
					if(type == (short)23)
						coinSprite = actor;
					else
					if(type == (short)18)
						playerSprite = actor;
					else
					if(type == (short)14)
					{
						short slot;
						// Type 14 actors fill actorArray by params[1]; slots 3 and above are
						// discarded.
						if((slot = actor.params[1]) < 3)
							actorArray[slot] = actor;
					}
					else
					if(type == (short)24)
						bossSprite = actor;
					else
					if(type == (short)4)
						iconSprite = actor;
					else
					if(type == (short)31)
						overlayPanel = actor;
				}

				if(resourceStream != null)
				{
					resourceStream.close();
					resourceStream = null;
				}
				loadingStep = 96;
			}
			else
			{
				GameCanvas.initLevel();
				GameCanvas.initLevel(-1);
				// 100 marks the stage as fully loaded.
				loadingStep = 100;
				if(attackMode)
				{
					Follower follower = Follower.leader.next;
					for(; follower != null && follower.health > 0; follower = follower.next)
					{
						follower.sheetId = 28;
						follower.setStateFromDirection(0, 0);
						follower.state3 = 9;
					}

				}
			}
		}
		catch(Exception ex)
		{
		}
		System.gc();
	}

	public static final boolean loadImageChunk(long unlockMask, DataInputStream stream, boolean limited)
	{
		try
		{
			System.gc();
			int index;
			if((index = readValue(stream, 3)) == 255)
				return false;
			int kind = readValue(stream, 3);
			int size = readValue(stream, 4);
			// Java masks a long shift count to six bits, so index must be 0 to 63; 64 would wrap
			// to bit 0. Index 255 ends the list before kind and size are read.
			long bit = 1L << index;
			// With limited set, an entry whose bit exceeds the whole mask ends reading, returning
			// false as at the end of the list. For a non-negative mask, every unlocked bit then
			// lies below this one.
			if(limited && (bit > unlockMask))
				return false;
			if((bit & unlockMask) != 0L)
			{
				if(kind == 1)
				{
					audioClips[index] = new SpriteSheet();
					audioClips[index].readFrom(stream);
					if(index <= 3)
					{
						if(index == 1 || index == 3)
							audioClips[index].reserveCache(0);
						else
							audioClips[index].reserveCache(0);
					}
					else
					if(index == 8 || index == 6)
						audioClips[index].reserveCache(0);
					else
					if(index == 10 || index == 4)
						audioClips[index].reserveCache(0);
					else
					if(index == 29 || index == 27)
					{
						if(attackMode)
							audioClips[index].reserveCache(0);
						else
							audioClips[index].reserveCache(0);
					}
					else
					if(index == 23 || index == 17 || index == 26 || index == 21 || index == 25 || index == 9 || index == 16 || index == 5 || index == 7 || index == 20)
						audioClips[index].reserveCache(0);
					else
						audioClips[index].reserveCache(0);
					// In attack mode, entries 0 to 3 are read and then dropped; they are still
					// read so the stream keeps its position.
					if(attackMode && index <= 3)
						audioClips[index] = null;
				}
				else
				if(kind == 5)
				{
					// Palette-indexed image: read palette, then one index byte per pixel
					int width = readValue(stream, 4);
					int height = readValue(stream, 4);
					int paletteSize;
					int[] palette = new int[paletteSize = readValue(stream, 3)];
					for(int i = 0; i < paletteSize; i++)
						palette[i] = readValue(stream, 2);

					int i = width * height;
					byte[] indices = readByteArray(stream, i);
					int[] pixels = new int[i];
					for(int j = 0; j < i; j++)
						pixels[j] = palette[indices[j]];

					// processAlpha is true, so palette values are taken as ARGB.
					images[index] = Image.createRGBImage(pixels, width, height, true);
				}
				else
				{
					byte[] data = new byte[size];
					stream.read(data);
					images[index] = Image.createImage(data, 0, data.length);
				}
			}
			else
			{
				// A locked entry is skipped by its byte size, so size must match the entry's
				// length for the following entries to stay aligned.
				stream.skipBytes(size);
				audioClips[index] = null;
				images[index] = null;
			}
			return true;
		}
		catch(Exception e)
		{
			return false;
		}
	}

}
