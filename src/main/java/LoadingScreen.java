/*
 * Draws an animated loading screen on its own thread until stopped. start() resets the frame
 * counter and launches a new thread. On each pass the loop repaints the whole screen: a dark fill,
 * text message 27 at a quarter of the height, one of three centred images, and zero to three dots
 * after the text. A counter cycling through six steps chooses the image and the dots. Each pass
 * ends with a flush to the canvas and a 77 ms sleep. stop() only clears the flag, so the loop ends
 * after the pass in progress.
 */
import javax.microedition.lcdui.Image;

public final class LoadingScreen implements Runnable
{
    private Thread     thread;
    private Input canvas;
    /**
     * Volatile because start() and stop() write it from the caller's thread while run() reads it
     * on the loading thread.
     */
    public volatile boolean running;


    private Image imageFrame1 = null;
    private Image imageFrame2 = null;
    private Image imageFrame3 = null;
    
    private int frame = 0;

    public LoadingScreen(Input canvas)
    {
        this.thread  = null;
        this.running = false;
        this.canvas = canvas;

        // If one image fails to load, it and every image loaded after it stay null.
        try
        {
         	this.imageFrame1 = Image.createImage("/7s_loading1.png");
         	this.imageFrame3 = Image.createImage("/7s_loading2.png");
         	this.imageFrame2 = Image.createImage("/7s_loading3.png");
        }
        catch (Exception e)
        {
        }
    }

    public final void start()
    {
        this.running = true;
        this.frame = 0;
        this.thread  = new Thread(this);
        this.thread.start();
    }

    @Override
	public final void run()
    {
        while (this.running)
        {
        	// Fill background
        	TimedScene.graphics.setClip(0, 0, SceneMain.screenWidth, SceneMain.screenHeight);
            TimedScene.graphics.setColor(0x072705);
            TimedScene.graphics.fillRect(0, 0, SceneMain.screenWidth, SceneMain.screenHeight);
            TimedScene.fontRenderer.drawTextLine(27, (SceneMain.screenWidth>>1) - 40,(SceneMain.screenHeight>>2));
 
            // The counter runs 0 to 5 and wraps here, so one full cycle is six passes, at least 6
            // × 77 = 462 ms.
            if(frame > 5)
            {
            	frame = 0;
            }
            
            switch(frame)
            {
            case 0: 
            case 1: 
                TimedScene.graphics.drawImage(imageFrame1, 
						(SceneMain.screenWidth >> 1) - (imageFrame1.getWidth() >> 1),
						(SceneMain.screenHeight >> 1) - (imageFrame1.getHeight() >> 1),
						0);
                TimedScene.graphics.setColor(0xFFD83A);
                // The text starts at (screenWidth >> 1) - 40, so adding its width plus 5 puts the
                // first 5 × 5 dot 5 px past the end of the text and 13 px below its top.
                TimedScene.graphics.fillArc((SceneMain.screenWidth >> 1)-40+TimedScene.fontRenderer.messageWidth(27) + 5, 
		        					(SceneMain.screenHeight >> 2) + 13, 
		        					5, 5, 0, 360);
            	break;
            case 2:
                TimedScene.graphics.drawImage(imageFrame3, 
						(SceneMain.screenWidth >> 1) - (imageFrame3.getWidth() >> 1),
						(SceneMain.screenHeight >> 1) - (imageFrame3.getHeight() >> 1),
						0);

                TimedScene.graphics.setColor(0xFFD83A);
                // Dots are 8 px apart; steps 0 and 1 show one dot, step 2 shows two, steps 3 and 4
                // show three and step 5 shows none.
                for(int i=0;i<2;i++)
                {
		            TimedScene.graphics.fillArc((SceneMain.screenWidth >> 1)-40  + TimedScene.fontRenderer.messageWidth(27) + 5 +(i*8), 
		        					(SceneMain.screenHeight >> 2) + 13, 
		        					5, 5, 0, 360);
                }
            	break;
            case 3:
            case 4:
                TimedScene.graphics.setColor(0xFFD83A);
                for(int i=0;i<3;i++)
                {
		            TimedScene.graphics.fillArc((SceneMain.screenWidth >> 1)-40  + TimedScene.fontRenderer.messageWidth(27) + 5 +(i*8), 
		        					(SceneMain.screenHeight >> 2) + 13, 
		        					5, 5, 0, 360);
                }
                TimedScene.graphics.drawImage(imageFrame2, 
						(SceneMain.screenWidth >> 1) - (imageFrame2.getWidth() >> 1),
						(SceneMain.screenHeight >> 1) - (imageFrame2.getHeight() >> 1),
						0);
            	break;
            case 5:
                TimedScene.graphics.drawImage(imageFrame3, 
						(SceneMain.screenWidth >> 1) - (imageFrame3.getWidth() >> 1),
						(SceneMain.screenHeight >> 1) - (imageFrame3.getHeight() >> 1),
						0);
            	break;
            }
           
            try
            {
                // The counter advances before the flush and the sleep, so a failure in either
                // still moves the animation on.
                frame++;
                this.canvas.flushGraphics();
                Thread.sleep(77L);
            }
            catch (Exception e)
            {
                System.out.println(new StringBuffer("loading   ").append(e).toString());
            }
        }
    }

    public final void stop()
    {
        this.running = false;
    }
}
