/*
 * Runs the front-end sequence as a state machine that update() drives and render() draws. State 0
 * is a five-item language menu and state 1 a two-item sound menu. States 2 to 4 show a centred
 * splash, then a logo over a tiled pattern, then a poster with blinking text; the poster hands the
 * canvas to its next state. Writing a new value into uiState makes the next update() lay out that
 * state's items, copy the value into uiPrevState, reset hoverIndex and park uiState at -1. Input
 * handling and drawing go by uiPrevState.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class MenuScreen2 extends TimedScene {

	/**
	 * Pending state: -1 once the current state's layout is done, otherwise the state to set up on
	 * the next update().
	 */
	public int		uiState;
	public int		itemCount;
	public int[]		itemX;
	public int[]		itemY;
	public int		uiPrevState;
	/**
	 * Message ids passed to the font renderer for each item's text and width.
	 */
	public int[]		itemIcons;
	public int		hoverIndex;
	public float	selectorAngle;
	public boolean	isDragging;
	/**
	 * Milliseconds spent in the item-less states 2 to 4; reset at each timed change.
	 */
	public int		splashTimer;
	private Image	imgSplash;
	private Image	imgLogo;
	private Image	imgPoster;
	private int		posterLogoTimer;
	private Image	imgStripA;
	private Image	imgStripB;
	private Image	imgBackground;
	private Image	imgStripH;
	private Image	imgOk;


	/**
	 * Starts in state 0 when SaveData.savedLanguage is 0, otherwise in state 1. If any image fails
	 * to load, the rest stay null and the item arrays stay unallocated.
	 */
	public MenuScreen2() {
		this.hoverIndex   = 0;
		this.uiState      = 0;
		this.uiPrevState  = 0;
		this.itemCount    = 0;
		this.splashTimer  = 0;
		this.posterLogoTimer = 0;
		this.isDragging   = false;
		this.imgSplash    = null;
		this.imgLogo      = null;
		this.imgPoster    = null;
		this.imgStripA    = null;
		this.imgStripB    = null;
		this.imgBackground = null;
		this.imgStripH    = null;

		try {
			this.imgSplash     = Image.createImage("/7s_Mobi3D.png");
			this.imgLogo       = Image.createImage("/7s_Logo.png");
			this.imgPoster     = Image.createImage("/7s_poster.png");
			this.imgStripA     = Image.createImage("/7s_Strip1.png");
			this.imgStripB     = Image.createImage("/7s_Strip2.png");
			this.imgBackground = Image.createImage("/7s_pattern.png");
			this.imgStripH     = Image.createImage("/Strip.png");
			this.imgOk 		   = Image.createImage("/7s_ok.png");

			this.itemY     = new int[5];
			this.itemX     = new int[5];
			this.itemIcons = new int[5];

			// A savedLanguage of 0 means no selection has been stored yet, so the first-launch
			// menu is shown. Picking an item there stores hoverIndex + 1, which is always at
			// least 1.
			if (SaveData.savedLanguage == 0) {
				this.uiState     = 0;
				this.uiPrevState  = 0;
				return;
			}

			this.uiState     = 1;
			this.uiPrevState  = 1;
		} catch (Exception e) {
			// ignore
		}
	}

	// Hit-test pointer against menu items
	private boolean pointerOverItem()
	{
		// Menus with one item or none never take pointer hits. A hit box spans the item's text
		// width, and from 10 px above itemY to 35 px below it.
		if (this.itemCount > 1)
		{
			int i = 0;
			while (i < this.itemCount)
			{
				if (Input.pointerX >= this.itemX[i] &&
					Input.pointerX <= this.itemX[i] + TimedScene.fontRenderer.messageWidth(this.itemIcons[i]) &&
					Input.pointerY >= this.itemY[i] - 10 &&
					Input.pointerY <= this.itemY[i] + 25 + 10)
				{
					this.hoverIndex = i;
					// Consumes the pointer position so one tap confirms only once.
					Input.pointerX = -1;
					Input.pointerY = -1;
					return true;
				}
				i++;
			}
			return false;
		}
		return false;
	}

	@Override
	public final void update()
	{
		int i;

		// Layout gets a frame of its own: this branch returns before any input is read.
		if (this.uiState != -1)
		{
			switch (this.uiState)
			{
				case 0: // first-launch menu
					this.itemCount = 5;
					i = 0;
					while (i < this.itemCount)
					{
						this.itemIcons[i] = i;
						this.itemX[i] = (SceneMain.screenWidth >> 2) + (SceneMain.screenWidth >> 4);
						// Items stack upward from 30 px above the bottom, an eighth of the screen
						// apart. On a 320 px screen (step 40), item 0 lands at 320 - 30 - 5 × 40 =
						// 90 and item 4 at 250.
						this.itemY[i] = SceneMain.screenHeight - 30 - (this.itemCount - i) * (SceneMain.screenHeight >> 3);
						i++;
					}
					break;

				case 1: // SOUND MENU
					this.itemCount = 2;
					i = 0;
					while (i < this.itemCount)
					{
						this.itemX[i] = (SceneMain.screenWidth >> 2) + (SceneMain.screenWidth >> 4);
						// The sound menu adds 10 px per row. At 320 px height the step is 50, so
						// item 0 sits at 190 and item 1 at 240.
						this.itemY[i] = SceneMain.screenHeight - 30 - (this.itemCount - i) * ((SceneMain.screenHeight >> 3) + 10);
						i++;
					}
					this.itemIcons[0] = 9;
					this.itemIcons[1] = 5;

					break;

				case 2:
					this.itemCount = 0;
					break;

				case 3:
				case 4:
					this.itemCount = 0;
					break;
			}

			this.uiPrevState = this.uiState;
			this.hoverIndex    = 0;
			this.uiState     = -1;
			return;
		}

		// Only the splash, logo and poster states have no items, so the timer advances only there.
		if (this.itemCount == 0)
		{
			this.splashTimer += TimedScene.frameDeltaMillis;
		}

		// Bits 0x1 and 0x2 move the highlight up and down; either one also starts the selector's
		// bounce in drawSelector.
		if ((Input.pressedKeyBits & 0x1) != 0 || (Input.pressedKeyBits & 0x2) != 0)
		{
			this.isDragging = true;
		}

		switch (this.uiPrevState)
		{
			case 0: // first-launch menu
				if ((Input.pressedKeyBits & 0x1) != 0)
				{
					this.hoverIndex--;
					if (this.hoverIndex < 0)
					{
						this.hoverIndex = this.itemCount - 1;
					}
				}
				else if ((Input.pressedKeyBits & 0x2) != 0)
				{
					this.hoverIndex++;
					if (this.hoverIndex >= this.itemCount)
					{
						this.hoverIndex = 0;
					}
				}

				// Bits 0x10 or 0x40 confirm. Because || stops at the first true operand, the
				// pointer is hit-tested only when neither key bit is set.
				if ((Input.pressedKeyBits & 0x10) != 0 || (Input.pressedKeyBits & 0x40) != 0 || this.pointerOverItem())
				{
					SaveData.savedLanguage = this.hoverIndex + 1;
					// The same index selects the language in both the font and the HUD renderer.
					TimedScene.fontRenderer.loadLanguage(this.hoverIndex);
					TimedScene.hudRenderer.loadLanguage(this.hoverIndex);
					this.uiState = 1;
					return;
				}
				break;

			case 1: // SOUND MENU
				if ((Input.pressedKeyBits & 0x1) != 0)
				{
					this.hoverIndex--;
					if (this.hoverIndex < 0)
					{
						this.hoverIndex = this.itemCount - 1;
					}
				}
				else if ((Input.pressedKeyBits & 0x2) != 0)
				{
					this.hoverIndex++;
					if (this.hoverIndex >= this.itemCount)
					{
						this.hoverIndex = 0;
					}
				}

				if ((Input.pressedKeyBits & 0x10) != 0 || (Input.pressedKeyBits & 0x40) != 0 || this.pointerOverItem())
				{
					// Item 0 turns sound off; item 1 turns it on and sets the player's playing
					// flag.
					if (this.hoverIndex == 0)
					{
						SoundPlayer.soundEnabled = false;
					}
					else if (this.hoverIndex == 1)
					{
						SoundPlayer.soundEnabled = true;
						SceneMain.soundPlayer.playing = true;
					}
					this.uiState = 2;
					return;
				}
				break;

			case 2: // SPLASH
				// After more than 3000 ms the timer is reset, so the logo state gets its own full
				// 3000 ms.
				if (this.splashTimer > 3000)
				{
					this.splashTimer = 0;
					this.uiState = 3;
					return;
				}
				break;

			case 3: // LOGO
				if (this.splashTimer > 3000)
				{
					this.splashTimer = 0;
					this.uiState = 4;
					Input.steering = true;
					return;
				}
				break;

			case 4: // POSTER
				// Any key bit leaves the poster. splashTimer is reset here because it kept growing
				// while the poster waited.
				if (Input.pressedKeyBits != 0)
				{
					Input.steering = false;
					this.splashTimer = 0;
					// Opens the race menu.
					SceneMain.canvas.setNextState(1);
				}
				break;
		}
	}

	@Override
	public final void endFrame()
	{
		TimedScene.graphics3D.bindTarget(TimedScene.graphics);
		TimedScene.graphics3D.clear(TimedScene.background);
		TimedScene.graphics3D.releaseTarget();
	}

	@Override
	public final void render()
	{
		final Graphics g = TimedScene.graphics;
		final int w = SceneMain.screenWidth;
		final int h = SceneMain.screenHeight;

		// This colour is used by the fillRect calls of states 0 to 2. State 3 covers the screen
		// with tiles and state 4 draws no fill.
		g.setColor(0x072705);

		switch (this.uiPrevState)
		{
			case 0: // first-launch menu
			case 1: // SOUND MENU
				g.fillRect(0, 0, w, h);

				int i = 0;
				while (i < this.itemCount)
				{
					if (this.hoverIndex == i)
					{
						this.drawSelector(
								this.itemX[i] + 6,
								this.itemY[i] + 3,
								TimedScene.fontRenderer.messageWidth(this.itemIcons[i]));
					}

					TimedScene.fontRenderer.drawTextLine(
							this.itemIcons[i],
							this.itemX[i] + 8,
							this.itemY[i]);

					i++;
				}
				// ── Strip at bottom right, mirrored ──
				g.drawRegion(
						this.imgStripH,
						0, 0,
						this.imgStripH.getWidth(), this.imgStripH.getHeight(),
						Sprite.TRANS_MIRROR,
						w - imgStripH.getWidth(),
						h - imgStripH.getHeight(),
						0);
				g.drawImage(this.imgOk,
						 w - imgOk.getWidth() - 18,
						 h - imgOk.getHeight() - 6,
						 0);
				break;

			case 2: // SPLASH — simple centered image
				g.fillRect(0, 0, w, h);
				g.drawImage(this.imgSplash,
						(w >> 1) - (this.imgSplash.getWidth() >> 1),
						(h >> 1) - (this.imgSplash.getHeight() >> 1),
						0);
				break;

			case 3:
				int col = 0;
				// Columns run from 0 to width / tileWidth + 1 inclusive, and rows from 0 to height
				// / tileHeight. A 240 × 320 screen with 64 px tiles gets 5 columns and 6 rows,
				// covering 320 × 384 px.
				while (col <= SceneMain.screenWidth / this.imgBackground.getWidth() + 1)
				{
					int row = 0;
					while (row < (SceneMain.screenHeight / this.imgBackground.getHeight()) + 1)
					{
						g.drawImage(
								this.imgBackground,
								col * this.imgBackground.getWidth(),
								row * this.imgBackground.getHeight(),
								0);
						row++;
					}
					col++;
				}
				g.drawImage(this.imgLogo,
						(SceneMain.screenWidth >> 1) - (this.imgLogo.getWidth() >> 1),
						(SceneMain.screenHeight >> 1) - (this.imgLogo.getHeight() >> 1),
						0);
				break;

			case 4: // POSTER with blinking text
				this.posterLogoTimer += TimedScene.frameDeltaMillis;
				g.drawImage(this.imgPoster,
						(SceneMain.screenWidth >> 1) - (this.imgPoster.getWidth() >> 1),
						(SceneMain.screenHeight >> 1) - (this.imgPoster.getHeight() >> 1),
						0);

				// The text shows while the timer is under 500 ms and is hidden from 500 to 1000
				// ms; then the timer restarts, giving a one-second blink.
				if (this.posterLogoTimer < 500)
				{
					// Draw text box
					g.setColor(0xAC3D20);
					g.fillRect(
							(SceneMain.screenWidth >> 1) - (TimedScene.fontRenderer.messageWidth(8) >> 1) - 4,
							(SceneMain.screenHeight >> 1) - (SceneMain.screenHeight >> 3) + 3,
							TimedScene.fontRenderer.messageWidth(8) + 8,
							25);
					// Text narrower than the screen is drawn as one centred line. Otherwise it is
					// wrapped with a margin of screenWidth >> 4 and centred vertically by its
					// laid-out height.
					if (TimedScene.fontRenderer.messageWidth(8) < SceneMain.screenWidth)
					{
						int textX = (SceneMain.screenWidth >> 1) - (TimedScene.fontRenderer.messageWidth(8) >> 1);
						int textY = (SceneMain.screenHeight >> 1) - (SceneMain.screenHeight >> 3);
						TimedScene.fontRenderer.drawTextLine(8, textX, textY);
					}
					else
					{
						int textHeight = TimedScene.fontRenderer.layoutHeight(8, SceneMain.screenWidth >> 4);
						TimedScene.fontRenderer.drawText(8, SceneMain.screenWidth >> 4,
								(SceneMain.screenHeight >> 1) - (textHeight >> 1), SceneMain.screenWidth >> 4);
					}
				}
				else if (this.posterLogoTimer > 1000) // reset to blink
				{
					this.posterLogoTimer = 0;
				}
				break;
		}
	}

	private void drawSelector(int x, final int y, final int sel)
	{
		// Each call while the bounce is on adds 90 degrees, so the 5·sin offset goes +5, 0, -5
		// over three frames. On the fourth call the angle reaches 360, resets to 0 and the bounce
		// stops.
		if (this.isDragging) { this.selectorAngle += 90.0f; }
		if (this.selectorAngle >= 360.0f)
		{
			this.isDragging   = false;
			this.selectorAngle = 0.0f;
		}
		this.drawStrip(x, (int)(y + 5.0f * (float)Math.sin(this.selectorAngle / 180.0f * 3.1415927f)), sel);
	}

	private void drawStrip(final int x, final int y, final int width)
	{
		TimedScene.graphics.drawImage(this.imgStripA, x - 8, y, 0);

		int i = 0;
		// Middle tiles fill the width minus the left cap, counted by integer division: width 100,
		// cap 10 and tile 8 give 90 / 8 = 11 tiles.
		while (i < (width - this.imgStripA.getWidth()) / this.imgStripB.getWidth())
		{
			TimedScene.graphics.drawImage(this.imgStripB,
					x - 8 + this.imgStripA.getWidth() + i * this.imgStripB.getWidth(),
					y, 0);
			i++;
		}

		// The right cap is the left cap image turned 180 degrees, placed 15 px before the end of
		// the width.
		TimedScene.graphics.drawRegion(
				this.imgStripA,
				0, 0,
				this.imgStripA.getWidth(), this.imgStripA.getHeight(),
				Sprite.TRANS_ROT180,
				x + width - 15, y,
				0);
	}

	@Override
	public final void resetState()
	{
	}

	@Override
	public final void dispose()
	{
		this.imgSplash     = null;
		this.imgLogo       = null;
		this.imgPoster     = null;
		this.imgBackground = null;
		this.imgOk = null;
		this.imgStripA     = null;
		this.imgStripB     = null;
	}
}
