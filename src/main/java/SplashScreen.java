/*
 * First screen of the MIDlet: the constructor loads Splash.png, goes full screen and starts a
 * thread on this canvas. That thread's run() waits about three seconds, then calls
 * MainGame.initGame(), which builds the menu, loading and game screens and shows the menu.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class SplashScreen extends Canvas implements Runnable {
    private MainGame game = null;
    private Image splashImage = null;

    // Run the thread...
    public final void run() {
        synchronized (this){
            try {
                // The timed wait on the canvas's own monitor keeps the splash visible for the
                // pause.
                this.wait(3000);
            }
            catch(InterruptedException ie){}

            try {
            /*Start the next screen*/
                game.initGame();
            }
            catch(Exception e){
                System.err.println("Class Splash  metod run()");
            }
        }
    }
    // Painting the screen...
    public final void paint(Graphics g){
        g.setColor(250,250,250);
        g.fillRect(0, 0, this.getWidth(), this.getHeight());         
        // Anchoring at the screen midpoint with VCENTER and HCENTER centres the image on any
        // screen size.
        g.drawImage(splashImage,this.getWidth()/2,this.getHeight()/2,Graphics.VCENTER | Graphics.HCENTER);        
    }

    // Constructor
    SplashScreen(MainGame game){
        this.game = game;
        try {
          splashImage  = Image.createImage("/Splash.png");
         }catch (Exception e){
            System.err.println("Splash.png it is not loaded");
         }
        this.setFullScreenMode(true);
        new Thread(this).start();
    }
}
