/*
 * Shows a fixed list of credits, each entry a line of text followed by a link, above an OK button
 * that disposes the dialog. Both constructors share initGUI, which builds the rows, packs and
 * centers once. Each time the dialog is shown, setVisible centers it on the screen again and gives
 * OK focus and default-button status. ItemPanel shows each entry in a non-editable editor pane.
 * The link run in that pane carries its URL under the sbwl attribute, and a LinkListener handles
 * mouse events there.
 */
package sb.dialog;

import java.awt.Container;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JButton;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.text.MutableAttributeSet;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;

import sb.kit.XMLStyledDocument;
import sb.ui.LinkListener;
import sb.ui.action.DisposeListener;
import sb.util.RegistrationInfo;
import sb.util.SBDocument;
import sb.util.SBEditorKit;
import sb.util.SelnovikConstants;
import sb.widget.SDialog;
import sb.widget.Separator;
import sb.widget.WidgetManager;

public class CreditsDialog extends SDialog 
{
	protected RegistrationInfo regInfo;
	protected JButton btnOk = WidgetManager.getOkButton();
	
	public CreditsDialog(Dialog parent)
	{
		super(parent, "lbl.Title.CreditsDialog", true);
		initGUI();
	}
	
	public CreditsDialog(Frame owner)
	{
		super(owner, "lbl.Title.CreditsDialog", true);
		initGUI();
	}
	
	private void initGUI()
	{	
		Container contentPane = new AboutDialog.ContentPane();
		contentPane.setLayout(new GridBagLayout());
		btnOk.addActionListener(new DisposeListener(this));

		Separator s = new Separator(0);
		
		// Items fill rows 0 to 3 of a single GridBag column, and the OK button takes row 4.
		contentPane.add(new ItemPanel(
			"Selnovik includes icons from the Tango icon set available under the Creative Commons Share-Alike license:",
			"http://tango.freedesktop.org/Tango_Desktop_Project","Tango Homepage")
			,new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,GridBagConstraints.CENTER, 
					GridBagConstraints.BOTH, new Insets(5, 10, 0, 10), 0, 0));
		
		contentPane.add(new ItemPanel(
				"Selnovik includes icons from the open-source OpenOffice project:",
				"http://www.openoffice.org/","OpenOffice Homepage")
				,new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0,GridBagConstraints.CENTER, 
						GridBagConstraints.BOTH, new Insets(5, 10, 0, 10), 0, 0));
		
		contentPane.add(new ItemPanel(
				"Selnovik uses the open-source H2 database developed by Jan Sample:",
				"http://www.h2database.com/html/frame.html","H2 database Homepage")
				,new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0,GridBagConstraints.CENTER, 
						GridBagConstraints.BOTH, new Insets(5, 10, 0, 10), 0, 0));
		
		contentPane.add(new ItemPanel(
				"Selnovik uses the open-source Hibernate persistence framework:",
				"http://www.hibernate.org","Hibernate Homepage")
				,new GridBagConstraints(0, 3, 1, 1, 0.0, 0.0,GridBagConstraints.CENTER, 
						GridBagConstraints.BOTH, new Insets(5, 10, 0, 10), 0, 0));
		
		contentPane.add(s, new GridBagConstraints(0, 2, 1, 1, 1.0, 0.0,
			GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, 
			new Insets(0, 10, 0, 10), 0, 5));
		// EAST with NONE keeps the OK button at its own size on the right edge, and ipadx 30 makes
		// it wider than its preferred size.
		contentPane.add(btnOk, new GridBagConstraints(0, 4, 1, 1, 0.0, 0.0,
			GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(10, 0, 10, 10), 30, 0));
		
		setContentPane(contentPane);
		
		// Packing before center means the centering uses the final size.
		pack();
		
		center();
		
		setResizable(false);
	}

	@Override
	public void setVisible(boolean b) 
	{
		if (b)
		{
			// The focus request is deferred so it runs after the super call below has shown the
			// window.
			SwingUtilities.invokeLater(new Runnable(){
				public void run (){
					btnOk.requestFocus();
				}
			});
			getRootPane().setDefaultButton(btnOk);
			// A null argument centers the dialog on the screen every time it opens.
			setLocationRelativeTo(null);
		}
		super.setVisible(b);
	}
	
	/**
	 * A transparent panel, so the content pane's background shows behind each entry.
	 */
	static class ItemPanel extends JPanel
	{
		private JEditorPane linkPane = new JEditorPane();
		
		ItemPanel (String text, String url, String urlText)
		{
			setOpaque(false);
			setLayout(new GridBagLayout());
			initPane(text, url, urlText);
			add(linkPane, new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0,GridBagConstraints.NORTHWEST, 
					GridBagConstraints.HORIZONTAL, new Insets(5, 5, 5, 5), 0, 0));
		}
		
		/**
		 * Builds the link style: WEBLINK_COLOR foreground, underline and a fixed font family, plus
		 * an sbwl value that initPane replaces with the entry's own URL.
		 */
		private static MutableAttributeSet createUrlAttrs()
		{
			SimpleAttributeSet urlAttrs = new SimpleAttributeSet();
			urlAttrs.addAttribute("sbwl", SelnovikConstants.SETTINGS.getString("url.buy"));
			StyleConstants.setForeground(urlAttrs, SBDocument.WEBLINK_COLOR);
			StyleConstants.setUnderline(urlAttrs, true);
			StyleConstants.setFontFamily(urlAttrs, "Lucida Sans");
			return urlAttrs;

		}
		private void initPane(String text, String url, String urlText)
		{
			// setEditorKit replaces the pane's document with one from the kit, and the next line
			// casts that document, so this call must come first.
			linkPane.setEditorKit(new SBEditorKit());
			linkPane.setFocusable(false);
			linkPane.setEditable(false);
			XMLStyledDocument doc = (XMLStyledDocument)linkPane.getDocument();
			MutableAttributeSet textAttrs = new SimpleAttributeSet();
			// Body text takes a plain JLabel's font family so it matches ordinary labels.
			StyleConstants.setFontFamily(textAttrs,new JLabel().getFont().getFamily());
			doc.superInsertString(doc.getLength(), text + '\n',
					textAttrs);
			MutableAttributeSet urlAttrs = createUrlAttrs();
			// Adding sbwl again replaces the placeholder value with this entry's URL for the link
			// run.
			urlAttrs.addAttribute("sbwl", url);
			doc.superInsertString(doc.getLength(), urlText,
					urlAttrs);
			doc.setEnabled(false);
			LinkListener lst = new LinkListener();
			linkPane.addMouseListener(lst);
			linkPane.addMouseMotionListener(lst);
			linkPane.setOpaque(false);
		}
	}
}
