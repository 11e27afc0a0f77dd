/*
 * Plain holder for one wizard page: the component to show, its list text, an image, and the help
 * text that setPage displays.
 */
package sb.wizard;

import javax.swing.ImageIcon;
import javax.swing.JComponent;

public class PageInfo
{
    public JComponent component;
    public String text = "";
    public ImageIcon image;
    public String help = "";

    public PageInfo() {
    }
    public PageInfo(JComponent page,String pageText,ImageIcon image,String help) {
        this.component = page;
        this.text = pageText;
        this.image = image;
        this.help = help;
    }
}
