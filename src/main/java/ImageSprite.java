import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * A Sprite cut into width x height frames from one image. It adds no behaviour.
 */
public final class ImageSprite extends Sprite {    
    
    public ImageSprite(final Image image, final int width, final int height)  {
        
        // --Викликає основний конструктор батьківського класу з параметрами 
        super(image, width, height);     /*викликає конструктор Спрайта*/
        
    }    
}
