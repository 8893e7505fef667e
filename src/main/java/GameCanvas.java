/*
 * Runs a small puzzle game on a 176x208 full-screen canvas, where creatures walk through a tile
 * grid and the player places items to guide them to an exit. run() is the frame loop: it asks for
 * a repaint about every 100 ms. paint() hands off to paintScreen, which reads input, advances the
 * game and draws, all in one pass for the screen in nScreen. setScreen switches screens: it frees
 * the old screen's images and sprites, resets the shared screen variables and the frame counter,
 * then loads images from "/res/<id>" for the new screen. Key events only store codes in static
 * fields, which the screens read and clear through consumeKey. The last level and the sound flag
 * are kept in a record store as big-endian ints.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.FullCanvas;

import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

public class GameCanvas extends FullCanvas implements Runnable 
{
	/* Game data */
	public	static Graphics	g = null;
	/**
	 * Set by requestExit from any thread and polled once per pass of run(), so volatile makes the
	 * change visible to the loop thread.
	 */
	public	static volatile boolean		bShallExit = false;
	/**
	 * Counts painted frames and is reset to 0 by setScreen, so each screen uses it as its own
	 * timer: the loading bar lasts 7 frames, the title 10, the level intro 30 and the results 50.
	 */
	public	static long		lFrameCount = 0;
	public	static Sound	snd = null;
	/**
	 * The clock value is never negative, but the first multiply in getRandom can overflow to a
	 * negative value; getRandom handles negative seeds.
	 */
	public	static int		nRandomSeed = (int)(System.currentTimeMillis() % Integer.MAX_VALUE);
	/**
	 * nLastKey is the raw code still held down, or 0 after release. nLastKeyHeld is the code
	 * waiting to be handled and nLastKeyFire is its game action; handlers clear these two once
	 * they have used them.
	 */
	public	static int		nLastKey, nLastKeyHeld, nLastKeyFire;

	/**
	 * Time of the last press; run() starts key repeat once 500 ms have passed since it.
	 */
	public	static long		nLastKeyTime = 0;

	/* Key repeat enabled */
	public	static boolean	bKeyFinished = false;

	/* Textual information */
	public	static final int[]		FONT_CHAR_WIDTH = new int[] { 7, 9 };
	/**
	 * The step between characters, which can differ from the glyph cell width: font 1 draws
	 * 9-pixel cells but advances 8, so neighbouring glyphs overlap by one pixel.
	 */
	public	static final int[]		FONT_X_ADVANCE = new int[] { 7, 8 };
	public	static final int[]		FONT_HEIGHT = new int[] { 12, 12 };

	/**
	 * A character's position in its string is its glyph column in the font image. Characters
	 * missing from the string are skipped but still take up an advance.
	 */
	public	static final String		FONT_CHAR_SET[] =
	{
		"0123456789",
		"ABC\u00c7DEFG\u011eHI\u0130JKLMNO\u00d6PQRS\u015eTU\u00dcVWXYZ0123456789.,!?:;/-()*' ",
	};
	
	/**
	 * Filled by loadImages before the first screen is shown; index 0 holds the digits font and
	 * index 1 the full font.
	 */
	public	static final Image[]	FONT_IMAGES = new Image[] { null, null };
	/**
	 * While true, drawText moves each glyph by -1, 0 or +1 pixel on both axes; the main menu and
	 * the highlighted game-menu row use this for a shaking effect.
	 */
	public	static boolean			bDrawFontRandom = false;

	/* Stored user data: [0] last level, [1] sound enabled */
	public	static int[]		pUserData;

	/* Current screen */
	public	static int			nScreen = -1;

	/* Images of the current screen */
	public	static Image		pBackground, pPicture, pPanel, pIcon, pIconSmall, pCache, pMinimap, pImageSpare;

	/* Sprites of the current screen */
	public	static	Sprite	pSpriteSelector, pSpriteArrow, pSpriteItem, pSpriteTimer, pSpriteTile;
	public	static	Sprite	pSpriteSpare, pSpriteExtra, pSpriteReserve;

	/* Screen variables */
	public	static int			nChoice, nCursor, nMenuState, nMenuY, nMinimapX, nMinimapWidth, nCursorX, nCursorY;
	/**
	 * These shared variables change meaning from screen to screen. For example, bPaused is the
	 * pause flag in the game, a blink toggle on the level-finished screen and the won flag on the
	 * results screen; nChoice is a target screen, a menu choice, a level number or a help scroll
	 * range.
	 */
	public	static boolean		bPaused, bAnimToggle, bSpareFlag, bExtraFlag, bReserveFlag, bMinimapBlink, bIdleFlag, bCursorBlink;

	/* Palette swapped into the background image of the help screen */
	public	static final byte[] HELP_PALETTE = new byte[]
	{
		(byte)0xdc, (byte)0xc7, (byte)0xc9, (byte)0xc9,
		(byte)0xbf, (byte)0xbf, (byte)0xd8, (byte)0xc7,
		(byte)0xc7, (byte)0xe2, (byte)0xcd, (byte)0xcd,
		(byte)0xe4, (byte)0xd4, (byte)0xd4, (byte)0xe7,
		(byte)0xd7, (byte)0xd7, (byte)0xe6, (byte)0xdc,
		(byte)0xdc, (byte)0xeb, (byte)0xe1, (byte)0xe1,
		(byte)0xe1, (byte)0xd7, (byte)0xd7, (byte)0xe0,
		(byte)0xcb, (byte)0xcb, (byte)0xe7, (byte)0xd1,
		(byte)0xd1, (byte)0xe0, (byte)0xd0, (byte)0xd0,
		(byte)0xc9, (byte)0xbf, (byte)0xbf, (byte)0xda,
		(byte)0xc5, (byte)0xc5, (byte)0xea, (byte)0xd9,
		(byte)0xd9, (byte)0xdd, (byte)0xd3, (byte)0xd3,
		(byte)0xd4, (byte)0xbf, (byte)0xbf, (byte)0xe5,
		(byte)0xd0, (byte)0xd0, (byte)0xee, (byte)0xe5,
		(byte)0xe5, (byte)0xeb, (byte)0xbf, (byte)0xbf,
		(byte)0xde, (byte)0xc9, (byte)0xc9, (byte)0xe8,
		(byte)0xd3, (byte)0xd3, (byte)0xde, (byte)0xcd,
		(byte)0xcd, (byte)0xf2, (byte)0xe8, (byte)0xe8,
		(byte)0xec, (byte)0xdc, (byte)0xdc, (byte)0xe7,
		(byte)0xbf, (byte)0xbf, (byte)0xd0, (byte)0xbf,
		(byte)0xbf, (byte)0xf5, (byte)0xdb, (byte)0xdb,
		(byte)0xd4, (byte)0xbf, (byte)0xbf, (byte)0xd0,
		(byte)0xbf, (byte)0xbf, (byte)0xf5, (byte)0xc7,
		(byte)0xc7, (byte)0xe5, (byte)0xbf, (byte)0xbf,
		(byte)0xdb, (byte)0xbf, (byte)0xbf, (byte)0xf5,
		(byte)0xec, (byte)0xec, (byte)0xef, (byte)0xde,
		(byte)0xde, (byte)0xdc, (byte)0xbf, (byte)0xbf,
		(byte)0xef, (byte)0xd2, (byte)0xd2, (byte)0xea,
		(byte)0xd5, (byte)0xd5, (byte)0xdd, (byte)0xbf,
		(byte)0xbf, (byte)0xef, (byte)0xc5, (byte)0xc5,
		(byte)0xdf, (byte)0xd5, (byte)0xd5,
	};
	
	/* Current level data tiles. */
	public	static boolean		bUpdateLevelCache;
	/**
	 * Graphics of pCache, which holds the parallax background and the 8x8 corner sub-tiles for the
	 * current view. It is rebuilt only while bUpdateLevelCache is set.
	 */
	public	static Graphics		pLevelCache;
	/**
	 * Indexed [column][row] with exactly 11 rows. Each value is a cell type from 0 to 10, decoded
	 * from one nibble of the packed level map.
	 */
	public	static int[][]		nLevel;
	/**
	 * Indexed by cell type, with index 0 left null. getTileSprite moves one shared sprite per
	 * type, so it serves both as the drawing template and as the collision box.
	 */
	public	static Sprite[]		pTiles;
	/**
	 * Twice the resolution of nLevel on both axes, so each cell has four 8x8 sub-tile indexes; -1
	 * means nothing to draw.
	 */
	public	static byte[][]		pLevelTiles;
	/**
	 * Fixed pool of pLevelInfo[2] creatures. creatureSpawn releases them in order, and
	 * nCurrCreatures counts how many have been released.
	 */
	public	static Sprite[]		pCreatures;

	/* Level header: [0] palette, [1] width, [2] creatures, [3] creatures to save, [4],[5] start cell, [6..10] items, [11] time */
	public	static int[]		pLevelInfo;
	
	/* Misc */
	public	static int			nCurrCreatures, nSavedCreatures, nDeadCreatures;
	/**
	 * Remaining count of each of the five placeable items, by 0-based item index, copied from
	 * pLevelInfo[6..10] when a level starts.
	 */
	public	static int[]		pItems = new int[] { 0, 0, 0, 0, 0 };
	/**
	 * Level time in milliseconds, advanced in fixed steps per frame. lTimeGoalReached records the
	 * elapsed time when the save target was first met, with 0 meaning not yet.
	 */
	public	static long			lTimeElapsed, lTimeGoalReached;

	/* Corner tile lookup: [tile group][horizontal neighbour][vertical neighbour][diagonal neighbour] */
	public static final byte[][][][] CORNER_TILES =
	{
		null,
		{
			null, 
			{ {25,25,25},{26,26,26},{26,26,26},null,{26,26,26},{26,26,26} }, 
			{ {25,25,25},{26,26,26},{26,26,26},null,{26,26,26},{26,26,26} }, 
			null, 
			{ {25,25,25},{26,26,26},{26,26,26},null,{26,26,26},{26,26,26} }, 
			{ {25,25,25},{26,26,26},{26,26,26},null,{26,26,26},{26,26,26} } 
		},

		{
			{ {0,-1,0}, null, {12,12,12}, {4,-1,4}, {-1,5,5}, {12,12,12} },
			{ {1,1,1}, {-1,1,1}, {13,13,13}, null, {-1,5,5}, {-1,13,13} },
			{ {8,-1,8}, {-1,9,9}, {22,23,24}, {14,-1,14}, {-1,15,15}, {18,19,24} },
			{ {2,-1,2}, null, {10,10,10}, {6,-1,6}, {-1,7,7}, {10,10,10} },
			{ {3,-1,3}, {-1,3,3}, {11,11,11}, null, {-1,7,7}, {-1,11,11} },
			{ {8,-1,8}, {-1,9,9}, {20,21,24}, {14,-1,14}, {-1,15,15}, {16,17,24} }
		},
	};

	public	static String	szTimeText;

	/* Current item selected */
	public	static int		nSelectedItem = 1;
	/**
	 * 0 while the level plays, 1 while the in-game menu is open; setState sets it.
	 */
	public	static int		nState = -1;
	/**
	 * 0 moves the camera, 1 shows the item panel, 2 moves the placement cursor; only setGameState
	 * changes it.
	 */
	public	static int		nGameState = -1;

	/**
	 * Row is cellAlignment (0 aligned, 1 only y off-grid, 2 only x off-grid, 3 both); column 0 is
	 * for moving left and 1 for other directions. For example, an aligned creature moving left
	 * looks at cellX-1, while one with x off-grid looks at cellX itself, since that cell already
	 * extends to its left.
	 */
	public	static final int[][]	LOOKUP_AHEAD_OFFSET_X =
	{
		{ -1, 1 }, { -1, 1 }, {  0, 1 }, { 0, 1 }
	};
	
	/**
	 * When the creature's y is off-grid, the row ahead is rounded to the nearer row with
	 * cellRoundY instead of using the row that holds its top edge.
	 */
	public	static final boolean[][]	LOOKUP_AHEAD_ROUND_Y =
	{
		{ false, false }, { true , true  }, { false, false }, { true , true  }
	};

	/**
	 * When x is off-grid, the column below or above is rounded to the nearer column with
	 * cellRoundX; column 0 of the table is for moving up.
	 */
	public	static final boolean[][]	LOOKUP_VERTICAL_ROUND_X =
	{
		{ false, false }, { false, false }, { true , true  }, { true , true  }
	};

	/**
	 * Added to cellY for the row above (column 0) or below; with y off-grid, cellY is already the
	 * row above the creature's lower part, so moving up needs no offset.
	 */
	public	static final int[][]	LOOKUP_VERTICAL_OFFSET_Y =
	{
		{ -1, 1 }, {  0, 1 }, { -1, 1 }, { 0, 1 }
	};

	/**
	 * Runnable interface
	 */

	public void run()
	{
		// Fonts, user data and the first screen must exist before the canvas is shown, because the
		// first paint already draws them.
		loadImages();	
		Display.getDisplay(Midlet.instance).setCurrent(this);
		
		// Each pass is one frame of about 100 ms; the loop only ends after an exit request.
		while(true)
		{
			long lLastTime = System.currentTimeMillis();
			
			/* Key repeat */
			if (bKeyFinished && lLastTime - nLastKeyTime > 500)
			{						
				// Once handlers have set bKeyFinished through consumeKey and 500 ms have passed
				// since the press, a key still held down is handed out again on every pass.
				// Because nLastKeyTime is only set on a press, repeats then come once per frame;
				// after a release nLastKey is 0, so both fields become 0.
				nLastKeyFire = ((nLastKeyHeld = nLastKey) == 0) ? 0 : getGameAction(nLastKeyHeld);
			}
			
			// Frames are painted and counted only while the canvas is visible, so screen timers
			// stop while it is hidden.
			if (isShown())
			{
				repaint();
				// serviceRepaints blocks until paint has run, so the game logic inside paintScreen
				// finishes before this frame's time is measured.
				serviceRepaints();
				
				lFrameCount++;
			}
			
			if (bShallExit)
			{
				// Saves the user data and stops sound before the MIDlet is destroyed.
				shutdown();
				
				// destroyApp clears Midlet.instance, so the MIDlet is held here for notifyDestroyed.
				Midlet pMidlet = Midlet.instance;

				if (pMidlet != null)
				{
	                pMidlet.destroyApp(false);
	                pMidlet.notifyDestroyed();
				}
				
				return;
			}
			
			long lElapsed = System.currentTimeMillis() - lLastTime;

			// Frames that took 100 ms or more only yield; others wait out the rest, e.g. a 30 ms
			// frame waits 70 ms.
			if (lElapsed < 100)
			{
				synchronized(this)
				{
					try
				{
						// Waits on this canvas's monitor; nothing shown calls notify, so the wait
						// simply times out, and an interrupt only ends it early.
						this.wait(100 - lElapsed);
					}
				catch (InterruptedException e)
				{
					
				}
				}
			}
			else
				Thread.yield();
		}
	}	

	/**
	 * MIDP interface
	 */

	public void paint(Graphics _g)
	{
		// Static drawing helpers all use g, so they can only be called while paint is running, or
		// after at least one paint has stored it.
		g = _g;
		g.setClip(0, 0, 176, 208);
		paintScreen();
	}

	public void keyPressed(int keyCode)
	{
		// A new press sets all three fields and stamps the time that the 500 ms repeat delay
		// counts from.
		nLastKey = keyCode;
		nLastKeyHeld = keyCode;
		nLastKeyFire = getGameAction(keyCode);
		nLastKeyTime = System.currentTimeMillis();
	}

	public void keyReleased(int keyCode)
	{
		// Only the held-down code is cleared; nLastKeyHeld and nLastKeyFire stay set, so a short
		// tap is still handled on the next frame.
		nLastKey = 0;
	}

	public static void requestExit()
	{
		bShallExit = true;
	}

	/**
	 * Computes the standard reflected CRC-32 with polynomial 0xEDB88320 over
	 * buf[start..start+len), starting from 0xFFFFFFFF. The final inversion is left to the caller,
	 * as replacePalette does with ~.
	 */
	public static int crc32( final byte[] buf, final int start, final int len )
	{
		// The 256-entry table is rebuilt on every call.
		final int[] CRC_LOOKUP = new int[ 256 ];

		for (int i = 0; i <= 255; i++)
		{
			int x = i;

			for (int j = 8; j > 0; j--)
			{
				if ((x & 1) == 1) x = (x >>> 1) ^ 0xEDB88320;
				else x >>>= 1;
			}
			CRC_LOOKUP[ i ] = x;
		}

		int crc = 0xFFFFFFFF;

		for (int i = 0; i < len; i++)
		{
			crc = (crc >>> 8) ^ CRC_LOOKUP[ (crc ^ buf[ start + i ]) & 0xFF ];
		}

		// Returns the raw register value without the final complement.
		return crc;
	}
	
	public static int findChunk( final byte[] png, final int chunkType )
	{
		// Skips the 8-byte PNG signature; the chunks that follow each hold a 4-byte length, a
		// 4-byte type, the data and a 4-byte CRC.
		int offset = 8;

		while( offset < png.length )
		{
			// The length is read before the type check so that a matching chunk returns the offset
			// of its length field, which replacePalette relies on.
			final int chunkLength = readInt( png, offset );
			if( readInt( png, offset + 4 ) == chunkType ) return offset;
			// Moves past length, type, data and CRC. For example, a 13-byte chunk at offset 8
			// leads to the next chunk at 8+25=33.
			offset += 4 + 4 + chunkLength + 4;
		}

		return -1;
	}

	/* Overwrites the PLTE chunk of a PNG and updates its CRC */
	public static byte[] replacePalette( final byte[] png, final byte[] palette )
	{
		// The PNG chunk type PLTE as a big-endian int.
		final int type = 0x504C5445;
		final int offset = findChunk( png, type );
		if( offset == -1 ) return null;

		final int typeOffset = offset + 4;      // type
		final int dataOffset = offset + 4 + 4;  // length - 4, type - 4
		final int length = readInt( png, offset );
		final int crcOffset = dataOffset + length;

		// A palette longer than the chunk is refused with null. A shorter one overwrites only the
		// leading bytes of the palette data.
		if( palette.length > length ) return null;
		// Writes into the given array and returns that same array, so the caller's resource buffer
		// is changed in place.
		System.arraycopy( palette, 0, png, dataOffset, palette.length );

		// As PNG requires, the CRC covers the 4 type bytes and the data; the complement completes
		// the CRC-32 that crc32 leaves open.
		writeInt( png, crcOffset, ~crc32( png, typeOffset, 4 + length ) );
		return png;
	}

	public static void playSound( final byte[] music, final boolean bLoop )
	{
		// Only one Sound is kept at a time; any current one is stopped and dropped first.
		stopSound();

		// Plays only once user data is loaded and its sound flag at index 1 is set; otherwise the
		// call still stops the current sound.
		if ((pUserData != null) && (pUserData[ 1 ] != 0))
		{
			snd = new Sound( music, Sound.FORMAT_TONE );
			// In the Nokia Sound API a count of 0 loops without end, so bLoop tunes repeat until
			// stopped.
			snd.play( bLoop ? 0 : 1 );
		}
	}

	public static void stopSound()
	{
		if (snd != null)
		{
			if (snd.getState() == Sound.SOUND_PLAYING) snd.stop();
			snd = null;
		}
	}

	public static int getRandom()
	{
		// Linear congruential step kept within ±65535. Java's % keeps the sign, so a negative seed
		// stays negative, e.g. seed 1 becomes 10422.
		nRandomSeed = (nRandomSeed * 10421 + 1) % 65536;
		// Negative seeds are divided by -10, so the result is never negative and is at most 6553.
		// Callers rely on this for ranges such as getRandom()%3 giving 0..2; e.g. 10422 returns
		// 1042.
		return nRandomSeed < 0 ? nRandomSeed / -10 : nRandomSeed / 10;
	}

	public static void resetKeyState()
	{
		nLastKey = nLastKeyHeld = nLastKeyFire = 0;
	}

	public	static void finishKeyState( final boolean bState )
	{
		// Clearing the held key and its action makes each press handled once. After that, run()
		// only hands the key out again by key repeat.
		bKeyFinished = bState;
		nLastKeyHeld = nLastKeyFire = 0;
	}

	public static void consumeKey()
	{
		finishKeyState( true );
	}

	/* Anchor bits: 1 = right, 4 = horizontal centre, 2 = bottom, 8 = vertical centre */
	public	static void drawText( final int nFont, final String szText, final int nX, final int nY, final int nAnchor )
	{
		// nPixelDrift sets the jitter range used when bDrawFontRandom is set.
		int		x = nX, y = nY;
		int		nCharWidth;
		int		nRandomX, nRandomY;
		int		nPixelDrift = 1;

		// Anchor bit 1 right-aligns and 4 centres horizontally, measured by advance. For example,
		// "12" in font 1 anchored right at x=175 starts at 175-16=159.
		if ((nAnchor & 1) != 0)
			x -= szText.length() * FONT_X_ADVANCE[ nFont ];
		else if ((nAnchor & 4) != 0)
			x -= szText.length() * FONT_X_ADVANCE[ nFont ] / 2;
		
		if ((nAnchor & 2) != 0)
			y -= FONT_HEIGHT[ nFont ];
		else if ((nAnchor & 8) != 0)
			y -= FONT_HEIGHT[ nFont ] / 2;
		
		for ( int i = 0; i < szText.length() ; i++ ) 
		{
			// The index found in the character set selects the glyph column; a result of -1 draws
			// nothing for that character.
			if ((nCharWidth = FONT_CHAR_SET[ nFont ].indexOf( szText.charAt( i ) )) >= 0) 
			{
				nRandomX = nRandomY = 0;

				if (bDrawFontRandom)
				{
					// getRandom is never negative, so the modulo by 3 gives 0..2, and subtracting
					// the drift gives an offset of -1..1.
					nRandomX = getRandom() % (nPixelDrift * 2 + 1) - nPixelDrift;
					nRandomY = getRandom() % (nPixelDrift * 2 + 1) - nPixelDrift;
				}

				// Clips to a single glyph cell, then draws the whole font strip shifted left by
				// the glyph index times the cell width, so only that glyph shows.
				g.setClip( x + nRandomX, y + nRandomY, FONT_CHAR_WIDTH[ nFont ], FONT_HEIGHT[ nFont ] );
				g.drawImage
				(
					FONT_IMAGES[ nFont ],
					x + nRandomX - nCharWidth * FONT_CHAR_WIDTH[ nFont ],
					y + nRandomY,
					0
				);
			}
			
			// Advances even for characters not in the set, so they leave a blank gap.
			x += FONT_X_ADVANCE[ nFont ];
		}

		// Always ends with the full-screen clip, so any clip the caller set beforehand is lost.
		g.setClip( 0, 0, 176, 208 );
	}

	public static void drawMenuBackground()
	{
		drawRect( 0xffffff, 0x808080, 1, 1, 174, 206 );
		drawRect( 0x808080, 0xffffff, 4, 4, 168, 200 );
	}

	/**
	 * Draws a bevel rather than a plain outline: the border colour outlines the box, then the fill
	 * colour redraws the top and left edges.
	 */
	public static void drawRect( final int nFillColour, final int nBorderColour, final int nX, final int nY, final int nWidth, final int nHeight )
	{
		g.setColor( nBorderColour );
		g.drawRect
		(
			nX,
			nY,
			nWidth - 1,
			nHeight - 1
		);

		// The top and left edges stop one pixel short of the far corners, so the border colour
		// stays on those corners.
		g.setColor( nFillColour );
		g.drawLine( nX, nY, nX + nWidth - 2, nY );
		g.drawLine( nX, nY, nX, nY + nHeight - 2 );
	}

	public static void fillRect( final int nBackgroundColour, final int nFillColour, final int nBorderColour, final int nX, final int nY, final int nWidth, final int nHeight )
	{
		g.setColor( nBackgroundColour );
		g.fillRect( nX, nY, nWidth, nHeight );

		drawRect( nFillColour, nBorderColour, nX, nY, nWidth, nHeight );
	}

	public static int getLineCountForHeight( final int nHeight )
	{
		// Uses the same line pitch as the paragraph drawText (font height plus one pixel). For
		// example, a 176-pixel area with an 11-pixel font fits 14 lines.
		return nHeight / (g.getFont().getHeight() + 1);
	}

	/* Returns the last space at which the line starting at nOffset still fits into nWidth */
	public static int getLineEnd( final String szText, final Font pFont, final int nOffset, final int nWidth )
	{
		// Returns the index of a space, or -1 when no space follows nOffset. Text after the last
		// space is never returned as a line; the help text ends with a space so that its last word
		// still closes a line.
		int k = szText.indexOf( ' ', nOffset );
		int n = k;

		// Moves to the next space while the text up to it is narrower than nWidth. A first word
		// wider than nWidth still ends the line, because k starts at the first space.
		while (n != -1 && pFont.substringWidth( szText, nOffset, n - nOffset ) < nWidth)
		{
			k = n;
			n = szText.indexOf( ' ', k + 1 );
		}

		// The space returned is excluded from the line; callers resume at k+1.
		return k;
	}

	public static int getLineCount( final String szText, final int nWidth )
	{
		final Font	pFont = g.getFont();
		int			nLineEnd, nOffset = 0, nCount = 1;

		// Counts one line per line end found plus one to start with, e.g. two line ends give 3.
		while ((nLineEnd = getLineEnd( szText, pFont, nOffset, nWidth )) != -1)
		{
			nOffset = nLineEnd + 1;
			nCount++;
		}

		return nCount;
	}

	public static void drawText( final String szText, final int nLinesToSkip, final int nX, final int nY, final int nWidth, final int nHeight, final int nAnchor )
	{
		final Font	pFont = g.getFont();
		int			nLineEnd, nOffset = 0;

		// Skips nLinesToSkip lines to scroll; if the text runs out first, nothing is drawn.
		for (int j = 0; j < nLinesToSkip; j++)
			if ((nLineEnd = getLineEnd( szText, pFont, nOffset, nWidth )) != -1)
				nOffset = nLineEnd + 1;
			else
				return;

		// One pixel of spacing between lines, matching getLineCountForHeight.
		final int	nLineHeight = pFont.getHeight() + 1;

		// Draw the visible lines
		for (int j = 0; j < nHeight / nLineHeight; j++)
		{
			// Draws at most nHeight/nLineHeight lines and stops early at the end of the text.
			if ((nLineEnd = getLineEnd( szText, pFont, nOffset, nWidth )) != -1)
			{
				g.drawString( szText.substring( nOffset, nLineEnd ), nX, nY + j * nLineHeight, Graphics.TOP | nAnchor );
				nOffset = nLineEnd + 1;
			}
			else return;
		}
	}

	public static byte[] loadRecord( final String szName )
	{
		try
		{
			// The store is opened without creating it, so a missing store throws and the method
			// returns null.
			RecordStore store = RecordStore.openRecordStore( szName, false );

			try
			{
				// User data always lives in record 1, the first record id of a store.
				return store.getRecord( 1 );
			}
			finally
			{
				store.closeRecordStore();
			}
		}
		catch (Exception e)
		{
			return null;
		}
	}

	public static boolean saveRecord( final String szName, final byte[] buf )
	{
		RecordStore store = null;

		try
		{
			try
			{
				// Overwrites record 1 when the store exists; a missing store throws
				// RecordStoreNotFoundException and takes the path below.
				store = RecordStore.openRecordStore( szName, false );
				store.setRecord( 1, buf, 0, buf.length );
			}
			catch (RecordStoreNotFoundException e)
			{
				// Creates the store; addRecord on the new empty store gives the record id 1 that
				// loadRecord reads.
				store = RecordStore.openRecordStore( szName, true );
				store.addRecord( buf, 0, buf.length );
			}

			store.closeRecordStore();
			return true;
		}
		catch (Exception e)
		{
			// A store that a failed write left open is closed; the save still reports failure.
			try
			{
				if (store != null) store.closeRecordStore();
			}
			catch (Exception e2)
			{
			}

			return false;
		}
	}

	public static byte[] loadResource( final String szName )
	{
		try
		{
			Class pClass = Midlet.instance.getClass();
			InputStream in = pClass.getResourceAsStream( szName );
			if (in == null) return null;

			/* Measure the resource, then read it again in one go */
			int nLength;

			try
			{
				// The first stream is used only to measure the resource: skip returns the number
				// of bytes skipped, which is cast to int.
				nLength = (int)in.skip( Long.MAX_VALUE );
			}
			finally
			{
				in.close();
			}

			// The stream cannot be rewound, so a second one is opened to read the bytes.
			byte[] buf = new byte[ nLength ];
			InputStream in2 = pClass.getResourceAsStream( szName );
			try
			{
				// Expects one read call to fill the whole buffer; a shorter read returns null
				// instead of partial data.
				if (in2.read( buf ) != nLength) return null;
			}
			finally
			{
				in2.close();
			}

			return buf;
		}
		catch (Exception e)
		{
			return null;
		}
	}

	public static byte[] getResource( final int nId )
	{
		// Resource ids are file names under /res, e.g. id 25 loads "/res/25".
		return loadResource( "/res/" + nId );
	}

	public static Image makeImage( final byte[] buf )
	{
		return Image.createImage( buf, 0, buf.length );
	}

	public static int readInt( final byte[] buf, final int nOffset )
	{
		// Big-endian read of four bytes, e.g. 00 00 01 02 gives 258.
		return (((buf[ nOffset + 0 ] & 0xff) << 8 | buf[ nOffset + 1 ] & 0xff) << 8 | buf[ nOffset + 2 ] & 0xff) << 8 | buf[ nOffset + 3 ] & 0xff;
	}

	public static void writeInt( final byte[] buf, final int nOffset, final int nValue )
	{
		buf[ nOffset + 0 ] = (byte)((nValue & 0xff000000) >>> 24);
		buf[ nOffset + 1 ] = (byte)((nValue & 0x00ff0000) >>> 16);
		buf[ nOffset + 2 ] = (byte)((nValue & 0x0000ff00) >>> 8);
		buf[ nOffset + 3 ] = (byte)((nValue & 0x000000ff) >>> 0);
	}

	public static int[] bytesToInts( final byte[] buf )
	{
		// Uses length/4 ints, so trailing bytes that do not fill an int are ignored.
		int[] values = new int[ buf.length >> 2 ];

		for (int i = 0; i < values.length; i++)
			values[ i ] = readInt( buf, i << 2 );

		return values;
	}

	public static byte[] intsToBytes( final int[] values )
	{
		byte[] buf = new byte[ values.length << 2 ];

		for (int i = 0; i < values.length; i++)
			writeInt( buf, i << 2, values[ i ] );

		return buf;
	}

	public static void loadGameState()
	{
		byte[] buf = loadRecord( "user" );

		if (buf == null)
		{
			// With no saved record, starts at level 0 with sound off and writes that record at
			// once.
			pUserData = new int[ 2 ];
			saveGameState();
		}
		else
			pUserData = bytesToInts( buf );
	}

	public static void saveGameState()
	{
		saveRecord( "user", intsToBytes( pUserData ) );
	}

	/* Creature states: 0 waiting, 1 walking, 2 dying, 3 dead, 4 saved */
	public static void setCreatureState( final Sprite c, final int nState )
	{
		// Data slot 0 holds the creature state. The new state is stored first, so the switch below
		// acts on it while nLastState still holds the old one.
		final int nLastState = c.data[ 0 ];
		c.data[ 0 ] = nState;

		switch( c.data[ 0 ] )
		{
			case 2:
			// Only a creature that was waiting or walking starts dying and is counted. Setting
			// state 2 again on an already dying, dead or saved creature changes nothing else.
			if( nLastState != 1 && nLastState != 0 ) break;
			c.frameX = 2;
			c.frameY = 0;
			// Flings the creature up with random speed: horizontal 0..1650 in its walking
			// direction and vertical -2478..-3303. For example, getRandom()%826 = 100 gives dx=200
			// when facing right.
			c.dx = (getRandom() % 826) * ((c.dx >= 0) ? 2 : -2 );
			c.dy = -2478 - (getRandom() % 826);

			nDeadCreatures++;
			break;

			case 4:
			// Counted each time state 4 is set; handleTile sets it when a creature reaches an exit
			// cell, and state 4 creatures are no longer moved.
			nSavedCreatures++;
			break;
		}
	}

	public static void creatureSpawn()
	{
		// Releases the next creature in pool order as walking with no speed;
		// creaturePlatformMovement then gives it a walking speed. There is no bounds check here,
		// so callers first compare nCurrCreatures with pLevelInfo[2].
		pCreatures[ nCurrCreatures ].dx = 0;
		pCreatures[ nCurrCreatures ].dy = 0;
		pCreatures[ nCurrCreatures ].data[ 0 ] = 1;
		nCurrCreatures++;
	}

	public static void setFallFrame( final Sprite c )
	{
		// Frame rows 3 and 4 are falling right and left, and row 0 is standing.
		if (c.dx < 0) c.frameY = 4;
		else if (c.dx > 0) c.frameY = 3;
		else c.frameY = 0;

		c.frameX = 0;
	}

	public static void setWalkFrame( final Sprite c )
	{
		if (c.dx < 0) c.frameY = 2;
		else if (c.dx > 0) c.frameY = 1;
		else c.frameY = 0;

		c.dy = 0;
	}

	/* Releases all remaining creatures and lets every creature die */
	public static void explodeAllCreatures()
	{
		// Releases every creature not yet released, so the whole pool can be set dying at once.
		while (nCurrCreatures < pLevelInfo[ 2 ])
			creatureSpawn();

		// Unpauses so updateCreatures runs and the dying creatures move.
		bPaused = false;

		for (int i = 0; i < pLevelInfo[ 2 ]; i++)
			setCreatureState( pCreatures[ i ], 2 );
	}

	public static int cellRoundX( final Sprite c )
	{
		boolean bRound;

		// Decides whether x is at least half a cell into its cell, so it can be rounded to the
		// next column. At exactly half, moving right rounds up and moving left does not: x=40
		// gives 1 when moving right and 0 when moving left.
		if (c.x >= 0)
		{
			if (c.dx > 0) bRound = c.x % 16 >= 8;
			else if (c.dx == 0) bRound = c.x % 16 >= 8;
			else bRound = 16 - c.x % 16 < 8;
		}
		else if (c.dx > 0) bRound = 16 + c.x % 16 >= 8;
		else if (c.dx == 0) bRound = 16 + c.x % 16 >= 8;
		else bRound = -c.x % 16 < 8;

		// Returns 1 or 0, which callers add to the floor cell to get the nearer cell.
		return bRound ? 1 : 0;
	}

	public static int cellRoundY( final Sprite c )
	{
		boolean bRound;

		if (c.y >= 0)
		{
			if (c.dy > 0) bRound = c.y % 16 >= 8;
			else if (c.dy == 0) bRound = c.y % 16 >= 8;
			else bRound = 16 - c.y % 16 < 8;
		}
		else if (c.dy > 0) bRound = 16 + c.y % 16 >= 8;
		else if (c.dy == 0) bRound = 16 + c.y % 16 >= 8;
		else bRound = -c.y % 16 < 8;

		return bRound ? 1 : 0;
	}

	public static int cellX( final Sprite c )
	{
		// Negative x is shifted by one cell before the truncating division, e.g. x=-4 gives -1 and
		// x=40 gives 2.
		return (c.x - (c.x < 0 ? 16 : 0)) / 16;
	}

	public static int cellY( final Sprite c )
	{
		return (c.y - (c.y < 0 ? 16 : 0)) / 16;
	}

	public static int cellAlignment( final Sprite c )
	{
		// Gives 0 when on the grid on both axes, 1 when only y is off-grid, 2 when only x is
		// off-grid and 3 when both are; this selects the row of the LOOKUP tables.
		return (c.x % 16 == 0 ? 0 : 2) + (c.y % 16 == 0 ? 0 : 1);
	}

	public static int aheadCellX( final Sprite c )
	{
		// Picks the column the creature is about to enter; dx<0 selects the left-hand column of
		// the table.
		return cellX( c ) + LOOKUP_AHEAD_OFFSET_X[ cellAlignment( c ) ][ c.dx < 0 ? 0 : 1 ];
	}

	public static int aheadCellY( final Sprite c )
	{
		// Rounds the row only in the alignments whose LOOKUP_AHEAD_ROUND_Y entry is true.
		return cellY( c ) + (LOOKUP_AHEAD_ROUND_Y[ cellAlignment( c ) ][ c.dx < 0 ? 0 : 1 ] ? cellRoundY( c ) : 0);
	}

	public static int verticalCellX( final Sprite c )
	{
		// Column used when checking above or below, rounded when x is off-grid.
		return cellX( c ) + (LOOKUP_VERTICAL_ROUND_X[ cellAlignment( c ) ][ c.dy < 0 ? 0 : 1 ] ? cellRoundX( c ) : 0);
	}

	public static int verticalCellY( final Sprite c )
	{
		// Row above (dy<0) or below the creature.
		return cellY( c ) + LOOKUP_VERTICAL_OFFSET_Y[ cellAlignment( c ) ][ c.dy < 0 ? 0 : 1 ];
	}

	/* Applies the effect of the tile at (nX, nY); returns true when the creature was launched or finished */
	public static boolean handleTile( final Sprite c, final int nX, final int nY )
	{
		// Cell types: 1 and 10 are solid, 2 to 5 launch the creature, 7 saves it, and 8 and 9 kill
		// it. A true result tells the caller to skip this step's vertical movement.
		switch (getTile( nX, nY ))
		{
			/* Solid tiles stop a launched creature or turn a walking one around */
			case 1:
			case 10:
				// Every effect needs the creature's hit box to overlap the cell's sprite, not just
				// the creature being in the cell.
				if (c.overlaps( getTileSprite( nX, nY ) ))
				{
					// Data slot 1 is the launched flag. A launched creature hitting a solid loses
					// its horizontal speed, its upward speed is capped at -2000, and the flag is
					// cleared.
					if (c.data[ 1 ] == 1)
					{
						c.dx = 0;
						if (c.dy < -2000) c.dy = -2000;
						c.data[ 1 ] = 0;
						break;
					}

					// A walking creature turns back at walking speed 4000 and its counter
					// restarts.
					c.dx = (c.dx >= 0) ? -4000 : 4000;
					c.counter = 0;
				}
				break;

			// Snaps the creature to the cell origin and launches it up and to the right at fixed
			// speeds. Case 3 mirrors this to the left.
			case 2:
				if (c.overlaps( getTileSprite( nX, nY ) ))
				{
					c.data[ 1 ] = 1;
					c.x = nX * 16;
					c.y = nY * 16;
					c.dx = 5300;
					c.dy = -7600;
					setFallFrame( c );
					return true;
				}
				break;

			case 3:
				if (c.overlaps( getTileSprite( nX, nY ) ))
				{
					c.data[ 1 ] = 1;
					c.x = nX * 16;
					c.y = nY * 16;
					c.dx = -5300;
					c.dy = -7600;
					setFallFrame( c );
					return true;
				}
				break;

			// Near-vertical launch that keeps the current direction; case 5 keeps the direction
			// too, but with a flatter, longer arc.
			case 4:
				if (c.overlaps( getTileSprite( nX, nY ) ))
				{
					c.data[ 1 ] = 1;
					c.x = nX * 16;
					c.y = nY * 16;
					c.dx = (c.dx >= 0) ? 2200 : -2200;
					c.dy = -9400;
					setFallFrame( c );
					return true;
				}
				break;

			case 5:
				if (c.overlaps( getTileSprite( nX, nY ) ))
				{
					c.data[ 1 ] = 1;
					c.x = nX * 16;
					c.y = nY * 16;
					c.dx = (c.dx >= 0) ? 3000 : -3000;
					c.dy = -7600;
					setFallFrame( c );
					return true;
				}
				break;

			case 7:
				if (c.overlaps( getTileSprite( nX, nY ) ))
				{
					// Reaching the exit saves the creature and counts it.
					setCreatureState( c, 4 );
					return true;
				}
				break;

			case 8:
			case 9:
				if (c.overlaps( getTileSprite( nX, nY ) ))
				{
					// Hazard cells start the dying state.
					setCreatureState( c, 2 );
					return true;
				}
				break;
		}

		return false;
	}

	public static int creatureDirection( final Sprite c )
	{
		if (c.dx < 0) return -1;
		if (c.dx == 0) return 0;
		return 1;
	}

	public static void creaturePlatformMovement( final Sprite c )
	{
		// Horizontal movement is applied and resolved before vertical movement.
		c.moveX( c.dx );

		boolean	bHandled = false;
		// The cell ahead is found after moving, so an overlap with a solid can be pushed back onto
		// the grid.
		int		nTile = getTile( aheadCellX( c ), aheadCellY( c ) );

		/* Horizontal collision alignment */
		if (c.dx < 0)
		{
			// Moving left, cells 1 and 10 and the wall side of launcher 3 block; moving right, 1,
			// 10 and launcher 2 block. isSolidLeft and isSolidRight use the same rule.
			switch (nTile)
			{
				case 1:
				case 3:
				case 10:
					// The creature cannot move left of column 0; x is clamped there.
					if (c.x < 0)
					{
						c.x = 0;
						break;
					}
					// Pushes right up to the next cell boundary, e.g. x=37 becomes 48. -x%16 is -5
					// in Java, so 37-5+16.
					if (c.x % 16 != 0) c.x += -c.x % 16 + 16;
					break;
			}
		}
		else
		{
			switch (nTile)
			{
				case 1:
				case 2:
				case 10:
					// Pushes left back to the cell boundary, e.g. x=37 becomes 32.
					c.x -= c.x % 16;
					break;
			}
		}

		// The cell ahead is looked up again, since snapping may have moved the creature into
		// another cell.
		int nAheadX = aheadCellX( c );
		int nAheadY = aheadCellY( c );
		int nAheadTile = getTile( nAheadX, nAheadY );

		if (c.dx < 0)
		{
			// Walking left into launcher 3 meets its wall side: the creature turns right. The new
			// direction is kept in data slot 2 so it can resume after falling, and the launched
			// flag is cleared.
			if (nAheadTile == 3)
			{
				if (c.overlaps( getTileSprite( nAheadX, nAheadY ) ))
				{
					c.data[ 1 ] = 0;
					c.dx = 4000;
					c.data[ 2 ] = 1;
					c.counter = 0;
				}
			}
			else
				bHandled = handleTile( c, nAheadX, nAheadY );
		}
		else
		{
			// Launcher 2 is the mirror case, a wall for creatures moving right.
			if (nAheadTile == 2)
			{
				if (c.overlaps( getTileSprite( nAheadX, nAheadY ) ))
				{
					c.data[ 1 ] = 0;
					c.dx = -4000;
					c.data[ 2 ] = -1;
					c.counter = 0;
				}
			}
			else
				bHandled = handleTile( c, nAheadX, nAheadY );
		}

		/* Vertical movement and alignment */
		if (!bHandled)
		{
			// Vertical movement happens only when the horizontal step did not launch, save or kill
			// the creature.
			c.moveY( c.dy );

			int nVerticalTile = getTile( verticalCellX( c ), verticalCellY( c ) );

			// After the vertical move, overlaps with a solid above or below are pushed back onto
			// the grid.
			if (nVerticalTile == 1 || nVerticalTile == 10)
			{
				if (c.dy < 0)
				{
					if (c.y < 0)
						c.y = 0;
					else if (c.y % 16 != 0)
						c.y += -c.y % 16 + 16;
				}
				else
				{
					// Falling onto a solid snaps y down to the row boundary, e.g. y=70 becomes 64;
					// negative y above the level is left as it is.
					if (c.y >= 0) c.y -= c.y % 16;
				}
			}
		}

		int nCellTile = getTile( cellX( c ), cellY( c ) );

		// When the creature sits exactly on a cell that is not empty and not type 6, that cell's
		// effect applies directly.
		if (cellAlignment( c ) == 0 && nCellTile != 0 && nCellTile != 6)
		{
			handleTile( c, cellX( c ), cellY( c ) );
		}
		else
		{
			int nVX = verticalCellX( c );
			int nVY = verticalCellY( c );
			int nVTile = getTile( nVX, nVY );

			// Moving up, empty cells and type 6 let the creature pass, hazards kill on overlap,
			// and anything else bounces it by reversing dy.
			if (c.dy < 0)
			{
				switch (nVTile)
				{
					case 0:
					case 6:
						break;

					case 8:
					case 9:
						if (c.overlaps( getTileSprite( nVX, nVY ) )) setCreatureState( c, 2 );
						break;

					default:
						c.dy *= -1;
						break;
				}
			}
			else
			{
				switch (nVTile)
				{
					// Landing on a solid clears the launched flag and the vertical speed. Since dy
					// is then 0, the walking frame row is always the one chosen.
					case 1:
					case 10:
						c.data[ 1 ] = 0;
						c.dy = 0;
						if (c.dy > -1000)
						{
							setWalkFrame( c );
							break;
						}
						setFallFrame( c );
						break;

					default:
						handleTile( c, nVX, nVY );
						break;
				}
			}
		}

		/* Gravity */
		int nGroundTile = getTile( verticalCellX( c ), verticalCellY( c ) );

		// Gravity adds 826 per frame until a solid is directly below, with the fall speed capped
		// at 11000.
		if (nGroundTile != 1 && nGroundTile != 10)
		{
			c.dy += 826;
			if (c.dy > 11000) c.dy = 11000;
		}

		// A creature that is walking and falling faster than 1500 stops moving sideways; its
		// direction (-1, 0 or 1) is kept in data slot 2.
		if (c.dy > 1500)
		{
			if (c.dx != 0 && c.data[ 1 ] == 0)
			{
				c.data[ 2 ] = creatureDirection( c );
				c.dx = 0;
			}
		}
		else if (c.dx == 0)
		{
			// When the fall slows and dx is 0, walking resumes in the stored direction, e.g. data
			// slot 2 = -1 gives dx=-4000. With no stored direction the creature heads right.
			if (c.data[ 2 ] == 0)
			{
				c.dx = 4000;
				c.data[ 2 ] = 1;
				c.counter = 0;
			}
			else
				c.dx = c.data[ 2 ] * 4000;
		}

		/* Animation frames */
		if (c.dx < 0)
		{
			// Frame columns 0 to 3 cycle each step. Rows 1 and 2 are walking and rows 3 and 4
			// falling. A creature that is in a falling row, has dy 0 and has reached column 3 goes
			// back to its walking row.
			if (c.frameY != 3 && c.frameY != 4)
			{
				c.frameX = (c.frameX < 3) ? c.frameX + 1 : 0;
				c.frameY = 2;
			}
			else if (c.dy == 0 && c.frameX >= 3)
			{
				c.frameX = 0;
				c.frameY = 2;
			}
			else
			{
				c.frameX = (c.frameX < 3) ? c.frameX + 1 : 0;
				c.frameY = 4;
			}
		}
		else if (c.dx > 0)
		{
			if (c.frameY != 3 && c.frameY != 4)
			{
				c.frameX = (c.frameX < 3) ? c.frameX + 1 : 0;
				c.frameY = 1;
			}
			else if (c.dy == 0 && c.frameX >= 3)
			{
				c.frameX = 0;
				c.frameY = 1;
			}
			else
			{
				c.frameX = (c.frameX < 3) ? c.frameX + 1 : 0;
				c.frameY = 3;
			}
		}
		else
		{
			// A creature with no horizontal speed alternates frames 0 and 1 of row 0.
			c.frameX = (c.frameX < 1) ? c.frameX + 1 : 0;
			c.frameY = 0;
		}
	}

	public static void createCreatures()
	{
		// One sprite per creature, all sharing a single image loaded once for the level.
		pCreatures = new Sprite[ pLevelInfo[ 2 ] ];
		Image image = makeImage( getResource( 22 ) );

		for (int i = 0; i < pLevelInfo[ 2 ]; i++)
		{
			Sprite c = new Sprite( image, 5, 4, 8, 8, 5 );
			c.x = pLevelInfo[ 4 ] * 16;
			c.y = pLevelInfo[ 5 ] * 16;
			c.dx = 0;
			c.dy = 0;
			// The hit box is inset 2 pixels on each side and is 12x12, which is what overlaps
			// tests against tiles.
			c.hitX = 2;
			c.hitY = 2;
			c.hitWidth = 12;
			c.hitHeight = 12;
			// Every creature starts waiting at the level's start cell until creatureSpawn releases
			// it.
			c.data[ 0 ] = 0;
			pCreatures[ i ] = c;
		}
	}

	public static void updateCreatures()
	{
		// Releases one creature whenever the frame count is a multiple of 7. This method only runs
		// while the game is not paused, so no creatures are released during a pause.
		if( nCurrCreatures < pLevelInfo[ 2 ] && lFrameCount % 7 == 0 )
		{
			creatureSpawn();
		}

		for( int i = 0; i < pLevelInfo[ 2 ]; i++ )
		{
			final Sprite c = pCreatures[ i ];
			
			switch( c.data[ 0 ] )
			{
				case 1:
				creaturePlatformMovement( c );
				break;

				// Dying creatures move with their own update. Half the frames at random they
				// switch between frame columns 2 and 3.
				case 2:
				c.update();
				if( getRandom() % 2 == 0 ) c.frameX = (c.frameX < 3) ? c.frameX + 1 : 2;
				c.frameY = 0;
				// A dying creature becomes dead once it is higher than y=-16, above the top of the
				// level; the lose check looks for this state.
				if( c.y < -16 ) setCreatureState( c, 3 );
				break;
			}
		}
	}

	public static void drawCreatures()
	{
		/* Render walking creatures */
		g.translate( -2, -2 );
		// Drawing is shifted two pixels up and left. Walking creatures are drawn in a first pass
		// and dying ones in a second, so dying creatures appear on top.
		for( int i = 0; i < pLevelInfo[ 2 ]; i++ )
		{
			final Sprite c = pCreatures[ i ];

			if( c.data[ 0 ] == 1 ) 
			{
				int nX = c.x 	- Sprite.cameraX;
				int nY = c.y 	- Sprite.cameraY;
				// Creatures entirely outside the 176x208 view are skipped.
				if( nX < 176 && nY < 208 && nX + c.width > 0 && nY + c.height > 0 )
				{
					g.setClip( nX, nY, c.width, c.height );
					// Selects the animation frame by clipping to one frame cell and shifting the
					// sheet by frameX and frameY cells.
					g.drawImage( c.image, nX - c.frameX * c.width, nY - c.frameY * c.height, Graphics.LEFT | Graphics.TOP );
				}
			}
		}

		/* Render dying creatures */
		for( int i = 0; i < pLevelInfo[ 2 ]; i++ )
		{
			final Sprite c = pCreatures[ i ];

			if( c.data[ 0 ] == 2 ) 
			{
				int nX = c.x	- Sprite.cameraX;
				int nY = c.y 	- Sprite.cameraY;
			
				if( nX < 176 && nY < 208 && nX + c.width > 0 && nY + c.height > 0 )
				{
				g.setClip( nX, nY, c.width, c.height );
				g.drawImage( c.image, nX - c.frameX * c.width, nY - c.frameY * c.height, Graphics.LEFT | Graphics.TOP );
				}
			}
		}

		// Undoes the shift before the full-screen clip is restored.
		g.translate( 2, 2 );

		g.setClip( 0, 0, 176, 208 );
	}

	/* Outside the level everything is solid, except the open area above it */
	public static int getTile( final int nX, final int nY )
	{
		// Rows 0 to 10 inside the level width return the stored cell. Anything left, right or
		// below the level reads as solid 1, e.g. (-1, 3) is 1.
		if (nY >= 0)
		{
			if (nX >= 0 && nX < pLevelInfo[ 1 ] && nY < 11) return nLevel[ nX ][ nY ];
			return 1;
		}

		// Above the top row within the level width is open, e.g. (2, -1) is 0, so creatures flung
		// upward are not stopped there.
		if (nX >= 0 && nX < pLevelInfo[ 1 ]) return 0;
		return 1;
	}

	public static Sprite getTileSprite( final int nX, final int nY )
	{
		// Returns the shared sprite for the cell's type, moved to that cell. It stays valid only
		// until the next call for the same type, and type 0 has no sprite.
		Sprite tile = pTiles[ getTile( nX, nY ) ];
		tile.x = nX * 16;
		tile.y = nY * 16;
		return tile;
	}

	public static boolean isSolidLeft( final int nX, final int nY )
	{
		// Launcher 3 counts as solid on its left side and launcher 2 on its right side, matching
		// the blocking rules in creaturePlatformMovement.
		int nTile = getTile( nX - 1, nY );
		return nTile == 10 || nTile == 1 || nTile == 3;
	}

	public static boolean isSolidBelow( final int nX, final int nY )
	{
		int nTile = getTile( nX, nY + 1 );
		return nTile == 10 || nTile == 1;
	}

	public static boolean isSolidRight( final int nX, final int nY )
	{
		int nTile = getTile( nX + 1, nY );
		return nTile == 10 || nTile == 1 || nTile == 2;
	}

	public static boolean canPlaceItem( final int nX, final int nY )
	{
		// Items can go only in empty cells of nLevel. nSelectedItem is 1-based here: 1 is the
		// block, 2 and 3 are the launchers, and 4 and 5 need a floor.
		if (nLevel[ nX ][ nY ] == 0)
		{
			switch (nSelectedItem)
			{
				case 1:
					// A block needs a solid on at least one side or below; launcher 2 (case 2)
					// needs a solid to its left and launcher 3 one to its right, unless there is a
					// floor.
					return isSolidRight( nX, nY ) || isSolidBelow( nX, nY ) || isSolidLeft( nX, nY );
				case 2:
					return isSolidLeft( nX, nY ) || isSolidBelow( nX, nY );
				case 3:
					return isSolidRight( nX, nY ) || isSolidBelow( nX, nY );
				case 4:
				case 5:
					return isSolidBelow( nX, nY );
			}
		}

		return false;
	}

	public static void scrollToColumn( final int nColumn )
	{
		// Levels 11 columns wide or narrower fit on screen and never scroll horizontally.
		if (pLevelInfo[ 1 ] <= 11) return;

		if (nColumn < 0)
			Sprite.cameraX = 0;
		else if (nColumn + 11 >= pLevelInfo[ 1 ])
			Sprite.cameraX = (pLevelInfo[ 1 ] - 11) * 16;
		else
			Sprite.cameraX = nColumn * 16;

		// Any scroll request marks the level cache for a rebuild, even when the camera did not
		// move.
		bUpdateLevelCache = true;
	}

	public static void scrollToRow( final int nRow )
	{
		// Every branch sets cameraY to 0, since nRow*16 is reached only when nRow is 0, so the
		// 11-row levels never scroll vertically.
		if (nRow < 0)
			Sprite.cameraY = 0;
		else if (nRow > 0)
			Sprite.cameraY = 0;
		else
			Sprite.cameraY = nRow * 16;

		bUpdateLevelCache = true;
	}

	public static void followCursor()
	{
		// Keeps the cursor inside the 11-column view. With the camera at 0 and the cursor in
		// column 11, 176<=176 holds, scrollToColumn(1) puts the camera at 16, and the cursor
		// becomes the last visible column.
		int nX = nCursorX * 16;

		if (Sprite.cameraX > nX)
			scrollToColumn( nCursorX );
		else if (Sprite.cameraX + 176 <= nX)
			scrollToColumn( nCursorX - 10 );

		// Same test on the vertical axis, but scrollToRow always keeps the camera at row 0.
		int nY = nCursorY * 16;

		if (Sprite.cameraY > nY)
			scrollToRow( nCursorY );
		else if (Sprite.cameraY + 176 <= nY)
			scrollToRow( nCursorY - 10 );
	}

	/* 0 = game running, 1 = game menu */
	public static void setState( final int nNewState )
	{
		// Opening the menu plays its sound and starts the slide-in from nMenuY=101, where the box
		// is almost closed.
		nState = nNewState;

		// State 0 needs no setup here.
		if (nState == 1)
		{
			playSound( Resources.sounds[ 0 ], false );
			nMenuState = 0;
			nMenuY = 101;
		}
	}

	/* 0 = move camera, 1 = select item, 2 = place item */
	public static void setGameState( final int nNewState )
	{
		// nSelectedItem is 0-based while the panel is open and 1-based otherwise. Leaving state 1
		// adds one and entering it subtracts one, so the panel index i matches pItems[i], and
		// index 5 is the explode-all entry.
		if (nGameState == 1) nSelectedItem++;

		nGameState = nNewState;

		switch (nGameState)
		{
			case 1:
				nSelectedItem--;

				// Reads as (index<5 and its count empty) or its level allowance empty. When the
				// current choice is unavailable, the loop below moves forward cyclically to the
				// next available item.
				if (nSelectedItem < 5 && pItems[ nSelectedItem ] <= 0 || pLevelInfo[ nSelectedItem + 6 ] <= 0)
				{
					// The search always stops at 5, the explode entry, or back at the start, so it
					// cannot loop forever.
					int n = nSelectedItem;

					do
					{
						n = (n < 5) ? n + 1 : 0;
					}
					while (n != 5 && n != nSelectedItem && (pLevelInfo[ n + 6 ] <= 0 || pItems[ n ] <= 0));

					nSelectedItem = n;
				}
				break;

			case 2:
				// The placement cursor starts three cells right of and below the view's top-left
				// corner.
				nCursorX = Sprite.cameraX / 16 + 3;
				nCursorY = Sprite.cameraY / 16 + 3;
				break;
		}
	}

	public static void drawMinimap()
	{
		// Each cell is drawn as a 3x3 dot, so the 144x33 image holds up to 48 columns by 11 rows.
		Graphics graphics = pMinimap.getGraphics();
		graphics.setColor( 0 );
		graphics.fillRect( 0, 0, 144, 33 );

		for (int i = 0; i < pLevelInfo[ 1 ]; i++)
		{
			for (int j = 0; j < 11; j++)
			{
				// The frame column picks the dot colour: solids, launchers and placed blocks share
				// one, and empty cells are skipped with continue.
				switch (nLevel[ i ][ j ])
				{
					case 1:
						pSpriteArrow.frameX = 4;
						break;
					case 2:
					case 3:
					case 4:
					case 5:
					case 10:
						pSpriteArrow.frameX = 5;
						break;
					case 6:
						pSpriteArrow.frameX = 0;
						break;
					case 7:
						pSpriteArrow.frameX = 1;
						break;
					case 8:
					case 9:
						pSpriteArrow.frameX = 3;
						break;
					default:
						continue;
				}

				// nMinimapX already includes the panel's 11-pixel offset, so 11 is taken off to
				// centre within the image. For example, a 20-column level has nMinimapX=53 and
				// column 0 at x=42.
				pSpriteArrow.x = nMinimapX - 11 + i * 3;
				pSpriteArrow.y = j * 3;
				pSpriteArrow.paint( graphics );
			}
		}

		graphics = null;
	}

	public static void loadImages()
	{
		// The two font strips are loaded once and kept for the whole run.
		FONT_IMAGES[ 0 ] = makeImage( getResource( 25 ) );
		FONT_IMAGES[ 1 ] = makeImage( getResource( 16 ) );

		// User data must be loaded before any screen reads the sound flag or the last level.
		loadGameState();

		// Starts with the loading bar, which moves to screen 1, the title, after seven frames.
		setScreen( 0, new int[] { 1 } );
	}

	public static void paintScreen()
	{
		// Each case both updates and draws its screen; a case that calls setScreen returns at
		// once, because the new screen's images are not drawn this frame.
		switch (nScreen)
		{
			/* Loading / exit bar */
			case 0:
				// After 7 frames the bar either ends the program (nChoice -1) or opens the screen
				// stored in nChoice.
				if (lFrameCount > 7)
				{
					if (nChoice == -1)
						requestExit();
					else
						setScreen( nChoice, null );
					return;
				}

				g.drawImage( pBackground, 0, 0, Graphics.LEFT | Graphics.TOP );
				drawMenuBackground();
				g.drawImage( pPicture, 28, 79, Graphics.LEFT | Graphics.TOP );
				// The panel image holds the empty bar in its top ten rows and the full bar in the
				// ten below. Drawing it at 178 under the same clip shows the lower strip.
				g.setClip( 28, 188, 120, 10 );
				g.drawImage( pPanel, 28, 188, Graphics.LEFT | Graphics.TOP );
				// The bar's width is 120 pixels times the frame count over 7, counting down in
				// exit mode; frame 3 gives 120*3/7=51 pixels.
				g.setClip( 28, 188, (int)(120L * (nChoice == -1 ? 7L - lFrameCount : lFrameCount)) / 7, 10 );
				g.drawImage( pPanel, 28, 178, Graphics.LEFT | Graphics.TOP );
				break;

			/* Title */
			case 1:
				// The title stays for 10 frames or until any key, then moves on to the main menu.
				if (nLastKeyHeld == 0 && lFrameCount <= 10)
				{
					g.drawImage( pBackground, 0, 0, Graphics.LEFT | Graphics.TOP );
					g.drawImage( pPicture, 0, 0, Graphics.LEFT | Graphics.TOP );
					g.drawImage( pPanel, 11, 44, Graphics.LEFT | Graphics.TOP );
					g.drawImage( pIcon, 159, 4, Graphics.LEFT | Graphics.TOP );
					break;
				}

				setScreen( 2, null );
				return;

			/* Main menu */
			case 2:
				// The two arrows show their pressed frame while left or right is the current
				// action.
				pSpriteSelector.frameX = (nLastKeyFire == LEFT) ? 1 : 0;
				pSpriteArrow.frameX = (nLastKeyFire == RIGHT) ? 1 : 0;

				// Handles a pending key once, then consumeKey clears it.
				if (nLastKeyHeld != 0)
				{
					// Left and right wrap around the main menu entries.
					if (nLastKeyFire == LEFT)
						nChoice = (nChoice > 0) ? nChoice - 1 : Resources.mainMenu.length - 1;
					else if (nLastKeyFire == RIGHT)
						nChoice = (nChoice < Resources.mainMenu.length - 1) ? nChoice + 1 : 0;
					else if (nLastKeyFire == FIRE)
					{
						switch (nChoice)
						{
							// Entry 0 starts at level 0. Entry 1 continues at the level saved in
							// user data slot 0.
							case 0:
								setScreen( 3, new int[] { 0 } );
								return;

							case 1:
								setScreen( 3, new int[] { pUserData[ 0 ] } );
								return;

							case 2:
								// Toggles the sound flag, refreshes its on/off label and starts or
								// stops the looping menu music. The flag is saved later, on
								// entering a level or at shutdown.
								pUserData[ 1 ] = (pUserData[ 1 ] == 0) ? 1 : 0;
								Resources.mainMenu[ 2 ] = Resources.onOff[ pUserData[ 1 ] ];

								if (pUserData[ 1 ] == 1)
									playSound( Resources.sounds[ 3 ], true );
								else
									stopSound();
								break;

							// Entry 3 opens help and entry 4 runs the loading bar in exit mode.
							case 3:
								setScreen( 7, null );
								return;

							case 4:
								setScreen( 0, new int[] { -1 } );
								return;
						}
					}

					consumeKey();
				}

				g.drawImage( pBackground, 0, 0, Graphics.LEFT | Graphics.TOP );
				g.drawImage( pPicture, 0, 0, Graphics.LEFT | Graphics.TOP );
				g.drawImage( pIcon, 159, 4, Graphics.LEFT | Graphics.TOP );
				g.drawImage( pPanel, 11, 44, Graphics.LEFT | Graphics.TOP );
				g.drawImage( pIconSmall, 0, 208, Graphics.LEFT | Graphics.BOTTOM );
				pSpriteSelector.paint( g );
				pSpriteArrow.paint( g );

				// Jitter is turned on only for the menu entry and turned off right after, so other
				// text stays still.
				bDrawFontRandom = true;
				drawText( 1, Resources.mainMenu[ nChoice ], 87, 188, 4 );
				bDrawFontRandom = false;
				break;

			/* Level introduction */
			case 3:
				// The intro shows the level text, the needed/total counts and the time limit for
				// 30 frames or until a key.
				if (nLastKeyHeld == 0 && lFrameCount <= 30)
				{
					g.drawImage( pBackground, 0, 0, Graphics.LEFT | Graphics.TOP );

					for (int i = 0; i < Resources.levelIntro[ nChoice ].length; i++)
						drawText( 1, Resources.levelIntro[ nChoice ][ i ], 10, 30 + i * (FONT_HEIGHT[ 1 ] + 1), 0 );

					g.drawImage( pPicture, 30, 104 + FONT_HEIGHT[ 1 ], Graphics.LEFT | Graphics.TOP );
					drawText( 1, pLevelInfo[ 3 ] + "/" + pLevelInfo[ 2 ], 45, 104 + FONT_HEIGHT[ 1 ], 0 );
					g.drawImage( pPanel, 30, 104 + 2 * FONT_HEIGHT[ 1 ] + 3, Graphics.LEFT | Graphics.TOP );
					drawText( 1, String.valueOf( pLevelInfo[ 11 ] ), 45, 104 + 2 * FONT_HEIGHT[ 1 ] + 3, 0 );
					break;
				}

				// pLevelInfo and nLevel built by screen 3 carry over into the game, because
				// setScreen frees level data only when leaving screens 4 and 6.
				setScreen( 4, new int[] { nChoice } );
				pUserData[ 0 ] = nChoice;
				saveGameState();
				return;

			/* Game */
			case 4:
			{
				// Game logic runs only in state 0; in state 1 the menu runs and creatures stand
				// still, but the view below is still drawn.
				switch (nState)
				{
					case 0:
					{
						if (nLastKeyHeld != 0)
						{
							switch (nGameState)
							{
								case 0:
									// Raw codes -6 and -7 open the menu and toggle pause; the help
									// text ties them to the left and right options keys.
									if (nLastKeyHeld == -6)
										setState( 1 );
									else if (nLastKeyHeld == -7)
										bPaused = !bPaused;
									else if (nLastKeyFire == LEFT)
										scrollToColumn( Sprite.cameraX / 16 - 1 );
									else if (nLastKeyFire == RIGHT)
										scrollToColumn( Sprite.cameraX / 16 + 1 );
									else if (nLastKeyFire == UP)
										scrollToRow( Sprite.cameraY / 16 - 1 );
									else if (nLastKeyFire == DOWN)
										scrollToRow( Sprite.cameraY / 16 + 1 );
									else if (nLastKeyFire == FIRE)
										setGameState( 1 );

									consumeKey();
									break;

								// While the panel is open, fire picks the highlighted entry:
								// explode-all acts at once, and any other item starts placement.
								case 1:
									if (nLastKeyHeld == -6)
										setState( 1 );
									else if (nLastKeyHeld == -7)
										setGameState( 0 );
									else if (nLastKeyFire == FIRE)
									{
										if (nSelectedItem == 5)
										{
											explodeAllCreatures();
											setGameState( 0 );
										}
										else
											setGameState( 2 );
									}
									else if (nLastKeyFire == LEFT)
									{
										// Left moves backward, wrapping from 0 to 5, and skips
										// items with no allowance or none left; entry 5 is always
										// a stop.
										int n = nSelectedItem;

										do
										{
											n = (n > 0) ? n - 1 : 5;
										}
										while (n != 5 && n != nSelectedItem && (pLevelInfo[ n + 6 ] <= 0 || pItems[ n ] <= 0));

										nSelectedItem = n;
									}
									else if (nLastKeyFire == RIGHT)
									{
										int n = nSelectedItem;

										do
										{
											n = (n < 5) ? n + 1 : 0;
										}
										while (n != 5 && n != nSelectedItem && (pLevelInfo[ n + 6 ] <= 0 || pItems[ n ] <= 0));

										nSelectedItem = n;
									}

									consumeKey();
									break;

								// Moves the cursor within the level (rows 0 to 10) and scrolls the
								// view to keep it visible.
								case 2:
									if (nLastKeyHeld == -6)
										setState( 1 );
									else if (nLastKeyHeld == -7)
										setGameState( 0 );
									else if (nLastKeyFire == LEFT)
									{
										nCursorX = (nCursorX > 0) ? nCursorX - 1 : 0;
										followCursor();
									}
									else if (nLastKeyFire == RIGHT)
									{
										nCursorX = (nCursorX < pLevelInfo[ 1 ] - 1) ? nCursorX + 1 : pLevelInfo[ 1 ] - 1;
										followCursor();
									}
									else if (nLastKeyFire == UP)
									{
										nCursorY = (nCursorY > 0) ? nCursorY - 1 : 0;
										followCursor();
									}
									else if (nLastKeyFire == DOWN)
									{
										nCursorY = (nCursorY < 10) ? nCursorY + 1 : 10;
										followCursor();
									}
									else if (nLastKeyFire == FIRE && canPlaceItem( nCursorX, nCursorY ))
									{
										// nSelectedItem is 1-based outside the panel, hence the -1
										// to reach pItems; the count never drops below zero.
										pItems[ nSelectedItem - 1 ] = (pItems[ nSelectedItem - 1 ] > 0) ? pItems[ nSelectedItem - 1 ] - 1 : 0;
										// A placed block is stored as type 10 rather than 1, so
										// tileGroup gives it no corner sub-tiles, and it is drawn
										// as a whole tile above the cache.
										nLevel[ nCursorX ][ nCursorY ] = (nSelectedItem == 1) ? 10 : nSelectedItem;
										// The minimap image is redrawn so the new item shows
										// there.
										drawMinimap();
										setGameState( 0 );
									}

									consumeKey();
									break;
							}
						}

						/* Time is up */
						if (pLevelInfo[ 11 ] * 1000 - lTimeElapsed <= 0L)
						{
							// Once the time limit in seconds, times 1000, has been used up, the
							// level is won if enough creatures were saved and lost otherwise.
							if (nSavedCreatures >= pLevelInfo[ 3 ])
								setScreen( 5, new int[] { nChoice, 1 } );
							else
								setScreen( 5, new int[] { nChoice, 0 } );
							return;
						}

						/* Not enough creatures left to win */
						if (pLevelInfo[ 2 ] - nDeadCreatures < pLevelInfo[ 3 ])
						{
							// When too few creatures remain to reach the target, the loss waits
							// until some creature has fully died (state 3), so its flight plays
							// out first.
							for (int i = 0; i < pLevelInfo[ 2 ]; i++)
							{
								if (pCreatures[ i ].data[ 0 ] == 3)
								{
									setScreen( 5, new int[] { nChoice, 0 } );
									return;
								}
							}
						}

						if (nSavedCreatures >= pLevelInfo[ 3 ])
						{
							// Saving every creature wins at once.
							if (nSavedCreatures >= pLevelInfo[ 2 ])
							{
								setScreen( 5, new int[] { nChoice, 1 } );
								return;
							}

							// Meeting the target starts a 5-second grace period of level time, so
							// more creatures can be saved before the win.
							if (lTimeGoalReached == 0L)
								lTimeGoalReached = lTimeElapsed;
							else if (lTimeGoalReached + 5000L < lTimeElapsed)
							{
								setScreen( 5, new int[] { nChoice, 1 } );
								return;
							}
						}

						// Pausing stops creature updates and releases, but the checks above still
						// run.
						if (!bPaused) updateCreatures();

						// The timer sprite advances every second frame, or every frame while
						// paused, cycling through frames 0 to 10.
						int nStep = 2;
						if (bPaused) nStep /= 2;

						if (lFrameCount % nStep == 0L)
							pSpriteTimer.frameX = (pSpriteTimer.frameX < 10) ? pSpriteTimer.frameX + 1 : 0;

						// Each frame adds 100 ms of level time, or 200 ms while paused, matching
						// the loop's 100 ms frame period.
						lTimeElapsed += bPaused ? 200L : 100L;
						break;
					}

					case 1:
						switch (nMenuState)
						{
							/* Slide in */
							case 0:
							{
								// Centres the menu box vertically. With five entries the target is
								// (208-(18*5+20))/2=49.
								int nTarget = (208 - ((FONT_HEIGHT[ 1 ] + 6) * Resources.gameMenu.length + 20)) / 2;

								if (nMenuY > nTarget)
								{
									// The top edge moves 15 pixels per frame without passing the
									// target.
									for (int i = 0; i < 15 && nMenuY > nTarget; i++)
										nMenuY--;
									break;
								}

								// Entries become visible and selectable only once the slide-in
								// ends.
								nMenuState = 1;
								Resources.gameMenu[ 3 ] = Resources.onOff[ pUserData[ 1 ] ];
								break;
							}

							/* Visible */
							case 1:
								// The soft keys close the menu with cursor 0, which resumes play
								// once the slide-out ends.
								if (nLastKeyHeld != 0)
								{
									if (nLastKeyHeld == -6 || nLastKeyHeld == -7)
									{
										playSound( Resources.sounds[ 5 ], false );
										nCursor = 0;
										nMenuState = 2;
									}
									else if (nLastKeyFire == LEFT || nLastKeyFire == UP)
									{
										playSound( Resources.sounds[ 4 ], false );
										nCursor = (nCursor > 0) ? nCursor - 1 : Resources.gameMenu.length - 1;
									}
									else if (nLastKeyFire == RIGHT || nLastKeyFire == DOWN)
									{
										playSound( Resources.sounds[ 4 ], false );
										nCursor = (nCursor < Resources.gameMenu.length - 1) ? nCursor + 1 : 0;
									}
									else if (nLastKeyFire == FIRE)
									{
										// Entry 3 toggles sound in place and keeps the menu open;
										// any other entry closes it and is acted on after the
										// slide-out.
										if (nCursor == 3)
										{
											pUserData[ 1 ] = (pUserData[ 1 ] == 0) ? 1 : 0;
											Resources.gameMenu[ 3 ] = Resources.onOff[ pUserData[ 1 ] ];

											if (pUserData[ 1 ] == 1)
												playSound( Resources.sounds[ 5 ], false );
											else
												stopSound();
										}
										else
										{
											playSound( Resources.sounds[ 5 ], false );
											nMenuState = 2;
										}
									}

									consumeKey();
								}
								break;

							/* Slide out */
							case 2:
								// The box shrinks back until nMenuY returns to 101.
								if (nMenuY < 101)
								{
									for (int i = 0; i < 15 && nMenuY < 101; i++)
										nMenuY++;
									break;
								}

								// Entry 1 goes to the main menu, 2 exits, 4 explodes every
								// creature and then resumes, and any other entry just resumes.
								switch (nCursor)
								{
									// Level data is dropped here as well as in setScreen, before
									// leaving the level.
									case 1:
										nLevel = null;
										pLevelInfo = null;
										setScreen( 2, null );
										return;

									case 2:
										nLevel = null;
										pLevelInfo = null;
										setScreen( 0, new int[] { -1 } );
										return;

									case 4:
										explodeAllCreatures();
										break;
								}

								setState( 0 );
								break;
						}
						break;
				}

				/* Tile animation */
				if (lFrameCount % 5L == 0L)
				{
					// Animated tiles switch frames every 5 frames, and the cache is rebuilt so the
					// animated corner sub-tiles change too.
					bAnimToggle = !bAnimToggle;
					bUpdateLevelCache = true;
				}

				// Frame columns of the animated cell types in the shared tile sheet; the hazard
				// tile's frames also depend on the level palette.
				pTiles[ 6 ].frameX = bAnimToggle ? 0 : 1;
				pTiles[ 7 ].frameX = bAnimToggle ? 2 : 3;
				pTiles[ 8 ].frameX = 13 + pLevelInfo[ 0 ] * 2 + (bAnimToggle ? 0 : 1);
				pTiles[ 3 ].frameX = bAnimToggle ? 5 : 6;
				pTiles[ 2 ].frameX = bAnimToggle ? 7 : 8;
				pTiles[ 4 ].frameX = bAnimToggle ? 9 : 10;
				pTiles[ 5 ].frameX = bAnimToggle ? 11 : 12;

				// Top-left visible cell, which bounds both the cache rebuild and the live tile
				// drawing.
				int nCellX = Sprite.cameraX / 16;
				int nCellY = Sprite.cameraY / 16;

				if (bUpdateLevelCache)
				{
					// The background scrolls at 5/176 of the camera speed for a parallax effect,
					// e.g. a camera at 176 shifts it 5 pixels left. A second copy 176 pixels to
					// the right fills the gap.
					pLevelCache.drawImage( pBackground, -5 * Sprite.cameraX / 176, 0, Graphics.LEFT | Graphics.TOP );
					pLevelCache.drawImage( pBackground, 176 - 5 * Sprite.cameraX / 176, 0, Graphics.LEFT | Graphics.TOP );

					// Walks the 22x22 grid of 8-pixel sub-tiles that covers the 11x11 visible
					// cells.
					for (int i = nCellX << 1; i < (nCellX + 11) << 1; i++)
					{
						for (int j = nCellY << 1; j < (nCellY + 11) << 1; j++)
						{
							if (pLevelTiles[ i ][ j ] != -1)
							{
								// Sub-tiles 25 and 26 come from type 9 cells; on the second
								// animation phase they are swapped for 27 and 28.
								int nTile = pLevelTiles[ i ][ j ];

								if (bAnimToggle && (nTile == 25 || nTile == 26))
									nTile += 2;

								int x = i * 8 - Sprite.cameraX;
								int y = j * 8 - Sprite.cameraY;

								pLevelCache.setClip( x, y, 8, 8 );
								// The sub-tile sheet is one row; the clip plus a shift of the
								// index times 8 shows a single sub-tile.
								pLevelCache.drawImage( pSpriteTile.image, x - nTile * 8, y, Graphics.LEFT | Graphics.TOP );
							}
						}
					}

					pLevelCache.setClip( 0, 0, 176, 208 );
					bUpdateLevelCache = false;
				}

				/* Draw level cache */
				g.drawImage( pCache, 0, 0, Graphics.LEFT | Graphics.TOP );

				/* Draw tiles */
				for (int i = nCellX; i < nCellX + 11; i++)
				{
					// Cell types 2 and above, except 9, are drawn whole every frame over the
					// cache; types 1 and 9 exist only as cached corner sub-tiles.
					for (int j = 0; j < nCellY + 11; j++)
					{
						int nTile = nLevel[ i ][ j ];

						if (nTile >= 2 && nTile != 9)
						{
							int x = i * 16 - Sprite.cameraX;
							int y = j * 16 - Sprite.cameraY;

							g.setClip( x, y, 16, 16 );
							g.drawImage( pTiles[ nTile ].image, x - pTiles[ nTile ].frameX * 16, y, Graphics.LEFT | Graphics.TOP );
						}
					}
				}

				// Creatures are drawn after tiles, so they appear in front of them.
				drawCreatures();

				/* Creature counter and remaining time */
				g.drawImage( pIcon, 0, 1, Graphics.LEFT | Graphics.TOP );
				// Shows creatures neither dead nor saved, including those not yet released,
				// followed by the number saved.
				drawText( 1, String.valueOf( pLevelInfo[ 2 ] - nDeadCreatures - nSavedCreatures ) + "/" + nSavedCreatures, 14, 1, 0 );

				// Remaining time in whole seconds, right-aligned at x=175.
				szTimeText = String.valueOf( (pLevelInfo[ 11 ] * 1000 - lTimeElapsed) / 1000L );
				drawText( 1, szTimeText, 175, 2, 1 );
				// Puts the clock icon two pixels left of the time text, whose width is its length
				// times the 8-pixel advance.
				g.drawImage( pIconSmall, 175 - szTimeText.length() * FONT_X_ADVANCE[ 1 ] - 1 - 1, 1, Graphics.RIGHT | Graphics.TOP );

				// While the panel is open, nSelectedItem is 0-based and lines up with the loop
				// index i.
				if (nGameState == 1)
				{
					/* Item selection panel */
					g.drawImage( pPanel, 0, 208, Graphics.LEFT | Graphics.BOTTOM );

					// Only items with a level allowance get an icon, spaced 25 pixels apart, with
					// their remaining count right-aligned above.
					for (int i = 0; i < 5; i++)
					{
						if (pLevelInfo[ i + 6 ] != 0)
						{
							pSpriteItem.x = 11 + i * 25;
							pSpriteItem.y = 188;
							pSpriteItem.frameX = (i == nSelectedItem) ? 1 : 0;
							pSpriteItem.frameY = i;
							pSpriteItem.paint( g );
							drawText( 0, String.valueOf( pItems[ i ] ), 28 + i * 25, 172, 1 );
						}
					}

					// The explode-all entry is always shown, at frame row 5.
					pSpriteItem.x = 136;
					pSpriteItem.y = 188;
					pSpriteItem.frameX = (5 == nSelectedItem) ? 1 : 0;
					pSpriteItem.frameY = 5;
					pSpriteItem.paint( g );
				}
				else
				{
					if (nGameState == 2)
					{
						// Frame 0 and the selected item's icon alternate every other frame; frame
						// row 1 marks a cell where placement is allowed.
						if (lFrameCount % 2L == 0L) bCursorBlink = !bCursorBlink;

						pSpriteSelector.frameX = bCursorBlink ? nSelectedItem : 0;
						pSpriteSelector.frameY = canPlaceItem( nCursorX, nCursorY ) ? 1 : 0;
						pSpriteSelector.x = nCursorX * 16;
						pSpriteSelector.y = nCursorY * 16;
						pSpriteSelector.paintInWorld( g );
					}

					/* Minimap */
					g.drawImage( pPanel, 0, 208, Graphics.LEFT | Graphics.BOTTOM );
					// The minimap bitmap is prebuilt by drawMinimap, so only the moving dots are
					// drawn each frame.
					g.drawImage( pMinimap, 11, 172, Graphics.LEFT | Graphics.TOP );

					if (lFrameCount % 3L == 0L) bMinimapBlink = !bMinimapBlink;

					pSpriteArrow.frameX = bMinimapBlink ? 6 : 7;

					// Each walking creature is a blinking dot at 3 pixels per 16-pixel cell, drawn
					// only when it falls inside the minimap.
					for (int i = 0; i < pLevelInfo[ 2 ]; i++)
					{
						if (pCreatures[ i ].data[ 0 ] == 1)
						{
							pSpriteArrow.x = nMinimapX + pCreatures[ i ].x * 3 / 16;
							pSpriteArrow.y = 172 + pCreatures[ i ].y * 3 / 16;

							if (pSpriteArrow.x >= nMinimapX && pSpriteArrow.x + 3 < nMinimapX + nMinimapWidth && pSpriteArrow.y >= 172 && pSpriteArrow.y + 3 < 205)
								pSpriteArrow.paint( g );
						}
					}

					// The view outline is drawn only for levels wider than 8 columns; its 34x34
					// box frames the 11 visible cells at 3 pixels each.
					if (pLevelInfo[ 1 ] > 8)
					{
						g.setColor( 0xc0c000 );
						// A solid outline is drawn first, then a dotted brighter one over it in
						// the same place.
						g.drawRect( nMinimapX + Sprite.cameraX / 16 * 3 - 1, 172 + Sprite.cameraY / 16 * 3 - 1, 34, 34 );
						g.setColor( 0xffff00 );
						g.setStrokeStyle( Graphics.DOTTED );
						g.drawRect( nMinimapX + Sprite.cameraX / 16 * 3 - 1, 172 + Sprite.cameraY / 16 * 3 - 1, 34, 34 );
						g.setStrokeStyle( Graphics.SOLID );
					}
				}

				pSpriteTimer.paint( g );

				/* Draw menu */
				if (nState == 1)
				{
					// Horizontal lines every 5 pixels dim the game behind the menu.
					g.setColor( 0xc0c0c0 );

					for (int i = 0; i < 208; i += 5)
						g.drawLine( 0, i, 175, i );

					g.setColor( 0 );
					// The black fill is offset 5 pixels right and down as a drop shadow. The box's
					// height of 208-2*nMenuY keeps it centred while nMenuY changes.
					g.fillRect( 14, nMenuY + 5, 158, 208 - 2 * nMenuY );
					// The menu picture is clipped to the box, so only the part the box uncovers
					// shows.
					g.setClip( 9, nMenuY, 158, 208 - 2 * nMenuY );
					g.drawImage( pPicture, 0, 0, Graphics.LEFT | Graphics.TOP );
					drawRect( 0xc0c0c0, 0, 9, nMenuY, 158, 208 - 2 * nMenuY );
					drawRect( 0xffffff, 0x808080, 10, nMenuY + 1, 156, 208 - 2 * nMenuY - 2 );

					if (nMenuState == 1)
					{
						// Rows are 18 pixels tall: the font height plus 3 pixels above and below.
						int nLineHeight = 3 + FONT_HEIGHT[ 1 ] + 3;

						for (int i = 0; i < Resources.gameMenu.length; i++)
						{
							if (i == nCursor)
							{
								bDrawFontRandom = true;
								// The highlighted row gets a filled bevel, an icon and jittered
								// text; other rows are drawn still.
								fillRect( 0xce4c58, 0xab3742, 0xfdadad, 13, nMenuY + 10 + i * nLineHeight, 149, nLineHeight );
								g.drawImage( pIcon, 15, nMenuY + 10 + i * nLineHeight + (nLineHeight - FONT_HEIGHT[ 1 ]) / 2, Graphics.LEFT | Graphics.TOP );
							}
							else
								bDrawFontRandom = false;

							drawText( 1, Resources.gameMenu[ i ], 30, nMenuY + 10 + i * nLineHeight + 4, 0 );
							bDrawFontRandom = false;
						}
					}
				}
				break;
			}

			/* Level finished */
			case 5:
				// The win or loss picture blinks for 20 frames or until a key; here bAnimToggle
				// holds the won flag and bPaused is the blink toggle.
				if (nLastKeyHeld == 0 && lFrameCount <= 20)
				{
					if (lFrameCount % 2L == 0L) bPaused = !bPaused;

					g.drawImage( pBackground, 0, 0, Graphics.LEFT | Graphics.TOP );

					if (bAnimToggle)
						g.drawImage( pPicture, 0, 14, Graphics.LEFT | Graphics.TOP );
					else
						g.drawImage( pPicture, 33, 61, Graphics.LEFT | Graphics.TOP );

					drawMenuBackground();

					if (bPaused)
					{
						if (bAnimToggle)
							g.drawImage( pPanel, 30, 79, Graphics.LEFT | Graphics.TOP );
						else
							g.drawImage( pPanel, 97, 91, Graphics.LEFT | Graphics.TOP );
					}
					break;
				}

				// Passes the won flag on to the results screen, where bPaused holds it.
				setScreen( 6, new int[] { nChoice, bAnimToggle ? 1 : 0 } );
				return;

			/* Level results */
			case 6:
				// Results show for 50 frames or until a key.
				if (nLastKeyHeld == 0 && lFrameCount <= 50)
				{
					g.drawImage( pBackground, 0, 0, Graphics.LEFT | Graphics.TOP );
					drawMenuBackground();

					// Anchor 12 centres on both axes; bPaused selects the won or lost title.
					drawText( 1, Resources.resultTitles[ bPaused ? 1 : 0 ], 88, 104 - 3 * FONT_HEIGHT[ 1 ], 12 );

					// nCursor is the first of a three-line message group picked in setScreen.
					for (int i = 0; i < 3; i++)
						drawText( 1, Resources.resultMessages[ nCursor + i ], 88, 104 - (2 - i) * FONT_HEIGHT[ 1 ], 12 );

					g.drawImage( pPicture, 30, 104 + FONT_HEIGHT[ 1 ], Graphics.LEFT | Graphics.TOP );
					drawText( 1, nSavedCreatures + "/" + pLevelInfo[ 3 ] + "/" + pLevelInfo[ 2 ], 45, 104 + FONT_HEIGHT[ 1 ], 0 );
					g.drawImage( pPanel, 30, 104 + 2 * FONT_HEIGHT[ 1 ] + 3, Graphics.LEFT | Graphics.TOP );

					// The reported seconds are clamped to between 1 and the limit minus one, e.g.
					// 400 ms shows as 1.
					long lSeconds = lTimeElapsed / 1000L;

					if (lSeconds < 1L)
						lSeconds = 1L;
					else if (lSeconds > pLevelInfo[ 11 ])
						lSeconds = pLevelInfo[ 11 ] - 1;

					drawText( 1, String.valueOf( lSeconds ), 45, 104 + 2 * FONT_HEIGHT[ 1 ] + 3, 0 );
					break;
				}

				// A win moves to the next level's intro, or to the title after level 24 or later;
				// a loss replays the same level.
				if (bPaused && nChoice >= 24)
					setScreen( 1, null );
				else
					setScreen( 3, new int[] { nChoice + (bPaused ? 1 : 0) } );
				return;

			/* Help */
			case 7:
			{
				// The arrows show their pressed frame for up/left and down/right.
				pSpriteSelector.frameX = (nLastKeyFire != LEFT && nLastKeyFire != UP) ? 0 : 1;
				pSpriteArrow.frameX = (nLastKeyFire != RIGHT && nLastKeyFire != DOWN) ? 0 : 1;
				// Data slot 0 of each arrow marks whether scrolling that way is still possible, so
				// an arrow shows only when it has an effect.
				pSpriteSelector.data[ 0 ] = (nCursor > 0) ? 1 : 0;
				pSpriteArrow.data[ 0 ] = (nCursor < nChoice - 1) ? 1 : 0;

				// Direction keys scroll within 0..nChoice-1; any other key returns to the main
				// menu.
				if (nLastKeyHeld != 0)
				{
					if (nLastKeyFire == LEFT || nLastKeyFire == UP)
						nCursor = (nCursor > 0) ? nCursor - 1 : 0;
					else if (nLastKeyFire == RIGHT || nLastKeyFire == DOWN)
						nCursor = (nCursor < nChoice - 1) ? nCursor + 1 : nChoice - 1;
					else
					{
						setScreen( 2, null );
						return;
					}

					consumeKey();
				}

				g.drawImage( pBackground, 0, 0, Graphics.LEFT | Graphics.TOP );
				drawMenuBackground();

				if (pSpriteSelector.data[ 0 ] == 1) pSpriteSelector.paint( g );
				if (pSpriteArrow.data[ 0 ] == 1) pSpriteArrow.paint( g );

				// The small monospace font is set before drawing so the lines break as they did
				// when setScreen counted them.
				g.setFont( Font.getFont( Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL ) );
				g.setColor( 0 );
				// Skips nCursor lines and fills a 160x176 area centred on x=88.
				drawText( "These little creatures are dying to take invade our world. Please help them to reach their goal. You have to help them to cross all kinds of obstacles on their way. To do this you can use blocks and diagonal and vertical catapults. Plan your steps carefully and become the ruler of the world with these little evil creatures. Use the direction keys to move around and press fire to reach the control panel. If your cursor turns green you have reached a valid location to place the chosen item. To freeze time press the right options key. To reach the game menu press the left options key. Now go ahead and take care! ",
						nCursor, 88, 8, 160, 176, Graphics.HCENTER );
				break;
			}
		}
	}

	public static void shutdown()
	{
		// Saves user data before stopping sound; both are done once, on exit.
		saveGameState();
		stopSound();
	}

	/* Tile group used for the corner tile lookup */
	public static int tileGroup( final int nTile )
	{
		// Group 2 (type 1) and group 1 (type 9) get corner sub-tiles; every other type is group 0
		// and is drawn whole or not at all.
		if (nTile == 1) return 2;
		if (nTile == 9) return 1;
		return 0;
	}

	public static void setScreen( final int nNewScreen, final int[] params )
	{
		/* Release the resources of the old screen */
		switch (nScreen)
		{
			// Leaving the main menu for the loading bar or a level intro stops its looping music.
			// Help leaves it playing.
			case 2:
				switch (nNewScreen)
				{
					case 0:
					case 3:
						stopSound();
						break;
				}
				break;

			// Leaving the game frees the tile data but keeps pLevelInfo, which the level-finished
			// and results screens still read.
			case 4:
				pTiles = null;
				nLevel = null;
				pLevelTiles = null;
				pCreatures = null;
				pLevelCache = null;
				pMinimap = null;
				break;

			// Leaving the results frees the rest of the level before the next intro rebuilds it.
			case 6:
				nLevel = null;
				pLevelInfo = null;
				stopSound();
				break;
		}

		// Every screen image and sprite is dropped so the garbage collector can free it before the
		// next screen loads.
		pBackground = null;
		pPicture = null;
		pPanel = null;
		pIcon = null;
		pIconSmall = null;
		pCache = null;
		pMinimap = null;
		pImageSpare = null;
		pSpriteSelector = null;
		pSpriteArrow = null;
		pSpriteItem = null;
		pSpriteTimer = null;
		pSpriteTile = null;
		pSpriteSpare = null;
		pSpriteExtra = null;
		pSpriteReserve = null;
		nChoice = 0;
		nCursor = 0;
		nMenuState = 0;
		nMenuY = 0;
		nMinimapX = 0;
		nMinimapWidth = 0;
		nCursorX = 0;
		nCursorY = 0;
		bPaused = false;
		bAnimToggle = false;
		bSpareFlag = false;
		bExtraFlag = false;
		bReserveFlag = false;
		bMinimapBlink = false;
		bIdleFlag = false;
		bCursorBlink = false;
		Sprite.cameraX = 0;
		Sprite.cameraY = 0;
		// Resetting the frame count gives each screen its own timer from 0.
		lFrameCount = 0L;
		resetKeyState();
		// Asks for a collection before loading the new images.
		System.gc();

		// The new screen number is set before loading, because code below reads screen state.
		nScreen = nNewScreen;

		/* Load the resources of the new screen */
		switch (nScreen)
		{
			case 0:
				// nChoice is the screen to open when the bar fills, or -1 for exit mode.
				nChoice = params[ 0 ];
				pBackground = makeImage( getResource( 8 ) );
				pPicture = makeImage( getResource( 21 ) );
				pPanel = makeImage( getResource( 17 ) );
				break;

			case 1:
				pBackground = makeImage( getResource( 0 ) );
				pPicture = makeImage( getResource( 9 ) );
				pPanel = makeImage( getResource( 10 ) );
				pIcon = makeImage( getResource( 31 ) );
				break;

			case 2:
				// The menu music loops until a screen change stops it.
				playSound( Resources.sounds[ 3 ], true );
				pBackground = makeImage( getResource( 0 ) );
				pPicture = makeImage( getResource( 9 ) );
				pPanel = makeImage( getResource( 10 ) );
				pIcon = makeImage( getResource( 31 ) );
				pIconSmall = makeImage( getResource( 24 ) );
				pSpriteSelector = new Sprite( makeImage( getResource( 11 ) ), 1, 2 );
				pSpriteSelector.x = 5;
				pSpriteSelector.y = 183;
				pSpriteArrow = new Sprite( makeImage( getResource( 12 ) ), 1, 2 );
				pSpriteArrow.x = 155;
				pSpriteArrow.y = pSpriteSelector.y;
				// Refreshes the sound label from the stored flag.
				Resources.mainMenu[ 2 ] = Resources.onOff[ pUserData[ 1 ] ];
				nChoice = 0;
				break;

			/* Parses the level tiles and creates a level tile-map with proper correlation. */
			case 3:
				// nChoice is the level number used to index every Resources table below.
				nChoice = params[ 0 ];
				playSound( Resources.sounds[ 6 ], false );
				pBackground = makeImage( getResource( 8 ) );
				pPicture = makeImage( getResource( 19 ) );
				pPanel = makeImage( getResource( 20 ) );

				try
				{
					// Level header bytes are read unsigned, so values up to 255 come through.
					pLevelInfo = new int[ Resources.levelInfo[ nChoice ].length ];

					for (int i = 0; i < pLevelInfo.length; i++)
						pLevelInfo[ i ] = 0xff & Resources.levelInfo[ nChoice ][ i ];

					/* Two cells are packed into each byte */
					nLevel = new int[ pLevelInfo[ 1 ] ][ 11 ];

					// Each row of the packed map takes width/2 bytes; the level width is expected
					// to be even.
					for (int j = 0; j < 11; j++)
						for (int i = 0; i < pLevelInfo[ 1 ]; i += 2)
						{
							// Two cells per byte: the high nibble is the even column and the low
							// nibble the odd one. For example, byte 0x1A gives types 1 and 10.
							byte nPacked = Resources.levelMaps[ nChoice ][ j * (pLevelInfo[ 1 ] / 2) + i / 2 ];
							nLevel[ i     ][ j ] = 0xf & (nPacked & 0xf0) >>> 4;
							nLevel[ i + 1 ][ j ] = 0xf & nPacked;
						}

					/* Parse two-dimensional level and map level tiles */
					pLevelTiles = new byte[ pLevelInfo[ 1 ] * 2 ][ 22 ];

					// Builds the four corner sub-tiles of each cell from the groups of its eight
					// neighbours.
					for (int j = 0; j < 11; j++)
						for (int i = 0; i < pLevelInfo[ 1 ]; i++)
						{
							// Cells in group 0 get no sub-tiles, so only the cache background
							// shows there.
							final int n = tileGroup( nLevel[ i ][ j ] );

							/* Do not create tiles for 0 */
							if (n == 0)
							{
								pLevelTiles[ 2 * i     ][ 2 * j     ] = -1;	pLevelTiles[ 2 * i     ][ 2 * j + 1 ] = -1;
								pLevelTiles[ 2 * i + 1 ][ 2 * j     ] = -1;	pLevelTiles[ 2 * i + 1 ][ 2 * j + 1 ] = -1;
							}
							else
							{
								int		l, r, tl, tr, t, b, bl, br;

								/* Calculate corner configuration */
								if (i == 0)
								{
									// On the level edges, neighbours outside the level count as
									// group 2 (solid) on the left, right and bottom, and as 0
									// (open) above, matching getTile.
									l = 2;
									r = tileGroup( nLevel[ i + 1 ][ j ] );
									tl = 2;
									bl = 2;

									if (j == 0)
									{
										t = 0;
										b = tileGroup( nLevel[ i ][ j + 1 ] );
										tr = 0;
										br = tileGroup( nLevel[ i + 1 ][ j + 1 ] );
									}
									else if (j == 10)
									{
										t = tileGroup( nLevel[ i ][ j - 1 ] );
										b = 2;
										tr = tileGroup( nLevel[ i + 1 ][ j - 1 ] );
										br = 2;
									}
									else
									{
										t = tileGroup( nLevel[ i ][ j - 1 ] );
										b = tileGroup( nLevel[ i ][ j + 1 ] );
										tr = tileGroup( nLevel[ i + 1 ][ j - 1 ] );
										br = tileGroup( nLevel[ i + 1 ][ j + 1 ] );
									}
								}
								else if (i == pLevelInfo[ 1 ] - 1)
								{
									l = tileGroup( nLevel[ i - 1 ][ j ] );
									r = 2;
									tr = 2;
									br = 2;

									if (j == 0)
									{
										t = 0;
										b = tileGroup( nLevel[ i ][ j + 1 ] );
										tl = 0;
										bl = tileGroup( nLevel[ i - 1 ][ j + 1 ] );
									}
									else if (j == 10)
									{
										t = tileGroup( nLevel[ i ][ j - 1 ] );
										b = 2;
										tl = tileGroup( nLevel[ i - 1 ][ j - 1 ] );
										bl = 2;
									}
									else
									{
										t = tileGroup( nLevel[ i ][ j - 1 ] );
										b = tileGroup( nLevel[ i ][ j + 1 ] );
										tl = tileGroup( nLevel[ i - 1 ][ j - 1 ] );
										bl = tileGroup( nLevel[ i - 1 ][ j + 1 ] );
									}
								}
								else
								{
									l = tileGroup( nLevel[ i - 1 ][ j ] );
									r = tileGroup( nLevel[ i + 1 ][ j ] );

									if (j == 0)
									{
										t = 0;
										b = tileGroup( nLevel[ i ][ j + 1 ] );
										tl = 0;
										bl = tileGroup( nLevel[ i - 1 ][ j + 1 ] );
										tr = 0;
										br = tileGroup( nLevel[ i + 1 ][ j + 1 ] );
									}
									else if (j == 10)
									{
										t = tileGroup( nLevel[ i ][ j - 1 ] );
										b = 2;
										tl = tileGroup( nLevel[ i - 1 ][ j - 1 ] );
										bl = 2;
										tr = tileGroup( nLevel[ i + 1 ][ j - 1 ] );
										br = 2;
									}
									else
									{
										t = tileGroup( nLevel[ i ][ j - 1 ] );
										b = tileGroup( nLevel[ i ][ j + 1 ] );
										tl = tileGroup( nLevel[ i - 1 ][ j - 1 ] );
										bl = tileGroup( nLevel[ i - 1 ][ j + 1 ] );
										tr = tileGroup( nLevel[ i + 1 ][ j - 1 ] );
										br = tileGroup( nLevel[ i + 1 ][ j + 1 ] );
									}
								}

								/* Right and bottom neighbours use the second half of the table */
								r += 3; b += 3;

								// Each corner's sub-tile is CORNER_TILES[group][side][top or
								// bottom][diagonal], with right and bottom indexes shifted up by
								// 3. For example, a type 1 cell with open left, top and top-left
								// gets CORNER_TILES[2][0][0][0] = 0.
								pLevelTiles[ 2 * i     ][ 2 * j     ] = CORNER_TILES[ n ][ l ][ t ][ tl ];
								pLevelTiles[ 2 * i     ][ 2 * j + 1 ] = CORNER_TILES[ n ][ l ][ b ][ bl ];
								pLevelTiles[ 2 * i + 1 ][ 2 * j     ] = CORNER_TILES[ n ][ r ][ t ][ tr ];
								pLevelTiles[ 2 * i + 1 ][ 2 * j + 1 ] = CORNER_TILES[ n ][ r ][ b ][ br ];
							}
						}
				}
				catch (Exception e)
				{
				}
				break;

			case 4:
			{
				nChoice = params[ 0 ];

				// Level 17 has its own background resource; other levels use the palette byte as
				// the background resource id.
				if (nChoice == 17)
					pBackground = makeImage( getResource( 2 ) );
				else
					pBackground = makeImage( getResource( pLevelInfo[ 0 ] ) );

				pPicture = makeImage( getResource( 8 ) );
				pPanel = makeImage( getResource( 14 ) );
				pIcon = makeImage( getResource( 19 ) );
				pIconSmall = makeImage( getResource( 20 ) );

				// Indexed by cell type 0 to 10, all cut from one sheet; type 0 has no sprite,
				// since empty cells are never drawn or collided with.
				pTiles = new Sprite[ 11 ];
				Image image = makeImage( getResource( 30 ) );
				pTiles[ 0 ] = null;
				pTiles[ 1 ] = new Sprite( image, 1, 21, 0, 0, 0 );
				pTiles[ 2 ] = new Sprite( image, 1, 21, 0, 15, 16 );
				pTiles[ 3 ] = new Sprite( image, 1, 21, 15, 15, 16 );
				pTiles[ 4 ] = new Sprite( image, 1, 21, 8, 8, 4 );
				pTiles[ 5 ] = new Sprite( image, 1, 21, 8, 8, 4 );
				pTiles[ 6 ] = new Sprite( image, 1, 21, 0, 0, 0 );
				pTiles[ 7 ] = new Sprite( image, 1, 21, 8, 8, 0 );
				pTiles[ 8 ] = new Sprite( image, 1, 21, 8, 8, 5 );
				pTiles[ 9 ] = new Sprite( image, 1, 21, 8, 8, 5 );
				pTiles[ 10 ] = new Sprite( image, 1, 21, 0, 0, 0 );
				image = null;

				// The per-sprite data arrays are dropped for every tile sprite except type 9.
				pTiles[ 1 ].data = null;
				pTiles[ 2 ].data = null;
				pTiles[ 3 ].data = null;
				pTiles[ 4 ].data = null;
				pTiles[ 5 ].data = null;
				pTiles[ 6 ].data = null;
				pTiles[ 7 ].data = null;
				pTiles[ 8 ].data = null;
				pTiles[ 10 ].data = null;

				// The palette byte also picks the sub-tile sheet and the hazard tile frames.
				int nPalette = pLevelInfo[ 0 ];

				pTiles[ 2 ].frameX = 7;
				pTiles[ 2 ].frameY = 0;
				pTiles[ 3 ].frameX = 5;
				pTiles[ 3 ].frameY = 0;
				pTiles[ 4 ].frameX = 9;
				pTiles[ 4 ].frameY = 0;
				pTiles[ 5 ].frameX = 11;
				pTiles[ 5 ].frameY = 0;
				pTiles[ 6 ].frameX = 0;
				pTiles[ 6 ].frameY = 0;
				pTiles[ 7 ].frameX = 2;
				pTiles[ 7 ].frameY = 0;
				pTiles[ 8 ].frameX = 13;
				pTiles[ 8 ].frameY = 0;
				pTiles[ 10 ].frameX = 4;
				pTiles[ 10 ].frameY = 0;

				// The sub-tile sheet resource is 26 plus the palette index.
				pSpriteTile = new Sprite( makeImage( getResource( 26 + nPalette ) ), 1, 29 );
				pSpriteSelector = new Sprite( makeImage( getResource( 13 ) ), 2, 6 );
				pSpriteArrow = new Sprite( makeImage( getResource( 23 ) ), 1, 7 );
				pSpriteItem = new Sprite( makeImage( getResource( 15 ) ), 6, 2 );
				pSpriteTimer = new Sprite( makeImage( getResource( 18 ) ), 1, 11 );
				pSpriteTimer.x = 158;
				pSpriteTimer.y = 184;

				// Creatures are created from pLevelInfo, which the intro screen has already built.
				createCreatures();

				for (int i = 0; i < 5; i++)
					pItems[ i ] = pLevelInfo[ 6 + i ];

				// Starts in play with camera movement.
				setState( 0 );
				setGameState( 0 );

				nCurrCreatures = 0;
				nSavedCreatures = 0;
				nDeadCreatures = 0;
				lTimeElapsed = 0L;
				lTimeGoalReached = 0L;
				bPaused = false;
				nCursorX = 0;
				nCursorY = 0;
				// nSelectedItem is reset after setGameState, because that call adds one when the
				// previous level ended with the panel open.
				nSelectedItem = 1;
				bCursorBlink = false;

				// Centres the view roughly three cells right of and below the start cell.
				scrollToColumn( pLevelInfo[ 4 ] - 3 );
				scrollToRow( pLevelInfo[ 5 ] - 3 );

				// Each column takes 3 pixels; the minimap is centred in the 144-pixel panel, e.g.
				// 20 columns give width 60 and nMinimapX=11+42=53.
				nMinimapWidth = pLevelInfo[ 1 ] * 3;
				nMinimapX = 11 + (144 - pLevelInfo[ 1 ] * 3) / 2;

				System.gc();

				/* Set the level tile cache configuration */
				pCache = Image.createImage( 176, 208 );
				pLevelCache = pCache.getGraphics();
				bUpdateLevelCache = true;

				// The static part of the minimap is drawn once here and again whenever an item is
				// placed.
				pMinimap = Image.createImage( 144, 33 );
				drawMinimap();
				break;
			}

			case 5:
			{
				nChoice = params[ 0 ];
				// Params hold the level and the won flag, which picks the sound and the win or
				// loss images (resources 5 and 7, or 4 and 6).
				bAnimToggle = params[ 1 ] != 0;
				playSound( bAnimToggle ? Resources.sounds[ 2 ] : Resources.sounds[ 1 ], true );

				int nOffset = bAnimToggle ? 1 : 0;

				pBackground = makeImage( getResource( 8 ) );
				pPicture = makeImage( getResource( 4 + nOffset ) );
				pPanel = makeImage( getResource( 6 + nOffset ) );
				break;
			}

			case 6:
				nChoice = params[ 0 ];
				// Params hold the level and the won flag; bPaused keeps the flag for the results
				// screen.
				bPaused = params[ 1 ] != 0;
				pBackground = makeImage( getResource( 8 ) );
				pPicture = makeImage( getResource( 19 ) );
				pPanel = makeImage( getResource( 20 ) );

				/* Pick the result message group */
				if (nSavedCreatures >= pLevelInfo[ 2 ])
					nCursor = 0;
				else if (nSavedCreatures > pLevelInfo[ 3 ])
					nCursor = 1 + getRandom() % 2;
				else if (nSavedCreatures == pLevelInfo[ 3 ])
					nCursor = 3;
				else if (nSavedCreatures == pLevelInfo[ 3 ] - 1)
					nCursor = 5;
				else if (nSavedCreatures > 0)
					nCursor = 6;
				else
					nCursor = 4;

				// Message groups hold three lines each. For example, saving 7 when 5 were needed
				// and 10 exist picks group 1 or 2 at random, so nCursor is 3 or 6.
				nCursor *= 3;
				break;

			case 7:
				// The help background is resource 8 with its PNG palette replaced by HELP_PALETTE
				// before decoding.
				pBackground = makeImage( replacePalette( getResource( 8 ), HELP_PALETTE ) );
				pSpriteSelector = new Sprite( makeImage( getResource( 11 ) ), 1, 2 );
				pSpriteSelector.x = 10;
				pSpriteSelector.y = 176;
				pSpriteArrow = new Sprite( makeImage( getResource( 12 ) ), 1, 2 );
				pSpriteArrow.x = 150;
				pSpriteArrow.y = pSpriteSelector.y;

				// The font must be set before counting lines. nChoice becomes the number of scroll
				// positions, e.g. 20 lines with 14 visible give 7.
				g.setFont( Font.getFont( Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL ) );

				/* Number of scroll positions of the help text */
				nChoice = getLineCount( "These little creatures are dying to take invade our world. Please help them to reach their goal. You have to help them to cross all kinds of obstacles on their way. To do this you can use blocks and diagonal and vertical catapults. Plan your steps carefully and become the ruler of the world with these little evil creatures. Use the direction keys to move around and press fire to reach the control panel. If your cursor turns green you have reached a valid location to place the chosen item. To freeze time press the right options key. To reach the game menu press the left options key. Now go ahead and take care! ",
						160 ) - getLineCountForHeight( 176 ) + 1;
				nCursor = 0;
				break;
		}
	}
}
