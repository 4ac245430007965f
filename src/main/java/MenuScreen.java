/*
 * Main menu: a thread created by MainGame repaints the canvas every 20 ms while running is true.
 * keyPressed() changes selected or showAbout, and paint() reads them to draw either the About
 * image or the background with three buttons. The first button stops the repaint loop and hands
 * over to the loading screen. The second shows the About image, and the third stops the loop,
 * releases the screens and ends the MIDlet.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MenuScreen extends Canvas implements Runnable{
    private MainGame game = null;
    //Thread for dynamic part of menu
    volatile Thread thread = null;
    // Menu
    private Image background = null;
    private Image splashImage = null;
    private Image gameImage = null;
    private Image aboutImage = null;
    private Image exitImage = null;
    //
    boolean running = false; // is thread running?
    private boolean showAbout = false;

    /**
     * The highlighted button is drawn 25 px further left than the others (x = 45 against 70), and
     * the rows sit 30 px apart.
     */
    private int selectedX = 0;
    private int normalX = 0;
    private int gameY = 0;
    private int aboutY = 0;
    private int exitY = 0;
    //
    private int selected = 1;                   /*  [1] game, [2] about, [3] exit */

    //------------------------------------------------------------------
    // Run the thread...
    public final void run() {
        // Repainting on a timer keeps the menu redrawn without waiting for input, while paint()
        // holds all the drawing.
        while( running == true) {
            repaint();
            try {
                Thread.sleep(20);          /* displaying period 20 ms */
            } catch (Exception e) {
                System.err.println("Class Menu  metod run()");
            }
        }
    }
    private void stop() {
        // Clearing running ends run() after its current sleep, and the thread reference is dropped
        // so it can be collected.
        this.running = false;
        this.thread = null;
        System.gc();
    }
    //------------------------------------------------------------------
    //  Малювання меню
    public final void paint(Graphics g) {
        g.setColor(250,250,250);
        g.fillRect(0, 0, this.getWidth(), this.getHeight());
        // The About view replaces the whole menu and returns early, so no buttons are drawn over
        // it.
        if (showAbout == true) {
            g.drawImage(splashImage, 0, 0, 0);
            return;
        }
        g.drawImage(background, 0, 0, 0);
        //draw Buttons
        if (selected == 1) {
            g.drawImage(gameImage, selectedX, gameY, 0);
            g.drawImage(aboutImage, normalX, aboutY, 0);
            g.drawImage(exitImage, normalX, exitY, 0);
        }
        if (selected == 2) {
            g.drawImage(gameImage, normalX, gameY, 0);
            g.drawImage(aboutImage, selectedX, aboutY, 0);
            g.drawImage(exitImage, normalX, exitY, 0);
        }
        if (selected == 3) {
            g.drawImage(gameImage, normalX, gameY, 0);
            g.drawImage(aboutImage, normalX, aboutY, 0);
            g.drawImage(exitImage, selectedX, exitY, 0);
        }
    }
// Події нажаття клавішь + keyPressed()
    protected final void keyPressed(int keyCode){
        // Mapping to game actions lets the device decide which keys count as UP, DOWN and FIRE.
        int code=this.getGameAction(keyCode);
        // soft key (-7) closes the About screen
        if ((showAbout == true)&&(keyCode == -7))
            showAbout=false;
        // While About is shown, UP and DOWN still change selected, which becomes visible once
        // About closes.
        switch(code) {
            case UP:
              // Selection wraps: UP from 1 goes to 3, and DOWN from 3 goes back to 1.
              selected--;
              if (selected <= 0){
                  selected = 3;
              }
              break;
            case DOWN:
              selected++;
              if (selected > 3){
                  selected = 1;
              }
              break;
            case FIRE:
              if (selected == 1) {
                 // The menu loop stops before the loading screen takes over, so only one screen
                 // keeps repainting.
                 this.stop();
                 try {
                     /*start the loading screen*/
                     game.loadingScreen.thread = new Thread(game.loadingScreen);
                     game.loadingScreen.thread.start();
                     Display.getDisplay(game).setCurrent(game.loadingScreen);
                 } catch (Exception e) {
                     System.err.println("Class GameMidlet  metod LoadingGame()");
                 }
              }
              if (selected == 2){
                  showAbout=true;
              }
              if (selected == 3) {
                  this.stop();
                  // destroyApp clears the running flags and screen references before
                  // notifyDestroyed tells the platform the MIDlet has ended.
                  game.destroyApp(true);
                  game.notifyDestroyed();
              }
            break;
        }
    }

    //------------------------------------------------------------------
    // Конструктор
    public MenuScreen(MainGame game) {
        this.game=game;
        this.setFullScreenMode(true);
        // Load the pictures for the menu
        try {
            background = Image.createImage("/Menu.png");
            splashImage  = Image.createImage("/Splash.png");
            gameImage  = Image.createImage("/Game.png");
            aboutImage  = Image.createImage("/About.png");
            exitImage  = Image.createImage("/Exit.png");
        } catch (Exception e){
           System.err.println("In the block =menu=  images are not loaded");
        }

        selectedX = 45;
        normalX = 70;
        gameY = 115;
        aboutY = 145;
        exitY = 175 ;
        selected = 1;
    }
}
