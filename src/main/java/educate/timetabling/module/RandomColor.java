/*
 * Makes a random colour in two ways and discards it: first with red, green and blue each drawn
 * uniformly from 0 to 255, then with a random hue at saturation 0.9 and full brightness.
 */
package educate.timetabling.module;

import java.awt.Color;
import java.util.Random;

public class RandomColor {
    
    public static void main( String[] args ) {

        // Math.random() is below 1, so scaling by 256 and truncating gives 0 to 255.
        int r = (int)(Math.random() * 256);
        int g = (int)(Math.random() * 256);	
        int b = (int)(Math.random() * 256);
        Color c = new Color(r, g, b);

        Random rand = new Random();
        float h = rand.nextFloat();
        float s = 0.9f;
        float bri = 1.0f;
        c = Color.getHSBColor(h, s, bri);
    }
}
