package sb.ui.action;

import java.awt.event.ActionEvent;

import sb.util.Browser;
import sb.util.SelnovikConstants;

/**
 * Opens a fixed URL in the system browser; every instance shares the same help action key.
 */
public class BrowserLauncherAction extends SBAction{
	private String URL;
	
	public BrowserLauncherAction( String url ){
		URL = url;
	}
	
	@Override
	public String getActionKey() {
		return "mit.Editor.Help.Help";
	}
	
	@Override
	public void actionPerformed(ActionEvent ae) {
		Browser.openURL( URL );
    }

	public static BrowserLauncherAction getSelnovikOnWebAction() {
		// The URL is read from the "url.selnovik" setting each time this is called.
		return new BrowserLauncherAction( SelnovikConstants.SETTINGS.getString("url.selnovik") );
	}
}
