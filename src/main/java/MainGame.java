import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * MIDlet entry point. The screens are built only in initGame, which the splash thread calls after
 * its delay.
 */
public final class MainGame extends MIDlet {
    GameScreen gameScreen = null;
    LoadingScreen loadingScreen = null;
    private MenuScreen menuScreen = null;

    public final void startApp() {
        try {
            /*
             * Display gives access to the UI and contains display methods
             */
            // SplashScreen starts its own thread in its constructor, and that thread later calls
            // initGame.
            Display.getDisplay(this).setCurrent(new SplashScreen(this));  /*display Splash on the display*/
        }
        catch(Exception e){
            System.err.println("Class GameMidlet  metod startApp()");
        }
    }

    public final void pauseApp(){
    }

    /**
     * Ends the menu and game loops and drops the three screen references so they can be
     * collected. The flag is not consulted.
     */
    public final void destroyApp(boolean flag){
        if (menuScreen != null ){
            menuScreen.running = false;
            menuScreen = null;
        }
        if (loadingScreen != null ){
            loadingScreen = null;
        }
        if (gameScreen != null ){
            gameScreen.running = false;
            gameScreen = null;
        }
        // call garbage collector
        System.gc();
    }

    /**
     * Runs on the splash thread. The loading and game screens must exist before the menu appears,
     * because the menu's FIRE reads game.loadingScreen and that screen reads game.gameScreen.
     */
    public final synchronized void initGame(){
        try {
             menuScreen = new MenuScreen(this);     /*create object for the menu form*/
             loadingScreen = new LoadingScreen(this);/*create object for loading form*/
             // If any game image fails to load, this throws and the menu below is never shown.
             gameScreen = new GameScreen();  /*create object for the main game canvas form*/
             try {
                 /*start the menu thread and show the menu*/
                 menuScreen.running = true;
                 menuScreen.thread = new Thread(menuScreen);
                 menuScreen.thread.start();
                 Display.getDisplay(this).setCurrent(menuScreen);
             }
             catch(Exception e){
                 System.err.println("Class GameMidlet  metod gameMenu()");
             }
        }
        catch(Exception e){
            System.err.println("Class MainGame  metod initializationGame()");
        }
    }

}
