/*
 * Shown after the menu picks the game: paint() draws Loading.png centred on a light background.
 * The thread the menu starts runs run(), which waits about two seconds. It then sets the game's
 * running flag, starts the game loop on a new thread, switches the display to the game canvas and
 * clears its own thread reference.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class LoadingScreen extends Canvas implements Runnable {
    private MainGame game = null;

    //Thread for loading screen
    volatile Thread thread = null;
    private Image loadingImage = null;

    public final void run() {
        synchronized (this){
            try {
                // The timed wait on this object's own monitor keeps the loading image up for the
                // pause.
                this.wait(2000);
            }
            catch(InterruptedException ie){}

            try {
                try {
                    /*start new game*/
                    //--------------  NEW GAME  -----------------//
                    game.gameScreen.running = true;
                    new Thread(game.gameScreen).start();
                    Display.getDisplay(game).setCurrent(game.gameScreen);
                    // Dropping the reference lets the finished thread be collected.
                    game.loadingScreen.thread = null;
                    System.gc();
                }
                catch (Exception e) {
                    System.err.println("Class GameMidlet  metod newGame()");
                }

            }
            catch (Exception e) {
                System.out.println(e);
            }
        }
    }
    // Паінтинг loading screen
    public final void paint(Graphics g){
        g.setColor(250,250,250);
        g.fillRect(0, 0, this.getWidth(), this.getHeight());
        g.drawImage(loadingImage,this.getWidth()/2,this.getHeight()/2,Graphics.VCENTER | Graphics.HCENTER);
    }
    // Constructor
    LoadingScreen(MainGame game){
        this.game = game;
        try {
          loadingImage  = Image.createImage("/Loading.png");
         }catch (Exception e){
            System.err.println("Loading.png it is not loaded");
         }
        this.setFullScreenMode(true);
    }
}
