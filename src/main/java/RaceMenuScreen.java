/*
 * Runs the game's front-end menus as a numbered state machine inside one scene. The states are the
 * main menu, mode choice, options, a scrolling text page, a six-line text page, quit confirmation,
 * car select, track select, a language list and a pre-race page. Each tick, update does one of two
 * things: it applies a pending state change, rebuilding the rows in itemIds, rowX and rowY, or it
 * handles keys and touches for the current state. render draws the rows, the state's page and the
 * bottom buttons, and endFrame draws the turning 3D car in car select. resetState must run before
 * the first update or render, because it allocates the arrays, transforms and images they read.
 * Choices are written to static fields of SceneMain, SaveData, SoundPlayer and MainMIDlet.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.Texture2D;
import javax.microedition.m3g.Transform;

/**
 * Menu state is split between the static state, shared by every instance, and per-instance fields
 * that resetState rebuilds from it. fontRenderer, hudRenderer, graphics, graphics3D, background
 * and cameraController are inherited from TimedScene.
 */
public final class RaceMenuScreen extends TimedScene
{
	/**
	 * Static, so a new instance and other classes see the last shown menu; update copies
	 * pendingState into it once a change is applied.
	 */
	public static int state=0; // Current state
	/**
	 * Index into itemIds, rowX and rowY; the wrap-around in update and checkTouchRow keep it
	 * within 0..rowCount-1, and every state change resets it to 0.
	 */
	private int selectedIndex=0; // Selected row index
	/**
	 * Six slots, one message id per row; only the first rowCount entries are drawn or hit-tested.
	 */
	private int[] itemIds; // Menu item resource IDs
	/**
	 * -1 means no change is waiting; any other value makes the next update rebuild rows and switch
	 * state instead of reading input.
	 */
	private int pendingState=0; // State to transition to
	private boolean sliderActive; // Slider interaction flag
	/**
	 * Scroll offset passed to drawTextBounded in states 3 and 9; every state change resets it to
	 * 0, and the up key never takes it below 0.
	 */
	private int sliderValue=0; // Slider value
	private Image barImage=null; // Arrow image
	private Image backImage=null; // Back button image
	private Image menuBackground=null; // Menu background image
	/**
	 * One transform per car, each starting 5 units along z; endFrame keeps rotating the selected
	 * one in place.
	 */
	private Transform[] transforms=null; // Car display transforms
	/**
	 * rowX and rowY are filled by update for each row and are used both for drawing and for the
	 * touch hit-test in checkTouchRow.
	 */
	public int[] rowY; // Row Y positions
	public int[] rowX; // Row X positions
	public int rowCount=0; // Number of menu rows
	/**
	 * Car number 1..4, so array lookups use selectedCar-1.
	 */
	private int selectedCar=1; // Selected car index
	/**
	 * Track number 1..12, starting at SaveData.savedStage after resetState; wrapTrack, the
	 * thumbnail lookups and applySelection all assume that range.
	 */
	public int trackIndex=0; // Selected track index
	private Image stripEdge=null; // Strip edge image
	private Image stripFill=null; // Strip fill image
	private Image headingStrip=null; // Heading bar background
	private Image headingFill=null; // Heading bar fill
	/**
	 * Loaded by resetState in the order car1..car4, so index selectedCar-1 gives that car's model;
	 * endFrame expects each Group's first child to be a Mesh.
	 */
	private Group[] carModels; // 3D car models
	private Image carProperties=null; // Car properties image
	private Image trackOverlay=null; // Track overlay image
	/**
	 * Twelve thumbnails, index i holding track i+1.
	 */
	private Image[] trackImages=null; // Track thumbnail images
	/**
	 * Grows by 33 for each render in state 2, and once past 400 it drops back by 400, giving the
	 * arrow blink a cycle of about 400. Example: 198 shows the arrows, 231 hides them, 429 becomes
	 * 29 and shows them again.
	 */
	private int blinkTimer=0; // Blink animation timer
	public Image lockImage; // Lock icon image
	private Image okImage; // OK button image
	private Image goldCup; // Gold cup image
	private Image silverCup; // Silver cup image
	private Image bronzeCup; // Bronze cup image
	private Image cupImage; // Cup placeholder image
	private Image garageImage; // Garage image
	private Image bottomStrip; // Bottom strip image
	/**
	 * Holds SaveData.savedLanguage minus one, so it runs 0..4 while the saved value runs 1..5.
	 */
	private int languageIndex=0; // Language index
	


	/**
	 * Written by drawHeadingBar from the camera matrix and used only to scroll the garage tiles.
	 */
	public float heading; // Current heading angle
	public boolean[] carFlags; // Per-car flags
	/**
	 * While spinning is set, spinAngle gains 90 per draw of the selected row, and both reset at
	 * 360. An up or down press therefore gives a four-frame bob with offsets of 5, 0, -5 and 0
	 * pixels.
	 */
	public float spinAngle; // Animation spin angle
	public boolean spinning=false; // Spinning state
	
	/**
	 * Restarts the music on track 1; images, rows and models are left to resetState.
	 */
	public RaceMenuScreen()
	{
		SceneMain.soundPlayer.stopTrack();
		SceneMain.soundPlayer.playTrack(1);

		// A saved value of 1..5 becomes language index 0..4.
		languageIndex=(SaveData.savedLanguage-1);
	}
	
	/**
	 * Returns true and selects a row when the pointer lies inside one. With fewer than two rows it
	 * returns false at once, so car select, track select and the race page cannot be confirmed by
	 * touch.
	 */
	private boolean checkTouchRow()
	{
		if(this.rowCount>1)
		{
			for(int i=0;i<this.rowCount;i++)
			{
				// The hit box runs from rowX to rowX plus the row text's width, and from 10 pixels
				// above rowY to 35 below it. Example: rowY 100 accepts pointer y from 90 to 135.
				if(Input.pointerX<this.rowX[i]||Input.pointerX>(this.rowX[i]+fontRenderer.messageWidth(this.itemIds[i]))||Input.pointerY<(this.rowY[i]-10)||Input.pointerY>(this.rowY[i]+25+10)){continue;}
				
				this.selectedIndex=i;
				// Moving the pointer to -1,-1 makes the same tap miss every row on later calls.
				Input.pointerX=-1;
				Input.pointerY=-1;
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Input comes from Input.pressedKeyBits. Going by what each bit does below: 1 steps back
	 * through rows, 2 forward, 4 and 8 lower and raise a value, 16 and 64 confirm alongside a
	 * touch, and 32 goes back.
	 */
	public final void update()
	{
		// A change requested in one tick is applied at the start of the next, so a state's input
		// code never runs in the same tick as its row rebuild.
		if(pendingState!=-1)
		{
			switch(pendingState)
			{
			case 0:
				// Main menu: rows 0 and 1 get fixed ids, and the loop gives rows 2..5 the
				// consecutive ids 12..15.
				rowCount=6;
				itemIds[0]=11;
				itemIds[1]=51;
				for(int i=0;i<rowCount-2;i++)
				{
					itemIds[i+2]=12+i;
				}
				break;
			case 1:
				rowCount=2;
				for(int i=0;i<rowCount;i++)
				{
					itemIds[i]=19+i;
				}
				break;
			case 2:
				// Options: row 2's id follows the sensor flag, and update swaps it again in place
				// whenever that row is confirmed.
				rowCount=4;
				itemIds[0]=49;
				itemIds[1]=50;
				if(MainMIDlet.sensorFound)
				{
					itemIds[2]=56;
					
				}else
				{
					itemIds[2]=55;
				}
				
				itemIds[3]=7;
				break;
			case 3:
				// States with no rows draw their whole page in render and take no row selection.
				rowCount=0;
				break;
			case 4:
				rowCount=0;
				break;
			case 5:
				rowCount=0;
				break;
			case 6:
				rowCount=0;
				break;
			case 7:
				rowCount=0;
				break;
			case 8:
				// Language list: row ids 0..4 equal the language indices, the same ids that render
				// draws for the current language in options.
				rowCount=5;
				for(int i=0;i<rowCount;i++)
				{
					itemIds[i]=i;
				}
				break;
			case 9:
				rowCount=0;
				break;
			}
			for(int i=0;i<rowCount;i++)
			{
				// Every row shares one x. With screenWidth 240 it is 60+15=75.
				rowX[i]=(SceneMain.screenWidth>>2)+(SceneMain.screenWidth>>4);
				// Rows stack upward from 18 pixels above the bottom, one step of screenHeight/8+10
				// apart. With screenHeight 320 and six rows the step is 50, so row 0 sits at
				// 302-300=2 and row 5 at 252.
				rowY[i]=(SceneMain.screenHeight-18)-(rowCount-i)*((SceneMain.screenHeight>>3)+10);
			}
			// Each screen opens on its first row and at the top of its text.
			selectedIndex=0;
			state=pendingState;
			pendingState=-1;
			sliderValue=0;
		}else
		{
			// Any up or down press starts the row bob in drawAnimatedBar, whatever the state.
			if((Input.pressedKeyBits&1)!=0||(Input.pressedKeyBits&2)!=0)
			{
				spinning=true;
			}
			switch(state)
			{
			case 9:
				// Starting a race needs the track to be unlocked, unless the freeRace flag is set.
				// The flag also skips the lock on cars and tracks elsewhere.
				if(((Input.pressedKeyBits&16)!=0||((Input.pressedKeyBits&64)!=0)||checkTouchRow())&&(this.trackIndex<=SaveData.savedStage||SceneMain.freeRace))
				{	
					applySelection();
					// Opens the race scene that applySelection has set in SceneMain.raceMode.
					SceneMain.canvas.setNextState(SceneMain.raceMode);
					Input.steering=true;
					return;
				}
				if((Input.pressedKeyBits&32)!=0)
				{
					// Back goes to car select when the freeRace flag is set, because that path
					// skipped the track screen.
					if(SceneMain.freeRace)
					{
						pendingState=6;
					}else
					{
						pendingState=7;
					}
				}
				break;
			// Two-row choice that sets SceneMain.freeRace. Row 0 clears it and row 1 sets it. Both
			// lead to car select, starting again from car 1.
			case 1:
				// Row selection wraps: stepping back from row 0 goes to the last row, and stepping
				// on from the last row returns to 0.
				if((Input.pressedKeyBits&1)!=0)
				{
					selectedIndex--;
					if(selectedIndex<0)
					{
						selectedIndex=rowCount-1;
					}
				}else if((Input.pressedKeyBits&2)!=0)
				{
					selectedIndex++;
					if(selectedIndex>=rowCount)
					{
						selectedIndex=0;
					}
				}
				if((Input.pressedKeyBits&16)!=0||((Input.pressedKeyBits&64)!=0)||checkTouchRow())
				{
					if(selectedIndex==1)
					{
						SceneMain.freeRace=true;
					}else if(selectedIndex==0)
					{
						SceneMain.freeRace=false;
					}
					pendingState=6;
					selectedCar=1;
					return;
				}
				if((Input.pressedKeyBits&32)!=0)
				{
					pendingState=0;
				}
				break;
			case 0:
				if((Input.pressedKeyBits&1)!=0)
				{
					selectedIndex--;
					if(selectedIndex<0)
					{
						selectedIndex=rowCount-1;
					}
				}else if((Input.pressedKeyBits&2)!=0)
				{
					selectedIndex++;
					if(selectedIndex>=rowCount)
					{
						selectedIndex=0;
					}
				}
				// Row 0 opens state 1 and rows 2..5 open the state with the same number. Row 1
				// opens the Bluetooth race's MenuScreen.
				if((Input.pressedKeyBits&16)!=0||((Input.pressedKeyBits&64)!=0)||checkTouchRow())
				{
					if(selectedIndex==0)
					{
						pendingState=selectedIndex+1;
						return;
					}
					if(selectedIndex>1)
				    {
						pendingState=selectedIndex;
						return;
				    }
					// Row 1 changes the scene rather than pendingState, so the static state stays
					// 0, which resetState turns back into the main menu rows.
					if(selectedIndex==1)
					{
						SceneMain.canvas.setNextState(5);
					}
				}
				break;
			// Scrolls a text list one step at a time. sliderActive is written in render by
			// drawTextBounded. While it is set, down presses do nothing and an up press only clears it.
			case 3:
				if((Input.pressedKeyBits&1)!=0)
				{
					// Example: at sliderValue 3 with sliderActive set, an up press clears the flag
					// and then steps to 2 in the same press. At sliderValue 0 an up press changes
					// nothing.
					if(sliderActive&&sliderValue>0)
					{
						sliderActive=false;
					}
					if(!sliderActive&&sliderValue>0)
					{
						sliderValue--;
					}	
				}else if((Input.pressedKeyBits&2)!=0)
				{
					// Down steps only while sliderActive is clear, so the bound on sliderValue
					// depends on what drawTextBounded returned in the last render.
					if(!sliderActive)
					{
						sliderValue++;
					}
				}
				if((Input.pressedKeyBits&32)!=0)
				{
					pendingState=0;
				}
				break;
			case 2:
				if((Input.pressedKeyBits&1)!=0)
				{
					selectedIndex--;
					if(selectedIndex<0)
					{
						selectedIndex=rowCount-1;
					}
				}else if((Input.pressedKeyBits&2)!=0)
				{
					selectedIndex++;
					if(selectedIndex>=rowCount)
					{
						selectedIndex=0;
					}
				}
				// Left and right change the selected row's value: row 0 volume in steps of 20, row
				// 1 vibration length in steps of 2, and row 3 the language index, wrapping over
				// 0..4. Row 2 reacts only to confirm.
				if((Input.pressedKeyBits&4)!=0)
				{
					if(selectedIndex==0)
					{
						
						// Example: from volume 20, one left press gives 0, resumes the track once
						// and then clears soundEnabled. With sound already off, a press only
						// pauses the track.
						if(SoundPlayer.soundEnabled)
						{
							if(SoundPlayer.volume>0)
							{
								SoundPlayer.volume=SoundPlayer.volume-20;
							}
							SceneMain.soundPlayer.resumeTrack();
							if(SoundPlayer.volume==0)
							{
								SoundPlayer.soundEnabled=false;
							}
						}else
						{
							SceneMain.soundPlayer.pauseTrack();
						}
						 
					}else if(selectedIndex==1)
					{
						// Left on the vibration row works only while SceneMain.vibration is set,
						// and this branch leaves that flag set even at length 0.
						if(SceneMain.vibration)
						{
							if(MainMIDlet.vibrateMillis>0)
							{
								MainMIDlet.vibrateMillis=MainMIDlet.vibrateMillis-2;
							}
							MainMIDlet.vibrate();
						}
					}else if(selectedIndex==3)
					{
						// The index is saved 1-based and both renderers are reloaded at once, so
						// the next render already shows the new language.
						languageIndex--;
						if(languageIndex<0)
						{
							languageIndex=4;
						}
						SaveData.savedLanguage=(languageIndex+1);
						fontRenderer.loadLanguage(languageIndex);
						hudRenderer.loadLanguage(languageIndex);
					}
				}else if((Input.pressedKeyBits&8)!=0)
				{
					if(selectedIndex==0)
					{
						// Right on the volume row turns sound on first. From volume 0 with sound
						// off, one press gives 20 and resumes the track.
						if(!SoundPlayer.soundEnabled)
						{
							SoundPlayer.soundEnabled=true;
						}
						if(SoundPlayer.soundEnabled)
						{
							if(SoundPlayer.volume<100)
							{
								SoundPlayer.volume=SoundPlayer.volume+20;
							}
							SceneMain.soundPlayer.resumeTrack();
						}else
						{
							SceneMain.soundPlayer.pauseTrack();
						}
					}else if(selectedIndex==1)
					{
						// Right always sets SceneMain.vibration before it changes the vibration
						// length. The device vibrates once so the new length can be felt.
						if(!SceneMain.vibration)
						{
							SceneMain.vibration=true;
						}
						if(SceneMain.vibration)
						{
							if(MainMIDlet.vibrateMillis<10)
							{
								MainMIDlet.vibrateMillis=MainMIDlet.vibrateMillis+2;
							}
							MainMIDlet.vibrate();
						}
					}else if(selectedIndex==3)
					{
						languageIndex++;
						if(languageIndex>4)
						{
							languageIndex=0;
						}
						SaveData.savedLanguage=(languageIndex+1);
						fontRenderer.loadLanguage(languageIndex);
						hudRenderer.loadLanguage(languageIndex);
					}
				}
				if((Input.pressedKeyBits&16)!=0||((Input.pressedKeyBits&64)!=0)||checkTouchRow())
				{
					if(selectedIndex==2)
					{
						// Confirm on row 2 flips the sensor flag and swaps its row id to match,
						// with no state change, so the row redraws in place.
						MainMIDlet.sensorFound=!MainMIDlet.sensorFound;
						if(MainMIDlet.sensorFound)
						{	
							itemIds[2]=56;
						}else
						{
							itemIds[2]=55;
						}
					}
				}else if((Input.pressedKeyBits&32)!=0)
				{
					pendingState=0;
				}
				break;
			case 6:
				
				// Left and right step the car through 1..4 with wrap-around. The lock is checked
				// only on confirm, so locked cars can still be viewed.
				if((Input.pressedKeyBits&4)!=0)
				{
					carFlags[0]=true;
					carFlags[1]=true;
					carFlags[2]=true;
					carFlags[3]=true;
					selectedCar--;
					if(selectedCar<1)
					{
						selectedCar=4;
					}
				}else if((Input.pressedKeyBits&8)!=0)
				{
					carFlags[0]=true;
					carFlags[1]=true;
					carFlags[2]=true;
					carFlags[3]=true;
					selectedCar++;
					if(selectedCar>4)
					{
						selectedCar=1;
					}
				}
				// A car can be picked only if its number is no higher than SaveData.savedCars, or
				// if the freeRace flag is set. With the flag set, the track screen is skipped.
				if(((Input.pressedKeyBits&16)!=0||((Input.pressedKeyBits&64)!=0)||checkTouchRow())&&(selectedCar<=SaveData.savedCars||SceneMain.freeRace))
				{
					// The chosen car is stored in SceneMain.carIndex before car select is left by
					// either path.
					SceneMain.carIndex=selectedCar;
					if(SceneMain.freeRace)
					{
						pendingState=9;
						return;
					}
					pendingState=7;
					return;
				}else if((Input.pressedKeyBits&32)!=0)
				{
					pendingState=1;
					return;
				}
				break;
			case 7:
				if((Input.pressedKeyBits&4)!=0)
				{
					// While the freeRace flag is set the track cannot be changed here. render sets
					// it from the chosen car instead.
					if(!SceneMain.freeRace)
					{	
						trackIndex--;
						// Tracks wrap over 1..12, the same range that wrapTrack uses for the
						// neighbouring thumbnails.
						if(trackIndex<1)
						{
							trackIndex=12;
						}
					}
				}else if((Input.pressedKeyBits&8)!=0)
				{	
					if(!SceneMain.freeRace)
					{
						trackIndex++;
						if(trackIndex>12)
						{
							trackIndex=1;
						}
					}
				}
				// A track can be picked only if its number is no higher than SaveData.savedStage,
				// or if the freeRace flag is set.
				if(((Input.pressedKeyBits&16)!=0||((Input.pressedKeyBits&64)!=0)||checkTouchRow())&&(trackIndex<=SaveData.savedStage||SceneMain.freeRace))
				{
					pendingState=9;
					return;
				}else if((Input.pressedKeyBits&32)!=0)
				{
					pendingState=6;
					return;
				}
				break;
			case 4:
				if((Input.pressedKeyBits&32)!=0)
				{
					pendingState=0;
				}
				break;
			case 5:
				if((Input.pressedKeyBits&16)!=0||((Input.pressedKeyBits&64)!=0)||checkTouchRow())
				{
					// Confirming here quits the MIDlet, which saves the progress.
					Input.midlet.quit();
				}else if((Input.pressedKeyBits&32)!=0)
				{
					pendingState=0;
				}
				break;
			case 8:
				if((Input.pressedKeyBits&1)!=0)
				{
					selectedIndex--;
					if(selectedIndex<0)
					{
						selectedIndex=rowCount-1;
					}
				}else if((Input.pressedKeyBits&2)!=0)
				{
					selectedIndex++;
					if(selectedIndex>=rowCount)
					{
						selectedIndex=0;
					}
				}
				// Confirming stores the language 1-based in SaveData and reloads both renderers
				// with the 0-based row index, then returns to options. Back also returns to
				// options but changes nothing.
				if((Input.pressedKeyBits&16)!=0||((Input.pressedKeyBits&64)!=0)||checkTouchRow())
				{
					SaveData.savedLanguage=(selectedIndex+1);
					fontRenderer.loadLanguage(selectedIndex);
					hudRenderer.loadLanguage(selectedIndex);
					pendingState=2;
					return;
				}
				if((Input.pressedKeyBits&32)!=0)
				{
					pendingState=2;
				}
				break;
			}
		}
	}
	
	// Tiles the garage image horizontally, scrolled by the camera heading
	private void drawHeadingBar(Graphics g)
	{
		// heading is computed from elements 2 and 10 of the camera matrix on every call.
		heading=ArcTable.toAngle(cameraController.matrix[2],cameraController.matrix[10]);
		// Maps heading to a pixel offset, one screen width per 90 units. Example: heading 0 on a
		// 240-wide screen gives 180*240/90=480, and with a 100-pixel image j starts at 80.
		int l=(int)(((heading+180)*SceneMain.screenWidth)/(float)(90));
		int k=0;
		int j=l%garageImage.getWidth();
		g.setClip(0,0,SceneMain.screenWidth,SceneMain.screenHeight);
		// One copy is drawn just left of j to cover the gap from 0 to j, and the loop then repeats
		// copies rightward until the screen edge.
		g.drawImage(garageImage,(j-k)-garageImage.getWidth(),0,Graphics.TOP | Graphics.LEFT);
        for(;j<SceneMain.screenWidth;j+=garageImage.getWidth()){
            g.drawImage(garageImage,j,0,Graphics.TOP | Graphics.LEFT);
        }
	}
	
	/**
	 * graphics3D is bound to the same Graphics on every call, even when no car is drawn, and
	 * released at the end. The 2D garage tiles go down before binding. Because resetState turns
	 * off colour clearing on background, the clear keeps them.
	 */
	public final void endFrame()
	{
		if(state==6)
		{
			drawHeadingBar(graphics);	
		}
		graphics3D.bindTarget(graphics);
		graphics3D.clear(background);

		if(state==6)
		{
			// For a car that is still locked, the texture blend mode is set from the freeRace flag.
			if(selectedCar-1>SaveData.savedCars-1)
			{
				 // Assumes the model's first child is a Mesh whose appearance has a texture at
				 // unit 0; a model built differently would throw here.
				 Appearance app = ((Mesh)carModels[selectedCar-1].getChild(0)).getAppearance(0);
		         Texture2D tex = app.getTexture(0);
		         if(!SceneMain.freeRace)
		         {
			         tex.setBlending(Texture2D.FUNC_BLEND);
		         }else
		         {
		        	 tex.setBlending(Texture2D.FUNC_REPLACE);
		         }
		         app.setTexture(0, tex);
			}
			// The rotation accumulates in the stored transform, so the car turns 5 more degrees
			// about y on each call and keeps its angle when the player switches away and back.
			transforms[selectedCar-1].postRotate(5.0F, 0.0F, 1.0F, 0.0F);
			graphics3D.render(carModels[selectedCar-1], transforms[selectedCar-1]);
		}
		graphics3D.releaseTarget();
	}

	/**
	 * Draws the highlight under the selected row, moved down by 5*sin(spinAngle) pixels while a
	 * bob runs.
	 */
	private void drawAnimatedBar(int x,int y,int width)
	{
		if (spinning){
            spinAngle += 90F;
        }
        if(spinAngle >= 360F){
            spinning = false;
            spinAngle = 0.0F;
        }
		drawBar(x,(int)(y+5*(float)Math.sin((spinAngle / 180F) * 3.1415927F)),width);
	}
	
	/**
	 * Builds a bar about width pixels long from the edge image, whole fill tiles, and the edge
	 * turned 180 degrees as the right cap. Example: width 100 with an edge 20 wide and fill 10
	 * wide gives 8 tiles from x+12 and the cap at x+85; integer division drops any partial tile.
	 */
	private void drawBar(int x,int y,int width)
	{
		graphics.drawImage(stripEdge,x-8,y,0);
		for(int i=0;i<(width-stripEdge.getWidth())/stripFill.getWidth();i++)
		{
			graphics.drawImage(stripFill,x-8+stripEdge.getWidth()+i*stripFill.getWidth(),y,0);
		}
		graphics.drawRegion(stripEdge,0,0,stripEdge.getWidth(),stripEdge.getHeight(),Sprite.TRANS_ROT180,x+width-15,y,0);
	}
	

	/**
	 * Sizes a title plate to the hud text: the left cap at x, one 2-pixel fill slice per 2 pixels
	 * of text width from x+13, then the first 13 by 28 pixels of headingStrip turned 180 degrees
	 * as the right cap. Example: text 51 wide gives 25 slices and a cap at x+63.
	 */
	private void drawHeading(int headingId,int x,int y)
	{
		graphics.drawImage(headingStrip,x,y,0);
		int width=hudRenderer.messageWidth(headingId);
		int identMax=width/2;
		for(int i=0;i<identMax;i++)
		{
			graphics.drawRegion(headingFill,0,0,2,28,Sprite.TRANS_NONE,x+13+i*2,y,0);
		}
		graphics.drawRegion(headingStrip,0,0,13,28,Sprite.TRANS_ROT180,x+13+identMax*2,y,0);
	}
	
	/**
	 * Draws in layers: background (not in car select), the rows with the bob bar under the
	 * selected one, the current state's page, then the back and OK buttons chosen by state. It
	 * also writes sliderActive in state 3, trackIndex in car select when freeRace is set, and
	 * blinkTimer in state 2, and update reads the first two.
	 */
	public final void render()
	{
		if(RaceMenuScreen.state!=6)
		{
		graphics.drawImage(menuBackground,0,0,0);
		}
		if(this.rowCount>0)
		{
			for(int i=0;i<this.rowCount;i++)
			{
				if(this.selectedIndex==i)
				{			
					drawAnimatedBar(rowX[i]+6,rowY[i]+3,fontRenderer.messageWidth(itemIds[i]));
				}
				fontRenderer.drawTextLine(itemIds[i],rowX[i]+8,rowY[i]);
			}
		}
		switch(state)
		{
		case 6:
			graphics.setClip(0,0,SceneMain.screenWidth,SceneMain.screenHeight);
			graphics.setColor(0xffffff);
			// x is the text centre minus half the text width minus 13, which cancels drawHeading's
			// 13-pixel left cap so the text lands centred.
			drawHeading(3,((SceneMain.screenWidth>>1)-(hudRenderer.messageWidth(3)>>1))-13, 20);
			// The arrow image turned 90 and 270 degrees gives the left and right arrows at
			// mid-height.
			graphics.drawRegion(barImage,0,0,barImage.getWidth(),barImage.getHeight(), Sprite.TRANS_ROT90,0,(SceneMain.screenHeight>>1)-10, 0);
			graphics.drawRegion(barImage,0,0,barImage.getWidth(),barImage.getHeight(), Sprite.TRANS_ROT270,SceneMain.screenWidth-barImage.getWidth(),(SceneMain.screenHeight>>1)-10, 0);
			hudRenderer.drawTextLine(3,(SceneMain.screenWidth>>1)-((headingStrip.getWidth()>>1)+(hudRenderer.messageWidth(3)>>1)-10),16);
		  // Three stat rows, each with a label id 22..24 and a gauge image; the red bars drawn
		  // below fill the gauges for the shown car.
		  for(int i=0;i<3;i++)
		  {
			  fontRenderer.drawTextLine(22+i,(SceneMain.screenWidth>>3),(SceneMain.screenHeight>>2)+i*25);
			  graphics.drawImage(carProperties,(SceneMain.screenWidth>>1)+(SceneMain.screenWidth>>3)+5,(SceneMain.screenHeight>>2)+i*25+5,0);
		  }
		  graphics.setColor(0xff0000);
		   // Bar lengths are fixed per car: car 1 is 25,25,25, car 2 is 75,50,25, car 3 is
		   // 50,75,75 and car 4 is 99,75,99 pixels.
		   switch(selectedCar){
           case 1: 
	           for(int i=0;i<3;i++)
			   {
		        graphics.fillRect((SceneMain.screenWidth>>1)+(SceneMain.screenWidth>>3)+5+1,(SceneMain.screenHeight>>2)+i*25+6,25,4);
		        
			   }
	        break;

           case 4:
	        graphics.fillRect((SceneMain.screenWidth>>1)+(SceneMain.screenWidth>>3)+5+1,(SceneMain.screenHeight>>2)+6,99,4);
	        graphics.fillRect((SceneMain.screenWidth>>1)+(SceneMain.screenWidth>>3)+5+1,(SceneMain.screenHeight>>2)+25+6,75,4);
			graphics.fillRect((SceneMain.screenWidth>>1)+(SceneMain.screenWidth>>3)+5+1,(SceneMain.screenHeight>>2)+50+6,99,4);
		break;
			
           case 2:
           graphics.fillRect((SceneMain.screenWidth>>1)+(SceneMain.screenWidth>>3)+5+1,(SceneMain.screenHeight>>2)+6,75,4);
		   graphics.fillRect((SceneMain.screenWidth>>1)+(SceneMain.screenWidth>>3)+5+1,(SceneMain.screenHeight>>2)+25+6,50,4);
		   graphics.fillRect((SceneMain.screenWidth>>1)+(SceneMain.screenWidth>>3)+5+1,(SceneMain.screenHeight>>2)+50+6,25,4);
		break;
		
		case 3:
		 graphics.fillRect((SceneMain.screenWidth>>1)+(SceneMain.screenWidth>>3)+5+1,(SceneMain.screenHeight>>2)+6,50,4);
		 graphics.fillRect((SceneMain.screenWidth>>1)+(SceneMain.screenWidth>>3)+5+1,(SceneMain.screenHeight>>2)+25+6,75,4);
		 graphics.fillRect((SceneMain.screenWidth>>1)+(SceneMain.screenWidth>>3)+5+1,(SceneMain.screenHeight>>2)+50+6,75,4);
		break;
       }
		if(!SceneMain.freeRace)
		{
	           // A locked car shows the lock icon below centre in place of the OK button.
	           if(selectedCar>SaveData.savedCars)
		       {
							graphics.drawImage(lockImage,(SceneMain.screenWidth>>1)-(lockImage.getWidth()>>1),(SceneMain.screenHeight>>1)+lockImage.getHeight(),0);
							break;
		       }else
		       {
		    	    graphics.drawRegion(bottomStrip,0,0,bottomStrip.getWidth(),bottomStrip.getHeight(), Sprite.TRANS_MIRROR,SceneMain.screenWidth-bottomStrip.getWidth(),SceneMain.screenHeight-bottomStrip.getHeight(),0);
					graphics.drawImage(okImage,SceneMain.screenWidth-(bottomStrip.getWidth()>>1)-(okImage.getWidth()>>1),SceneMain.screenHeight-(bottomStrip.getHeight()>>1)-(okImage.getHeight()>>1),0);
		       }
		}else
		{
          // With the freeRace flag set, each car maps to a fixed track: 1 to 1, 2 to 5, 3 to 10
          // and 4 to 11.
          switch(selectedCar){
           case 1: 
	        this.trackIndex=1;
	        break;

           case 4:
	        this.trackIndex=11;
	        break;
			
           case 2:
	        this.trackIndex=5;
		break;
		
		case 3:
	        this.trackIndex=10;
		break;
       }
		graphics.drawRegion(bottomStrip,0,0,bottomStrip.getWidth(),bottomStrip.getHeight(), Sprite.TRANS_MIRROR,SceneMain.screenWidth-bottomStrip.getWidth(),SceneMain.screenHeight-bottomStrip.getHeight(),0);
		graphics.drawImage(okImage,SceneMain.screenWidth-(bottomStrip.getWidth()>>1)-(okImage.getWidth()>>1),SceneMain.screenHeight-(bottomStrip.getHeight()>>1)-(okImage.getHeight()>>1),0);
		}
		break;
		case 9:
		    drawHeading(7,((SceneMain.screenWidth>>1)-(hudRenderer.messageWidth(7)>>1))-13,20);
			// Tracks 1-3 and 7, 9 and 11 use list 46 with an icon. All other tracks use list 47
			// with three numbers. The drawing is placed from the list height that layoutHeight
			// returns.
			if(this.trackIndex==1||this.trackIndex==2||this.trackIndex==3)
			{
			hudRenderer.drawTextLine(7,(SceneMain.screenWidth>>1)-((headingStrip.getWidth()>>1)+(hudRenderer.messageWidth(7)>>1)-10),16);
			fontRenderer.drawTextBounded(46,SceneMain.screenWidth>>4,(SceneMain.screenHeight>>2)+20,SceneMain.screenHeight-(SceneMain.screenHeight>>3),sliderValue);
			int height=fontRenderer.layoutHeight(46,SceneMain.screenWidth>>4);
			switch(this.trackIndex)
			{
		    case 1:
			fontRenderer.drawTime(1,34,SceneMain.screenWidth-(SceneMain.screenWidth>>2),(SceneMain.screenHeight>>2)+20+(height-18));
			break;
			
			case 2:
			fontRenderer.drawTime(1,46,SceneMain.screenWidth-(SceneMain.screenWidth>>2),(SceneMain.screenHeight>>2)+20+(height-18));
			break;
			
			case 3:
			fontRenderer.drawTime(1,46,SceneMain.screenWidth-(SceneMain.screenWidth>>2),(SceneMain.screenHeight>>2)+20+(height-18));
			break;
			}
			}else if(this.trackIndex==7||this.trackIndex==9||this.trackIndex==11)
			{
			hudRenderer.drawTextLine(7,(SceneMain.screenWidth>>1)-((headingStrip.getWidth()>>1)+(hudRenderer.messageWidth(7)>>1)-10),16);
			fontRenderer.drawTextBounded(46,SceneMain.screenWidth>>4,(SceneMain.screenHeight>>2)+20,SceneMain.screenHeight-(SceneMain.screenHeight>>3),sliderValue);
			int height=fontRenderer.layoutHeight(46,SceneMain.screenWidth>>4);
			switch(this.trackIndex)
			{
		    case 7:
			fontRenderer.drawTime(1,45,SceneMain.screenWidth-(SceneMain.screenWidth>>2),(SceneMain.screenHeight>>2)+20+(height-18));
			break;
			
			case 9:
			fontRenderer.drawTime(1,34,SceneMain.screenWidth-(SceneMain.screenWidth>>2),(SceneMain.screenHeight>>2)+20+(height-18));
			break;
			
			case 11:
			fontRenderer.drawTime(1,43,SceneMain.screenWidth-(SceneMain.screenWidth>>2),(SceneMain.screenHeight>>2)+20+(height-18));
			break;
			}
			}else
			{
			drawHeading(8,((SceneMain.screenWidth>>1)-(hudRenderer.messageWidth(8)>>1))-13,20);
			hudRenderer.drawTextLine(8,(SceneMain.screenWidth>>1)-((headingStrip.getWidth()>>1)+(hudRenderer.messageWidth(8)>>1)-10),16);
			fontRenderer.drawTextBounded(47,SceneMain.screenWidth>>4,(SceneMain.screenHeight>>2)+20,SceneMain.screenHeight-(SceneMain.screenHeight>>3),sliderValue);
			int differenceValue=fontRenderer.layoutHeight(47,SceneMain.screenWidth>>4);
			switch(this.trackIndex)
			{
			case 4:
				// The three durations sit 75, 50 and 25 pixels above the end of list 47, one per
				// 25-pixel line.
				fontRenderer.drawDuration(33000,SceneMain.screenWidth-(SceneMain.screenWidth>>2),(SceneMain.screenHeight>>2)+20+(differenceValue-75));
				fontRenderer.drawDuration(39000,SceneMain.screenWidth-(SceneMain.screenWidth>>2),(SceneMain.screenHeight>>2)+20+(differenceValue-50));
				fontRenderer.drawDuration(57000,SceneMain.screenWidth-(SceneMain.screenWidth>>2),(SceneMain.screenHeight>>2)+20+(differenceValue-25));
			break;
			case 5:
				fontRenderer.drawDuration(37000,SceneMain.screenWidth-(SceneMain.screenWidth>>2),(SceneMain.screenHeight>>2)+20+(differenceValue-75));
				fontRenderer.drawDuration(29000,SceneMain.screenWidth-(SceneMain.screenWidth>>2),(SceneMain.screenHeight>>2)+20+(differenceValue-50));
				fontRenderer.drawDuration(49000,SceneMain.screenWidth-(SceneMain.screenWidth>>2),(SceneMain.screenHeight>>2)+20+(differenceValue-25));
			break;
			case 6:
				fontRenderer.drawDuration(29000,SceneMain.screenWidth-(SceneMain.screenWidth>>2),(SceneMain.screenHeight>>2)+20+(differenceValue-75));
				fontRenderer.drawDuration(38000,SceneMain.screenWidth-(SceneMain.screenWidth>>2),(SceneMain.screenHeight>>2)+20+(differenceValue-50));
				fontRenderer.drawDuration(33000,SceneMain.screenWidth-(SceneMain.screenWidth>>2),(SceneMain.screenHeight>>2)+20+(differenceValue-25));
			break;
			case 8:
				fontRenderer.drawDuration(34000,SceneMain.screenWidth-(SceneMain.screenWidth>>2),(SceneMain.screenHeight>>2)+20+(differenceValue-75));
				fontRenderer.drawDuration(31000,SceneMain.screenWidth-(SceneMain.screenWidth>>2),(SceneMain.screenHeight>>2)+20+(differenceValue-50));
				fontRenderer.drawDuration(42000,SceneMain.screenWidth-(SceneMain.screenWidth>>2),(SceneMain.screenHeight>>2)+20+(differenceValue-25));
			break;
			case 10:
				fontRenderer.drawDuration(32000,SceneMain.screenWidth-(SceneMain.screenWidth>>2),(SceneMain.screenHeight>>2)+20+(differenceValue-75));
				fontRenderer.drawDuration(36000,SceneMain.screenWidth-(SceneMain.screenWidth>>2),(SceneMain.screenHeight>>2)+20+(differenceValue-50));
				fontRenderer.drawDuration(60000,SceneMain.screenWidth-(SceneMain.screenWidth>>2),(SceneMain.screenHeight>>2)+20+(differenceValue-25));	
			break;
			case 12:
				fontRenderer.drawDuration(38000,SceneMain.screenWidth-(SceneMain.screenWidth>>2),(SceneMain.screenHeight>>2)+20+(differenceValue-75));
				fontRenderer.drawDuration(30000,SceneMain.screenWidth-(SceneMain.screenWidth>>2),(SceneMain.screenHeight>>2)+20+(differenceValue-50));
				fontRenderer.drawDuration(50000,SceneMain.screenWidth-(SceneMain.screenWidth>>2),(SceneMain.screenHeight>>2)+20+(differenceValue-25));
			break;
		    }
		}
		break;
		case 7:
			  drawHeading(4,((SceneMain.screenWidth>>1)-(hudRenderer.messageWidth(4)>>1))-13, 20);
			  hudRenderer.drawTextLine(4,(SceneMain.screenWidth>>1)-((headingStrip.getWidth()>>1)+(hudRenderer.messageWidth(4)>>1)-10),16);
			graphics.setColor(0, 255, 0);
			// With freeRace set, the frame, arrows, thumbnails, cup and lock are all left out.
			if(!SceneMain.freeRace)
			{
				// The layout assumes all twelve thumbnails share trackImages[0]'s size. The
				// previous track sits left of centre and the next right of it, and the current one
				// is drawn last so it overlaps both.
				graphics.drawRect((SceneMain.screenWidth>>1)-(trackImages[0].getWidth()-1),74,2*trackImages[0].getWidth()+1,trackImages[0].getHeight()+1);
			
			graphics.drawRegion(barImage,0,0,barImage.getWidth(),barImage.getHeight(), Sprite.TRANS_ROT90,0,(SceneMain.screenHeight>>1)-10, 0);
			graphics.drawRegion(barImage,0,0,barImage.getWidth(),barImage.getHeight(), Sprite.TRANS_ROT270,SceneMain.screenWidth-barImage.getWidth(),(SceneMain.screenHeight>>1)-10, 0);	
			// wrapTrack keeps neighbours in 1..12, so at track 1 the left thumbnail is track 12;
			// the -1 turns the track number into an array index.
			graphics.drawImage(trackImages[wrapTrack(trackIndex-1)-1],(SceneMain.screenWidth>>1)-(trackImages[0].getWidth()-2),75,0);
			graphics.drawImage(trackImages[wrapTrack(trackIndex+1)-1],(SceneMain.screenWidth>>1),75,0);
			graphics.drawImage(trackImages[wrapTrack(trackIndex)-1],(SceneMain.screenWidth>>1)-(trackImages[0].getWidth()>>1)+2,75,0);
			graphics.drawImage(trackOverlay,(SceneMain.screenWidth>>1)-(trackImages[0].getWidth()-2),75,0);
			
			
			//draw cup images
			if(SaveData.savedCups[trackIndex-1]==0)
			{
				graphics.drawImage(cupImage,(SceneMain.screenWidth>>1)-24,(SceneMain.screenHeight>>1)+(SceneMain.screenHeight>>3)+10,0);
			}else if(SaveData.savedCups[trackIndex-1]==1)
			{
				graphics.drawImage(silverCup,(SceneMain.screenWidth>>1)-24,(SceneMain.screenHeight>>1)+(SceneMain.screenHeight>>3)+10,0);
			}else if(SaveData.savedCups[trackIndex-1]==2)
			{
				graphics.drawImage(bronzeCup,(SceneMain.screenWidth>>1)-24,(SceneMain.screenHeight>>1)+(SceneMain.screenHeight>>3)+10,0);
			}else if(SaveData.savedCups[trackIndex-1]==3)
			{
				graphics.drawImage(goldCup,(SceneMain.screenWidth>>1)-24,(SceneMain.screenHeight>>1)+(SceneMain.screenHeight>>3)+10,0);
			}
			
			// Same lock test as update, minus the freeRace exception, since this block runs only
			// when freeRace is clear.
			if(trackIndex>SaveData.savedStage)
			{
					graphics.drawImage(lockImage,(SceneMain.screenWidth>>1)-(lockImage.getWidth()>>1),120,0);
					break;
			}else
			{
					graphics.drawRegion(bottomStrip,0,0,bottomStrip.getWidth(),bottomStrip.getHeight(), Sprite.TRANS_MIRROR,SceneMain.screenWidth-bottomStrip.getWidth(),SceneMain.screenHeight-bottomStrip.getHeight(),0);
					graphics.drawImage(okImage,SceneMain.screenWidth-(bottomStrip.getWidth()>>1)-(okImage.getWidth()>>1),SceneMain.screenHeight-(bottomStrip.getHeight()>>1)-(okImage.getHeight()>>1),0);			
			}
			}
		break;
		case 2:
			// Draw HUD elements
            drawHeading(0,((SceneMain.screenWidth>>1)-(hudRenderer.messageWidth(0)>>1))-13, 40);
            hudRenderer.drawTextLine(0,(SceneMain.screenWidth>>1)-((headingStrip.getWidth()>>1)+(hudRenderer.messageWidth(0)>>1)-12),36);
            graphics.setColor(0xffff00);
            // Volume gauge: a 100-pixel frame filled by volume-1 pixels, so volume 100 fills it.
            // At 0 the width is -1, and MIDP fillRect draws nothing for a negative width.
            graphics.drawRect((SceneMain.screenWidth>>1)+(SceneMain.screenWidth>>4),rowY[0]+8,100,15);
            graphics.setColor(0x528210);
            graphics.fillRect((SceneMain.screenWidth>>1)+(SceneMain.screenWidth>>4)+1,rowY[0]+9,SoundPlayer.volume-1,14);
            graphics.setColor(0xffff00);
            graphics.drawRect((SceneMain.screenWidth>>1)+(SceneMain.screenWidth>>4),rowY[1]+8,100,15);
            graphics.setColor(0x528210);
            // The vibration gauge scales by 10, so length 10 fills the same 100-pixel frame and
            // length 4 fills 39 pixels.
            graphics.fillRect((SceneMain.screenWidth>>1)+(SceneMain.screenWidth>>4)+1,rowY[1]+9,MainMIDlet.vibrateMillis*10-1,14);
            for(int i=0;i<5;i+=1)
            {
            	fontRenderer.drawTextLine(languageIndex,(SceneMain.screenWidth>>1)+(SceneMain.screenWidth>>3),(SceneMain.screenHeight>>1)+(SceneMain.screenHeight>>2)+20);
            }
            // The blinking arrows show only on the rows that take left and right.
            if(selectedIndex==0||selectedIndex==1||selectedIndex==3)
            {
	            graphics.setColor(255, 255, 0);
	            blinkTimer+=33;
	            if(blinkTimer<200)
	            {
	            graphics.fillTriangle((SceneMain.screenWidth>>1)+30,SceneMain.screenHeight-10,(SceneMain.screenWidth>>1)+20,SceneMain.screenHeight-15,(SceneMain.screenWidth>>1)+20,SceneMain.screenHeight-5);
	            graphics.fillTriangle((SceneMain.screenWidth>>1)-30,SceneMain.screenHeight-10,(SceneMain.screenWidth>>1)-20,SceneMain.screenHeight-15,(SceneMain.screenWidth>>1)-20,SceneMain.screenHeight-5);	
	            }else
	            {
	            	if(blinkTimer>400)
	            	{
	            		blinkTimer-=400;
	            	}
	            }
            }
			break;
		case 3:
			drawHeading(1,((SceneMain.screenWidth>>1)-(hudRenderer.messageWidth(1)>>1))-13, 20);
			hudRenderer.drawTextLine(1,(SceneMain.screenWidth>>1)-((headingStrip.getWidth()>>1)+(hudRenderer.messageWidth(1)>>1)-10),16);
			// drawTextBounded returns whether the list can scroll any further. update reads that value on
			// the next key press.
			sliderActive=fontRenderer.drawTextBounded(59,SceneMain.screenWidth>>4,(SceneMain.screenHeight>>3)+20,SceneMain.screenHeight-(SceneMain.screenHeight>>3)-20,sliderValue);
			// barImage turned 180 degrees is drawn once the text has scrolled. Unturned, it is
			// drawn while sliderActive is clear, matching the keys that update accepts.
			if(sliderValue!=0)
			{
			graphics.drawRegion(barImage,0,0,barImage.getWidth(),barImage.getHeight(), Sprite.TRANS_ROT180,(SceneMain.screenWidth>>1)-(barImage.getWidth()>>1)-8,SceneMain.screenHeight-barImage.getHeight()-3, 0);
			}
			if(!sliderActive)
			{
				graphics.drawImage(barImage,(SceneMain.screenWidth>>1)+5,SceneMain.screenHeight-barImage.getHeight()-3,0);
			}
			break;
		case 4:
			drawHeading(2,((SceneMain.screenWidth>>1)-(hudRenderer.messageWidth(2)>>1))-13, 20);
			hudRenderer.drawTextLine(2,(SceneMain.screenWidth>>1)-((headingStrip.getWidth()>>1)+(hudRenderer.messageWidth(2)>>1)-10),16);
			// Six centred lines with ids 29..34, 25 pixels apart, starting a quarter of the way
			// down the screen.
			for(int i=0;i<6;i++)
			{
				fontRenderer.drawTextLine(i+29,(SceneMain.screenWidth>>1)-(fontRenderer.messageWidth(i+29)>>1),(SceneMain.screenHeight>>2)+i*25);
			}
			break;
		case 5:
			fontRenderer.drawTextLine(18,(SceneMain.screenWidth>>1)-(fontRenderer.messageWidth(18)>>1),(SceneMain.screenHeight>>1)-8);
			break;
		case 8:
			drawHeading(5,((SceneMain.screenWidth>>1)-(hudRenderer.messageWidth(5)>>1))-13, 20);
			hudRenderer.drawTextLine(5,(SceneMain.screenWidth>>1)-((headingStrip.getWidth()>>1)+(hudRenderer.messageWidth(5)>>1)-10),16);
			break;
		}
		// The back button is drawn for every state except 0.
		switch(state)
		{
		case 0:
			break;
		case 6:
		default:
			graphics.drawImage(bottomStrip,0,SceneMain.screenHeight-bottomStrip.getHeight(),0);
			graphics.drawImage(backImage,(backImage.getWidth()>>1)+(bottomStrip.getWidth()>>2)-8,SceneMain.screenHeight-(bottomStrip.getHeight()>>1)-(backImage.getHeight()>>1),0);
		}
		// States 6 and 7 draw their own OK button, and only for an unlocked choice; states 2, 3
		// and 4 get none.
		switch(state)
		{
		case 2:
		case 3:
		case 4:
		case 6:
		case 7:
			break;
		default :
			graphics.drawRegion(bottomStrip,0,0,bottomStrip.getWidth(),bottomStrip.getHeight(), Sprite.TRANS_MIRROR,SceneMain.screenWidth-bottomStrip.getWidth(),SceneMain.screenHeight-bottomStrip.getHeight(),0);
			graphics.drawImage(okImage,SceneMain.screenWidth-(bottomStrip.getWidth()>>1)-(okImage.getWidth()>>1),SceneMain.screenHeight-(bottomStrip.getHeight()>>1)-(okImage.getHeight()>>1),0);
		break;
		}
	}
	
	/**
	 * Prepares the scene each time it is entered: fresh six-slot row arrays, a queued row rebuild
	 * for the last state, car 1, the furthest unlocked track, the camera pose, every image and,
	 * when not yet loaded, the car models. Images are reloaded on every call, while the models are
	 * kept until dispose clears them.
	 */
	public final void resetState()
	{
		background.setImage(null);
		blinkTimer=0;
		rowX=new int[6];
		rowY=new int[6];
		itemIds=new int[6];
		// A fresh instance starts with pendingState 0, so any last state other than these four
		// opens the main menu.
		if(state==0)
		{
			rowCount=6;
			pendingState=0;
		}else if(state==1)
		{
			rowCount=2;
			pendingState=1;
		}else if(state==6)
		{
			rowCount=0;
			pendingState=6;
		}else if(state==7)
		{
			rowCount=0;
			pendingState=7;
		}
		selectedIndex=0;
		carFlags=new boolean[]{true,true,true,true};
		selectedCar=1;
		// Track select opens on the furthest unlocked stage.
		trackIndex=SaveData.savedStage;
		transforms=new Transform[4];
		for(int i=0;i<transforms.length;i++)
		{
			transforms[i]=new Transform();
			// Each car sits 5 units along z, in front of the camera placed at 0,10,35.
			transforms[i].postTranslate(0,0,5);
		}
		cameraController.setPosition(0,10,35);
		// The eye point passed to lookAt is read back from matrix elements 3, 7 and 11 after
		// setPosition; the target is 0,15,0 with y as up.
		cameraController.lookAt(cameraController.getMatrixElement(3),cameraController.getMatrixElement(7),cameraController.getMatrixElement(11),0.0F,15F,0.0F,0.0F,1.0F,0.0F);
		// All loads share one try block, so the first failing resource stops the rest from
		// loading; the exception is only printed, and the later fields keep their previous values.
		try
		{
			backImage=Image.createImage("/7s_back.png");
			barImage=Image.createImage("/7s_down.png");
			stripEdge=Image.createImage("/7s_Strip1.png");
			stripFill=Image.createImage("/7s_Strip2.png");
			bottomStrip=Image.createImage("/Strip.png");
			headingStrip=Image.createImage("/7s_HeadingStrip.png");
			headingFill=Image.createImage("/7s_HeadingStrip1.png");
			carProperties=Image.createImage("/7s_carProperties.png");
			menuBackground=Image.createImage("/7s_MenuBG.png");
			trackOverlay=Image.createImage("/trackTrans.png");
			okImage=Image.createImage("/7s_ok.png");
			goldCup=Image.createImage("/7s_GoldCup.png");
			silverCup=Image.createImage("/7s_SilverCup.png");
			bronzeCup=Image.createImage("/7s_BronzeCup.png");
			cupImage=Image.createImage("/7s_Cup.png");
			trackImages=new Image[12];
			for(int i=0;i<trackImages.length;i++)
			{
				// File names number the thumbnails from 1, while the array holds them from index
				// 0.
				trackImages[i]=Image.createImage(new StringBuffer("/tracks/trackImg_").append(i+1).append(".png").toString());
			}
			if(carModels==null)
			{
				carModels=new Group[4];
				carModels[0]=(Group)ResourceLoader.loadSceneNode("/car1.m3g");
				carModels[1]=(Group)ResourceLoader.loadSceneNode("/car2.m3g");
				carModels[2]=(Group)ResourceLoader.loadSceneNode("/car3.m3g");
				carModels[3]=(Group)ResourceLoader.loadSceneNode("/car4.m3g");
			}
			lockImage=Image.createImage("/7s_lock.png");
			garageImage=Image.createImage("/7s_Garrage.png");
			background.setColorClearEnable(false);
			
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		// When sound is on and the player's playing flag is set, volume returns to 100 and the
		// flag is cleared before the track resumes.
		if(SoundPlayer.soundEnabled)
		{
		if(SceneMain.soundPlayer.playing)
		{
		SoundPlayer.volume=100;
		SceneMain.soundPlayer.playing=false;
		}
		SceneMain.soundPlayer.resumeTrack();
		}
	}
	
	/**
	 * Drops the references to images, models and transforms. carModels becomes null, so the next
	 * resetState loads the models again, and resetState must run before any further render or
	 * endFrame.
	 */
	public final void dispose()
	{
		barImage=null;
		backImage=null;
		if(carModels!=null)
		{
			carModels=null;
		}
		if(transforms!=null)
		{
			transforms=null;
		}
		stripEdge=null;
		stripFill=null;
		bottomStrip=null;
		headingStrip=null;
		headingFill=null;
		carProperties=null;
		menuBackground=null;
		background.setImage(null);
		trackImages=null;
		trackOverlay=null;
		okImage=null;
		goldCup=null;
		silverCup=null;
		bronzeCup=null;
		cupImage=null;
		garageImage=null;
	}
	/**
	 * Turns the track number into the race setup: the level, the race scene (3 time trial, 4
	 * checkpoint race) and trackForward, which is true for tracks 1-6 only. It also stores
	 * the track in trackNumber. Track numbers outside 1..12 leave these three fields as they were.
	 */
	private void applySelection()
	{
		SceneMain.trackNumber=trackIndex;
		// Level numbers do not follow track order; for example track 2 uses level 4 and track 3
		// uses level 1.
		switch(trackIndex)
		{
		case 1:
			SceneMain.level=0;
			// Mode 3 goes to tracks 1-3, 7, 9 and 11 and mode 4 to the rest, the same split render
			// uses to choose between lists 46 and 47.
			SceneMain.raceMode=3;
			SceneMain.trackForward=true;
			break;
         case 2:
	       SceneMain.level=4;
	       SceneMain.raceMode=3;
		   SceneMain.trackForward=true;
		break;
		case 3:
		SceneMain.level=1;
	    SceneMain.raceMode=3;
		SceneMain.trackForward=true;
		break;
		case 4:
			SceneMain.level=3;
	      SceneMain.raceMode=4;
		   SceneMain.trackForward=true;
		break;
		case 5:
			SceneMain.level=2;
	       SceneMain.raceMode=4;
		   SceneMain.trackForward=true;
		break;
		case 6:
			SceneMain.level=5;
	       SceneMain.raceMode=4;
		   SceneMain.trackForward=true;
		break;
		case 7:
		SceneMain.level=7;
	    SceneMain.raceMode=3;
		SceneMain.trackForward=false;
		break;
		case 8:
			SceneMain.level=10;
	       SceneMain.raceMode=4;
		   SceneMain.trackForward=false;
		break;
		case 9:
			SceneMain.level=6;
	       SceneMain.raceMode=3;
		   SceneMain.trackForward=false;
		break;
		case 10:
		SceneMain.level=9;
	    SceneMain.raceMode=4;
		SceneMain.trackForward=false;
		break;
		case 11:
			SceneMain.level=11;
	       SceneMain.raceMode=3;
		   SceneMain.trackForward=false;
		break;
		case 12:
			SceneMain.level=8;
	       SceneMain.raceMode=4;
		   SceneMain.trackForward=false;
	    }
	}
	// Wraps a track number into the range 1..12
	private static int wrapTrack(int track)
	{
		// Any value below 1 becomes 12 and any above 12 becomes 1, so the neighbour lookups turn 0
		// into 12 and 13 into 1.
		if(track<1)
		{
			track=12;
		}else if(track>12)
		{
			track=1;
		}
		return track;
	}
}
