/*
 * Turns off every selected toggle button on the thingy toolbar, plus the drawing toolbar's oval,
 * rectangle and line buttons, then clears the editor's active tool.
 */
package sb.ui.action;

import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.JToggleButton;

import sb.ui.editor.Editor;
import sb.ui.editor.toolbar.DrawingToolBar;
import sb.ui.editor.toolbar.ThingyToolBar;
import sb.ui.surface.SurfaceCursor;

public class DeselectToolAction implements ActionListener
{
 private final Editor editor;

 public DeselectToolAction(Editor editor)
 {
  this.editor = editor;
 }

 public void actionPerformed(ActionEvent event)
 {
  ArrayList toggleButtons = new ArrayList();
  ThingyToolBar toolbar = editor.getThingyToolBar();
  DrawingToolBar drawBar = editor.getDrawingToolBar();

  // Toolbar components that are not toggle buttons are collected too, and the loop below filters
  // them out.
  for (int i=0; i<toolbar.getComponentCount(); i++)
   toggleButtons.add(toolbar.getComponentAtIndex(i));

  toggleButtons.add(drawBar.getOvalButton());
  toggleButtons.add(drawBar.getRectangleButton());
  toggleButtons.add(drawBar.getLineButton());

  for (int index=0; index<toggleButtons.size(); index++)
  {
   Object component = toggleButtons.get(index);
   if (component != null && component instanceof JToggleButton)
   {
    JToggleButton toggleButton = (JToggleButton) component;
    if (toggleButton.isSelected())
    {
     // doClick is used rather than setSelected so the button's own listeners run as if the user
     // had clicked it.
     toggleButton.doClick();
    }
   }
  }

  // Clear the active tool.
  editor.setActiveTool(null);
 }

 /**
  * Returns false only when the cursor is one of SurfaceCursor.ALL_CURSORS.
  */
 private boolean isDefaultCursor(Cursor cursor)
 {
  boolean result = true;

  if (SurfaceCursor.ALL_CURSORS.contains(cursor))
  {
   result = false;
  }

  return result;
 }
}
