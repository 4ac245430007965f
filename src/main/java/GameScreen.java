/*
 * Runs a falling-player game on a GameCanvas. The constructor builds every sprite from bundled
 * images and stacks them in one LayerManager, and run() is the frame loop that another thread
 * drives once running is set true. Each pass moves platforms that overlap ground up 3 px and sends
 * those reaching the top strip back below the screen. It then lifts the player 4 px and adds 10
 * points per overlapped platform, sinks the player 1 px while it overlaps ground, and reveals the
 * end image on a border hit. Last it polls keys and repaints.
 */
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.LayerManager;

public final class GameScreen extends GameCanvas implements Runnable {
    /**
     * Grows by 10 for each platform the player overlaps in a frame, so resting on one platform for
     * 5 frames adds 50.
     */
    private int score = 0;              // Ваш рахунок

    private ImageSprite player;         // Об'єкт гравця
    private LayerManager layerManager;  // Менеджер шарів для відображення об'єктів

    // Ігрові платформи
    private ImageSprite platform1;      // Платформа 1
    private ImageSprite platform2;      // Платформа 2
    private ImageSprite platform3;      // Платформа 3
    private ImageSprite platform4;      // Платформа 4
    
    /**
     * One-pixel strip at y = 1; a platform that reaches it is moved back below the screen in
     * run().
     */
    private ImageSprite top;            // Межа вгорі
    /**
     * Platforms rise only while they overlap this sprite, and the player sinks only while
     * overlapping it, so moving it changes both motions.
     */
    private ImageSprite ground;         // "Земля"

    // Екрані межі ігрового поля  
    private ImageSprite topBorder;      // Верхня межа
    private ImageSprite bottomBorder;   // Нижня межа
    
    /**
     * Starts at y = -320, off screen, and moves to (0, 0) on a border hit; appended first to the
     * LayerManager, it is drawn above every other layer.
     */
    private ImageSprite gameEnd;        // Екран завершення гри
    
    boolean running;                    // Прапорець виконання гри

    //------------------------------------------------------------------
    /*
     * Основний цикл гри
     * 
     * Цей метод відповідає за основну логіку гри:
     * - Рух платформ вгору
     * - Перевірку зіткнень гравця з платформами
     * - Обробку гравця (падіння, рух вліво / вправо)
     * - Оновлення результату гри
     */
    public final void run() {
        int keyState;
        // GameCanvas draws into an off-screen buffer; nothing shows until flushGraphics() at the
        // end of the frame.
        Graphics g = this.getGraphics();    /* The graphical context of this GameCanvas. */
        while (running) {                   /* Виконати циклом */

  // Переміщення платформ в 'Y'
//---------------------------------------------------------------------------
            
            if (platform1.collidesWith(ground, true)){
                platform1.move(0,-3);
            }
            if (platform2.collidesWith(ground, true)){
                platform2.move(0,-3);
            }
            if (platform3.collidesWith(ground, true)){
                platform3.move(0,-3);
            }
            if (platform4.collidesWith(ground, true)){
                platform4.move(0,-3);
            }
            
            
//---------------------------------------------------------------------------
            // Платформа, що дійшла до верху, повертається під екран
            if (platform1.collidesWith(top, true)) {
                // Each platform has its own respawn point, so they return staggered; on a 240x320
                // screen platform2 lands at (80, 600) and platform3 at (140, 680).
                platform1.setPosition(40, this.getHeight() + 140);
            }
            if (platform2.collidesWith(top, true)) {
                platform2.setPosition(this.getWidth() / 2 - 40, this.getHeight() + 280);
            }
            if (platform3.collidesWith(top, true)) {
                platform3.setPosition(this.getWidth() / 2 + 20, this.getHeight() + 360);
            }
            if (platform4.collidesWith(top, true)) {
                platform4.setPosition(this.getWidth() - 55, this.getHeight() + 150);
            }

            // Checks are pixel-level (true), so only opaque pixels count. A platform pushes the
            // player up 4 px, outweighing the 1 px sinking from ground, so it carries the player
            // upward.
            if (player.collidesWith(platform1, true)) {
                this.player.move(0, -4);
                score += 10;
            }

            if (player.collidesWith(platform2, true)) {
                this.player.move(0, -4);
                score += 10;
            }
            if (player.collidesWith(ground, true)) {
                this.player.move(0, 1);
                player.setFrame(0);
            }

            if (player.collidesWith(platform3, true)) {
                this.player.move(0, -4);
                score += 10;
            }

            if (player.collidesWith(platform4, true)) {
                this.player.move(0, -4);
                score += 10;
            }
            
            if (player.collidesWith(topBorder, true)) {
                // Ending only moves sprites: the end image covers the screen and ground shifts to
                // (360, 640), while the loop keeps running.
                gameEnd.setPosition(0, 0);
                ground.setPosition(360,640);
            }
            if (player.collidesWith(bottomBorder, true)) {
                gameEnd.setPosition(0, 0);
                ground.setPosition(360,640);
            }
                 
            // Keys are polled rather than received as events because the canvas suppresses key
            // events; a held key moves the player every frame.
            keyState = super.getKeyStates();   // Читати клавіші
            // Обробка рухів
            if ((keyState & LEFT_PRESSED) != 0) {
                player.move(-5, 0); 
                // Frame 2 is used while moving left, frame 1 while moving right and frame 0 while
                // overlapping ground.
                player.setFrame(2);
            }
            if ((keyState & RIGHT_PRESSED) != 0) {
                player.move(5, 0);
                player.setFrame(1);           
            }

            if ((keyState & UP_PRESSED) != 0) {
                player.move(0, 0);     
            }
            if ((keyState & DOWN_PRESSED) != 0) {
                player.move(0, 0);               
            }                

            // Заповнення поля
            g.setColor(0xffff00); 
            // The fill erases the previous frame, so each pass redraws everything before the
            // layers and the score are painted.
            g.fillRect(0, 0, this.getWidth(), this.getHeight());

            layerManager.paint(g, 0, 0);     // Малювати спрайти            
            g.drawString(score + "", 5, 5, 0); // Рахунок           
            this.flushGraphics();            // Оновити відображення
            try {
                // Movement amounts are per frame, so this pause together with the frame work sets
                // the game speed.
                Thread.sleep(10);
            } catch (InterruptedException ie) {}
        }
    }

    //------------------------------------------------------------------
    /*
     * Конструктор GameScreen():
     * + Ініціалізує всі спрайти (гравець, платформи, межі і т.д.)
     * + Налаштовує їх початкове положення
     * + Додає їх до LayerManager для відображення
     */
    public GameScreen() throws IOException {   /* конструктор */
        // Passing true suppresses key events for game keys, which is why run() uses
        // getKeyStates().
        super(true);
                
        final Image playerImage  = Image.createImage("/v.png");           
        player = new ImageSprite(playerImage, 40, 31);
        player.setPosition(this.getWidth()/2, this.getHeight()/2);
        

        final Image border  = Image.createImage("/over.png");
        // Each border is a 640x30 frame straddling a screen edge: topBorder spans y = -15 to 14,
        // and bottomBorder covers the last 15 rows and 15 below.
        topBorder = new ImageSprite(border, 640, 30);
        topBorder.setPosition(0,-15);
        bottomBorder = new ImageSprite(border, 640, 30);
        bottomBorder.setPosition(0, this.getHeight()-15);       
        
        final Image platformImage  = Image.createImage("/prep.png");  
        
        // All platforms share one image and start below the visible area, so none is seen until it
        // rises.
        platform1 = new ImageSprite(platformImage, 40, 5);
        platform1.setPosition(this.getWidth()/3, this.getHeight()+5);
        
        platform2 = new ImageSprite(platformImage, 40, 5);
        platform2.setPosition(this.getWidth()/3, this.getHeight()+5);
        
        platform3 = new ImageSprite(platformImage, 40, 5);
        platform3.setPosition(10, this.getHeight()+15);
        
        platform4 = new ImageSprite(platformImage, 40, 5);
        platform4.setPosition(this.getWidth()/2, this.getHeight()+60);

        final Image topImage  = Image.createImage("/n.png");         
        top = new ImageSprite(topImage, 640, 1);
        top.setPosition(0, 1); 
        

        final Image gameEndImage  = Image.createImage("/GameEnd.png");         
        gameEnd = new ImageSprite(gameEndImage, 240, 320);
        gameEnd.setPosition(0, -320);
        

        final Image groundImage  = Image.createImage("/f.png");           
        // Left at the default position (0, 0), so its 400x700 frame reaches from the top-left and
        // platforms rise as soon as they overlap it.
        ground = new ImageSprite(groundImage, 400, 700);
        
        layerManager = new LayerManager();

        // LayerManager paints index 0 on top, so this order draws gameEnd above the player, the
        // player above borders and platforms, and ground and top beneath all.
        layerManager.append(gameEnd);
        layerManager.append(player);
        layerManager.append(topBorder);
        layerManager.append(bottomBorder);    
        layerManager.append(platform1);
        layerManager.append(platform2);
        layerManager.append(platform3);
        layerManager.append(platform4);
        layerManager.append(ground);
        layerManager.append(top);
        
    }
}
